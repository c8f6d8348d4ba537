package com.zalbetor.club;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as Android starts it, and the part of the club's page that calls its WebView clients. */
class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;

  Page(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = find(activity.getWindow().getDecorView(), WebView.class, null);
  }

  Page() { this(null); }

  /** The first view of a type, with the given text unless that is null, in a view tree. */
  static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }

  <T extends View> T find(Class<T> type, String text) { return find(activity.getWindow().getDecorView(), type, text); }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** The page navigates its main frame to url; true when the app keeps it out of the WebView. */
  boolean open(String url) {
    boolean overridden = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    shadowOf(Looper.getMainLooper()).idle();
    return overridden;
  }

  /** The script that the app ran last in the page. */
  String script() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** The JSON detail of the event that the app dispatched last. */
  String detail() {
    String script = script();
    return script.substring(script.indexOf("detail:") + 7, script.lastIndexOf("}))"));
  }
}
