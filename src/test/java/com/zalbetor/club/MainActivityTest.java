/*
 * Robolectric tests that drive MainActivity through the Page helper and through the WebViewClient
 * and WebChromeClient that the activity set on its WebView, then check views, loaded URLs, started
 * intents and dialogs. Each test gets a freshly launched activity from its own Page, and both
 * clients are read from the WebView's shadow right after launch. The file-chooser shadow lets the
 * activity's result handling turn a picked photo into a Uri array on the host.
 */
package com.zalbetor.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The Config registers the shadow below for every test in the class, so each
 * FileChooserParams.parseResult call made during these tests lands in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {
  /** The host's stand-in for the device WebView's part of parseResult, which Robolectric lacks. */
  @Implements(FileChooserParams.class)
  public static class ShadowFileChooserParams {
    /**
     * Returns a one-element array holding the result intent's data Uri when result is RESULT_OK,
     * and null for any other code; data is read only in the OK case, so a cancelled result with a
     * null intent does not throw.
     */
    @Implementation public static Uri[] parseResult(int result, Intent data) {
      return result == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
    }
  }

  /**
   * JUnit builds one instance per test, so these initialisers launch a new activity for each test;
   * client and chrome read page.web and rely on page being declared, and so assigned, first.
   */
  private final Page page = new Page();
  private final WebViewClient client = shadowOf(page.web).getWebViewClient();
  private final WebChromeClient chrome = shadowOf(page.web).getWebChromeClient();

  /**
   * The offline panel is found as the parent of the "Try again" button, so this relies on that
   * button sitting directly inside the panel.
   */
  private View offlinePanel() { return (View) page.find(Button.class, "Try again").getParent(); }

  @Test public void launchShowsTheBarAndOpensTheHomePage() {
    assertNotNull(page.find(TextView.class, "Example Club"));
    assertNotNull(page.find(Button.class, "Menu"));
    assertNotNull(page.find(ProgressBar.class, null));
    // With no intent the home page loads on launch; the user agent must end with the app tag, and
    // the notification channel exists before any push arrives.
    assertEquals("https://club.example/", page.web.getUrl());
    assertTrue(page.web.getSettings().getJavaScriptEnabled());
    assertTrue(page.web.getSettings().getDomStorageEnabled());
    assertTrue(page.web.getSettings().getUserAgentString().endsWith(" ExampleClubAndroid/1.0.10"));
    assertNotNull(page.activity.getSystemService(NotificationManager.class).getNotificationChannel("sss_admin_alerts"));
  }

  @Test public void menuOpensEachClubPageAndHidesTheOfflinePanel() {
    // A main-frame error first shows the offline panel, so the checks at the end prove that
    // choosing a menu item hides it again.
    client.onReceivedError(page.web, Page.request("https://club.example/", true), null);
    page.find(Button.class, "Menu").performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    String[] urls = {"#live-queue", "join", "rental", "guest-account"};
    for (int i = 0; i < 5; i++) {
      shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
      if (i < 4) assertEquals("https://club.example/" + urls[i], page.web.getUrl());
    }
    assertEquals("Refresh", popup.getMenu().getItem(4).getTitle());
    assertEquals(1, shadowOf(page.web).getReloadInvocations());
    assertEquals(View.VISIBLE, page.web.getVisibility());
    assertEquals(View.GONE, offlinePanel().getVisibility());
  }

  @Test public void loadAndTlsErrorsShowTheOfflinePanelAndTryAgainReloads() {
    // A failed subresource (isForMainFrame false) leaves the WebView shown; only the main-frame
    // error below swaps it for the panel.
    client.onReceivedError(page.web, Page.request("https://club.example/logo.png", false), null);
    assertEquals(View.VISIBLE, page.web.getVisibility());
    page.web.loadUrl("https://club.example/rental");
    client.onReceivedError(page.web, Page.request("https://club.example/rental", true), null);
    assertEquals(View.GONE, page.web.getVisibility());
    assertEquals(View.VISIBLE, offlinePanel().getVisibility());
    // Try again reloads the URL that failed, here the rental page, not the home page.
    page.find(Button.class, "Try again").performClick();
    assertEquals("https://club.example/rental", shadowOf(page.web).getLastLoadedUrl());
    assertEquals(View.GONE, offlinePanel().getVisibility());
    List<String> answers = new ArrayList<>();
    SslErrorHandler handler = new SslErrorHandler() {
      @Override public void proceed() { answers.add("proceed"); }
      @Override public void cancel() { answers.add("cancel"); }
    };
    // The TLS error arrives while on another host; the handler must be cancelled, never proceeded,
    // and Try again then loads the club home page instead of that host.
    page.web.loadUrl("https://other.example/");
    client.onReceivedSslError(page.web, handler, null);
    assertEquals(List.of("cancel"), answers);
    assertEquals(View.VISIBLE, offlinePanel().getVisibility());
    page.find(Button.class, "Try again").performClick();
    assertEquals("https://club.example/", shadowOf(page.web).getLastLoadedUrl());
  }

  @Test public void linkRulesPerKindOfLink() {
    // A club page stays in the WebView, so the client returns false.
    assertFalse(page.open("https://club.example/rental"));
    // Each of these is overridden and handed to the system as an ACTION_VIEW intent with the same
    // data: login and download paths on the club host, another host, plain http to the club, mail
    // and phone links.
    for (String url : new String[]{"https://club.example/api/facebook/login", "https://club.example/app.apk", "https://club.example/download/android", "https://maps.example/", "http://club.example/", "mailto:desk@club.example", "tel:+6321234567"}) {
      assertTrue(url, page.open(url));
      Intent view = shadowOf(page.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
    }
    // These schemes are overridden as well but start no activity at all.
    for (String url : new String[]{"intent://scan", "javascript:alert(1)", "file:///sdcard/x"}) {
      assertTrue(url, page.open(url));
      assertNull(url, shadowOf(page.activity).getNextStartedActivity());
    }
    // Subframe requests for https on another host and for about:blank stay in the WebView, while a
    // subframe http request is still overridden.
    assertFalse(client.shouldOverrideUrlLoading(page.web, Page.request("https://video.example/", false)));
    assertFalse(client.shouldOverrideUrlLoading(page.web, Page.request("about:blank", false)));
    assertTrue(client.shouldOverrideUrlLoading(page.web, Page.request("http://video.example/", false)));
  }

  /**
   * Each answer the app passes to the chooser callback is appended here, so the size counts
   * callbacks and a null element records a refusal.
   */
  private final List<Uri[]> photos = new ArrayList<>();

  /**
   * Opens the chooser as the page would for an image input; the return value says whether the app
   * took the request.
   */
  private boolean choose() {
    return chrome.onShowFileChooser(page.web, photos::add, new FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    });
  }

  @Test public void receiptPhotoChooserHandsThePickedImageToThePage() {
    assertTrue(choose());
    ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(700, started.requestCode);
    assertEquals("Choose GCash receipt photo", started.intent.getStringExtra(Intent.EXTRA_TITLE));
    Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("image/*", pick.getType());
    assertEquals(List.of("image/jpeg", "image/png", "image/webp"), List.of(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    Uri photo = Uri.parse("content://media/external/images/media/7");
    // RESULT_OK with the photo's Uri goes through the parseResult shadow above, so the page
    // receives a one-element array.
    shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertEquals(photo, photos.get(0)[0]);
  }

  @Test public void chooserIsAnsweredWithNullWhenCancelledReplacedOrClosed() {
    // Three null answers are expected: the first from RESULT_CANCELED, the second when the third
    // choose() replaces a still-pending request, the third when the activity is destroyed with a
    // request open.
    choose();
    shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    choose();
    choose();
    page.controller.pause().stop().destroy();
    assertEquals(3, photos.size());
    for (Uri[] answer : photos) assertNull(answer);
    page.web.loadUrl("https://other.example/");
    // On a non-club host the app declines the chooser request.
    assertFalse(choose());
  }

  @Test public void clubDialogsAreNativeAndAnsweredToThePage() {
    List<Boolean> answers = new ArrayList<>();
    JsResult alert = new JsResult(result -> answers.add(result.getResult()));
    // An alert from a club page becomes a native dialog and returns true; its positive button
    // confirms the JsResult, which the listener records as true.
    assertTrue(chrome.onJsAlert(page.web, "https://club.example/", "Saved", alert));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Example Club", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JsResult confirm = new JsResult(result -> {});
    assertTrue(chrome.onJsConfirm(page.web, "https://club.example/", "Cancel booking?", confirm));
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Confirm action", shadowOf(dialog).getTitle().toString());
    assertEquals("Confirm", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // idle runs the posted work so the results reach their listeners before the checks; the
    // negative button cancels the confirm.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(true), answers);
    assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
    // From another host the alert is not handled, leaving it to the WebView.
    assertFalse(chrome.onJsAlert(page.web, "https://other.example/", "Hi", alert));
  }

  @Test public void progressBarShowsBelowOneHundredAndHidesAtIt() {
    ProgressBar progress = page.find(ProgressBar.class, null);
    // A value under 100 sets the bar's progress and shows it; exactly 100 hides it.
    chrome.onProgressChanged(page.web, 40);
    assertEquals(40, progress.getProgress());
    assertEquals(View.VISIBLE, progress.getVisibility());
    chrome.onProgressChanged(page.web, 100);
    assertEquals(View.GONE, progress.getVisibility());
  }

  @Test public void backGoesBackInTheWebViewElseLeavesAndStateSurvivesRecreation() {
    // The pushed entry becomes the current URL, and recreate must bring it back through the
    // activity's saved state.
    shadowOf(page.web).pushEntryToHistory("https://club.example/rental");
    page.controller.recreate();
    MainActivity activity = page.controller.get();
    WebView web = Page.find(activity.getWindow().getDecorView(), WebView.class, null);
    assertEquals("https://club.example/rental", web.getUrl());
    shadowOf(web).setCanGoBack(true);
    // Back goes back in the WebView when it can; otherwise the activity finishes.
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
