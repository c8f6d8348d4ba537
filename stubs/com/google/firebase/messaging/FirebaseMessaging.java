// Stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's servers that
// no machine here has. It issues its own registration tokens and answers with real Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private String token;

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  /** The token issued, kept until deleteToken(); a new one is issued after that. */
  public synchronized Task<String> getToken() {
    if (token == null) token = UUID.randomUUID().toString();
    return Tasks.forResult(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return Tasks.forResult(null);
  }

  public void setAutoInitEnabled(boolean enabled) {}
}
