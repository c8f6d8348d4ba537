/*
 * Receives push messages and shows them as high-importance admin notifications; tapping one opens
 * MainActivity at an admin tab. The opt-in flag and token live in the "club_push" preferences
 * shared with the activity, which alone sets the flag, while this service stores refreshed tokens.
 * route limits both the tap target and the activity's notification loads to a fixed set of admin
 * tab paths.
 */
package com.zalbetor.club;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ClubMessagingService extends FirebaseMessagingService {
  public static final String CHANNEL = "sss_admin_alerts";
  /**
   * Creating a channel that already exists is harmless, so both the activity and each delivered
   * message call this.
   */
  public static void channel(Context c) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    if (m != null) m.createNotificationChannel(new NotificationChannel(CHANNEL, "Example Club admin alerts", NotificationManager.IMPORTANCE_HIGH));
  }
  /**
   * matches() needs the whole string to match, so extra parameters fail: "/admin?tab=rental&x=1"
   * or null yields the notifications tab.
   */
  public static String route(String u) {
    if (u != null && u.matches("/admin\\?tab=(queue|rental|messages|guests|notifications)")) return u;
    return "/admin?tab=notifications";
  }
  @Override public void onNewToken(String token) {
    getSharedPreferences("club_push", MODE_PRIVATE).edit().putString("token", token).apply();
  }
  @Override public void onMessageReceived(RemoteMessage m) {
    // Messages are dropped unless the activity has recorded an opt-in; the default is off.
    if (!getSharedPreferences("club_push", MODE_PRIVATE).getBoolean("enabled", false)) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
    channel(this);
    RemoteMessage.Notification n = m.getNotification();
    String body = n != null ? n.getBody() : null;
    // A missing body, or one over 180 characters, is replaced by a fixed line.
    if (body == null || body.length() > 180) body = "New club activity. Open admin to review.";
    // A time-based id keeps earlier notifications instead of replacing them, and as the request code
    // it gives each one its own tap intent; the modulo keeps it within 0..Integer.MAX_VALUE-1.
    int id = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
    // SINGLE_TOP with CLEAR_TOP hands the url to a running MainActivity through onNewIntent
    // instead of stacking a new one.
    PendingIntent p = PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class).putExtra("url", route(m.getData().get("url"))).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // VISIBILITY_PRIVATE hides the body on a secure lock screen.
    Notification.Builder b = new Notification.Builder(this, CHANNEL).setContentTitle("Example Club").setContentText(body).setSmallIcon(R.drawable.notification_icon).setContentIntent(p).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE);
    getSystemService(NotificationManager.class).notify(id, b.build());
  }
}
