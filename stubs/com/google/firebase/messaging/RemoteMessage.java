// Stand-in for Firebase Cloud Messaging's message: its data and, unless it is data-only, a
// notification body.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data;
  private final Notification notification;

  /** body is null for a data-only message. */
  public RemoteMessage(Map<String, String> data, String body) {
    this.data = data;
    this.notification = body == null ? null : new Notification(body);
  }

  public Map<String, String> getData() { return data; }

  public Notification getNotification() { return notification; }

  public static class Notification {
    private final String body;

    Notification(String body) { this.body = body; }

    public String getBody() { return body; }
  }
}
