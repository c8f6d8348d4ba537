package com.zalbetor.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * Error text the page receives when the permission is denied.
   */
  private static final String BLOCKED = "Notifications are blocked. Allow Example Club notifications in Android Settings.";

  /**
   * Mode 0 is Context.MODE_PRIVATE.
   */
  private SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("club_push", 0); }

  /**
   * Granting on the shadow application makes both the activity and the service see the permission
   * as held.
   */
  private void grant() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

  @Test public void adminPageEnablesReportsAndDisablesPush() throws Exception {
    grant();
    Page page = new Page();
    page.web.loadUrl("https://club.example/admin");
    // Enable answers with a detail JSON holding enabled, permission granted and a token that is
    // also saved in prefs.
    assertTrue(page.open("zalbetor-push://enable"));
    JSONObject on = new JSONObject(page.detail());
    assertTrue(on.getBoolean("enabled"));
    assertEquals("granted", on.getString("permission"));
    String token = on.getString("token");
    assertFalse(token.isEmpty());
    assertEquals(token, prefs().getString("token", null));
    page.open("zalbetor-push://status");
    assertEquals(on.toString(), page.detail());
    // Disable reports enabled false and drops the token from both the detail and prefs.
    page.open("zalbetor-push://disable");
    JSONObject off = new JSONObject(page.detail());
    assertFalse(off.getBoolean("enabled"));
    assertFalse(off.has("token"));
    assertNull(prefs().getString("token", null));
    page.open("zalbetor-push://enable");
    // Disable deleted the token, so enabling again issues a different UUID.
    assertNotEquals(token, new JSONObject(page.detail()).getString("token"));
  }

  @Test public void enableAsksForThePermissionAndReportsADenial() throws Exception {
    Page page = new Page();
    page.web.loadUrl("https://club.example/admin");
    page.open("zalbetor-push://enable");
    // Without the permission, enable requests it with code 701; the result callback then reports
    // denied with BLOCKED, and after a grant the same callback enables push.
    assertEquals(701, shadowOf(page.activity).getLastRequestedPermission().requestCode);
    page.activity.onRequestPermissionsResult(701, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
    JSONObject denied = new JSONObject(page.detail());
    assertEquals("denied", denied.getString("permission"));
    assertEquals(BLOCKED, denied.getString("error"));
    grant();
    page.activity.onRequestPermissionsResult(701, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
    assertTrue(new JSONObject(page.detail()).getBoolean("enabled"));
  }

  @Test public void pushCommandsActOnlyFromTheClubAdminPage() {
    grant();
    Page page = new Page();
    // A non-admin path, another host and plain http all have the command overridden, yet no script
    // runs and the enabled flag is never written.
    for (String url : new String[]{"https://club.example/join", "https://other.example/admin", "http://club.example/admin"}) {
      page.web.loadUrl(url);
      assertTrue(page.open("zalbetor-push://enable"));
      assertNull(url, page.script());
    }
    assertFalse(prefs().getBoolean("enabled", false));
  }

  /**
   * Sets up a fresh service, feeds it each message, and returns every notification posted on its
   * NotificationManager.
   */
  private List<Notification> deliver(RemoteMessage... messages) throws InterruptedException {
    ClubMessagingService service = Robolectric.setupService(ClubMessagingService.class);
    for (RemoteMessage message : messages) {
      service.onMessageReceived(message);
      Thread.sleep(5); // notification ids are the wall clock's milliseconds
    }
    return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /**
   * The tap target path is the url extra of the intent wrapped in the notification's
   * PendingIntent.
   */
  private String url(Notification notification) { return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"); }

  @Test public void messagesPostNotificationsThatOpenTheirOwnTab() throws Exception {
    // onNewToken stores the token in prefs even before push is enabled.
    Robolectric.setupService(ClubMessagingService.class).onNewToken("token-1");
    assertEquals("token-1", prefs().getString("token", null));
    grant();
    prefs().edit().putBoolean("enabled", true).apply();
    List<Notification> posted = deliver(new RemoteMessage(Map.of("url", "/admin?tab=rental"), "Court 2 booked"), new RemoteMessage(Map.of(), null));
    assertEquals(2, posted.size());
    Notification rental = posted.get(0), generic = posted.get(1);
    // Posting order is not relied on, so the two are swapped when the first is not the rental one.
    if (!"Court 2 booked".equals(shadowOf(rental).getContentText())) { rental = posted.get(1); generic = posted.get(0); }
    assertEquals("Example Club", shadowOf(rental).getContentTitle());
    assertEquals("sss_admin_alerts", rental.getChannelId());
    assertEquals(R.drawable.notification_icon, rental.getSmallIcon().getResId());
    assertEquals("/admin?tab=rental", url(rental));
    // A data-only message gets the generic body and routes to the notifications tab.
    assertEquals("New club activity. Open admin to review.", shadowOf(generic).getContentText());
    assertEquals("/admin?tab=notifications", url(generic));
    assertEquals(MainActivity.class.getName(), shadowOf(rental.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  /**
   * Both conditions are needed: the first delivery has the permission but no enabled flag, the
   * second the flag but a denied permission.
   */
  @Test public void notificationsNeedPushEnabledAndPermitted() throws Exception {
    RemoteMessage message = new RemoteMessage(Map.of(), "Court 2 booked");
    grant();
    assertTrue(deliver(message).isEmpty());
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    prefs().edit().putBoolean("enabled", true).apply();
    assertTrue(deliver(message).isEmpty());
  }

  /**
   * 180 characters are kept as the body; 181 are replaced by the generic text.
   */
  @Test public void bodiesOverOneHundredEightyCharactersAreReplaced() throws Exception {
    grant();
    prefs().edit().putBoolean("enabled", true).apply();
    String longest = "x".repeat(180);
    List<Notification> posted = deliver(new RemoteMessage(Map.of(), longest), new RemoteMessage(Map.of(), longest + "x"));
    assertEquals(2, posted.size());
    assertTrue(posted.stream().anyMatch(n -> longest.equals(shadowOf(n).getContentText())));
    assertTrue(posted.stream().anyMatch(n -> "New club activity. Open admin to review.".equals(shadowOf(n).getContentText())));
  }

  @Test public void notificationTapOpensTheWhitelistedAdminTab() {
    // The tap's url extra is appended to the club host both at launch and through onNewIntent.
    Page page = new Page(new Intent().putExtra("url", "/admin?tab=rental"));
    assertEquals("https://club.example/admin?tab=rental", page.web.getUrl());
    page.controller.newIntent(new Intent().putExtra("url", "/admin?tab=queue"));
    assertEquals("https://club.example/admin?tab=queue", page.web.getUrl());
  }

  @Test public void routeKeepsOnlyTheFiveAdminTabs() {
    // Exactly /admin?tab= with one of five tab names is kept; null, an unknown tab, extra
    // parameters, an absolute URL or another path all map to the notifications tab.
    for (String tab : new String[]{"queue", "rental", "messages", "guests", "notifications"}) assertEquals("/admin?tab=" + tab, ClubMessagingService.route("/admin?tab=" + tab));
    for (String url : new String[]{null, "/admin?tab=billing", "/admin?tab=queue&x=1", "https://other.example/admin?tab=queue", "/join"}) assertEquals("/admin?tab=notifications", ClubMessagingService.route(url));
  }
}
