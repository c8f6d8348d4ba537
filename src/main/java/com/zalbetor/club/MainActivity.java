/*
 * Hosts the club website in a WebView and offers pages on its own HTTPS host a few native
 * features: push opt-in, spoken player calls, receipt photo picking and JS dialogs. Admin pages
 * ask for push and speech by navigating to the zalbetor-push and zalbetor-call schemes. They get
 * answers as window events injected with evaluateJavascript, and both directions require the top
 * page to be /admin on the own host. A call made before the speech engine is ready is held in the
 * pending fields and replayed by the init callback, and callSequence tags each utterance so only
 * the latest one reports finished or error. Other links open in outside apps, and main-frame load
 * failures swap the WebView for an offline panel with a retry button.
 */
package com.zalbetor.club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String HOME = "https://club.example/";
  /**
   * Request code that onActivityResult matches to route the chooser result to photoCallback.
   */
  private static final int PHOTO_REQUEST = 700;
  private WebView web;
  /**
   * The page's file input callback, held until the chooser returns; each accepted callback is
   * answered once, with null on cancel or failure.
   */
  private ValueCallback<Uri[]> photoCallback;
  private ProgressBar progress;
  private LinearLayout offline;
  /**
   * Both flags stay false while the engine is still initialising; the init callback sets exactly
   * one of them.
   */
  private boolean voiceReady = false;
  private boolean voiceUnavailable = false;
  /**
   * Only the latest call made before the engine is ready is kept; a later one overwrites it.
   */
  private String pendingCall;
  private String pendingLanguage = "en-PH";
  private String pendingVoice = "";
  /**
   * Bumped for each utterance and by stop and onStop, so progress callbacks carrying an older id
   * no longer match and are ignored.
   */
  private int callSequence = 0;
  private TextToSpeech speaker;

  /**
   * Below Android 13 posting notifications needs no runtime permission.
   */
  private boolean pushAllowed() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED; }
  /**
   * Reports push state to an admin page as an sss-native-push event and sends nothing to other
   * pages; the token is included only when opted in and permitted.
   */
  private void pushEvent(String error) {
    if (web == null) return;
    Uri current = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
    if (!local(current) || !"/admin".equals(current.getPath())) return;
    boolean enabled = getSharedPreferences("club_push", MODE_PRIVATE).getBoolean("enabled", false);
    try {
      JSONObject d = new JSONObject();
      d.put("enabled", enabled && pushAllowed());
      d.put("permission", pushAllowed() ? "granted" : "denied");
      if (enabled && pushAllowed()) d.put("token", getSharedPreferences("club_push", MODE_PRIVATE).getString("token", ""));
      if (error != null) d.put("error", error);
      // U+2028 and U+2029 are escaped because older JavaScript engines reject them raw inside
      // string literals spliced into script source.
      String payload = d.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
      web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sss-native-push',{detail:"+payload+"}))", null);
    } catch (Exception ignored) {}
  }
  private void pushToken() {
    // When disabled or not permitted the current state is reported at once, without asking
    // Firebase.
    if (!getSharedPreferences("club_push", MODE_PRIVATE).getBoolean("enabled", false) || !pushAllowed()) { pushEvent(null); return; }
    // On failure any earlier stored token is kept and the page still gets an event, carrying the
    // error text.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> { String error = null; if (task.isSuccessful()) getSharedPreferences("club_push", MODE_PRIVATE).edit().putString("token", task.getResult()).apply(); else error = "Could not connect to Google Play services. Check your connection and try again."; pushEvent(error); });
  }
  private void enablePush() {
    // Without the Android 13 permission this only asks for it; a grant re-enters here, so the
    // opt-in flag is set only once notifications can be shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !pushAllowed()) { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 701); return; }
    ClubMessagingService.channel(this); getSharedPreferences("club_push", MODE_PRIVATE).edit().putBoolean("enabled", true).apply(); FirebaseMessaging.getInstance().setAutoInitEnabled(true); pushToken();
  }
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(code, permissions, grants);
    // 701 is the request code used by enablePush; other results are not for this class.
    if (code != 701) return;
    if (grants.length > 0 && grants[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) enablePush();
    else pushEvent("Notifications are blocked. Allow Example Club notifications in Android Settings.");
  }
  @Override protected void onNewIntent(Intent intent) {
    // setIntent keeps getIntent current, and the url passes through route, so a tap can only open
    // an allowed admin tab on the own host.
    super.onNewIntent(intent); setIntent(intent);
    if (web != null && intent.hasExtra("url")) web.loadUrl("https://club.example"+ClubMessagingService.route(intent.getStringExtra("url")));
  }

  private void voiceEvent(String name) {
    // Posted to the UI thread because speech progress callbacks arrive on other threads and
    // WebView calls belong on the UI thread.
    runOnUiThread(() -> {
      if (web == null || isDestroyed()) return;
      Uri current = Uri.parse(web.getUrl() == null ? HOME : web.getUrl());
      if (local(current)) web.evaluateJavascript("window.dispatchEvent(new Event('"+name+"'))", null);
    });
  }
  /**
   * Accepts both "fil" and the older "tl" code a device may report for Filipino.
   */
  private boolean filipino(Locale locale) { return "fil".equalsIgnoreCase(locale.getLanguage()) || "tl".equalsIgnoreCase(locale.getLanguage()); }
  /**
   * Name doubles as key because callPlayers matches the key against Voice.getName.
   */
  private void publishVoices() {
    if (!voiceReady || web == null) return;
    Uri current = Uri.parse(web.getUrl() == null ? HOME : web.getUrl());
    if (!local(current) || !"/admin".equals(current.getPath())) return;
    JSONArray voices = new JSONArray();
    try {
      Set<Voice> available = speaker.getVoices();
      if (available != null) for (Voice voice : available) {
        Locale locale = voice.getLocale();
        if (!"en".equalsIgnoreCase(locale.getLanguage()) && !filipino(locale)) continue;
        JSONObject value = new JSONObject();
        value.put("key", voice.getName());
        value.put("name", voice.getName());
        value.put("lang", locale.toLanguageTag());
        voices.put(value);
        // The list is capped at 256 voices.
        if (voices.length() >= 256) break;
      }
    } catch (Exception ignored) {}
    String payload = voices.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('sss-player-voices',{detail:"+payload+"}))", null);
  }
  /**
   * An explicit voice key wins over language; otherwise Filipino tries fil-PH then tl-PH, and
   * anything else tries en-PH then US English.
   */
  private void callPlayers(String message, String language, String voiceKey) {
    // Speaks through Android's installed Filipino/English voices.
    if (voiceUnavailable) {
      Toast.makeText(this, "Check Android text-to-speech engine and installed voices", Toast.LENGTH_LONG).show();
      voiceEvent("sss-player-call-error"); return;
    }      
    // Before initialisation only the request is stored; the init callback replays it.
    if (!voiceReady) { pendingCall = message; pendingLanguage = language; pendingVoice = voiceKey; return; }
    pendingCall = null;
    int result;
    try {
      if (voiceKey != null && !voiceKey.isEmpty()) {
        Set<Voice> voices = speaker.getVoices();
        // A null voice set is treated like an unknown key.
        if (voices == null) result = TextToSpeech.LANG_NOT_SUPPORTED;
        else {
          Voice selected = null;
          for (Voice voice : voices) if (voiceKey.equals(voice.getName())) { selected = voice; break; }
          result = selected == null ? TextToSpeech.LANG_NOT_SUPPORTED : speaker.setVoice(selected);
        }
      } else if ("fil-PH".equals(language)) {
        result = speaker.setLanguage(new Locale("fil", "PH"));
        if (result < TextToSpeech.LANG_AVAILABLE) result = speaker.setLanguage(new Locale("tl", "PH"));
      } else {
        result = speaker.setLanguage(new Locale("en", "PH"));
        if (result < TextToSpeech.LANG_AVAILABLE) result = speaker.setLanguage(Locale.US);
      }
    } catch (Exception e) { result = TextToSpeech.LANG_NOT_SUPPORTED; }
    // Any result below LANG_AVAILABLE, including a key that matched no voice, counts as failure
    // and no speech is attempted.
    if (result < TextToSpeech.LANG_AVAILABLE) {
      Toast.makeText(this, "Install the selected Filipino or English voice in Android text-to-speech settings", Toast.LENGTH_LONG).show();
      voiceEvent("sss-player-call-error");
    } else {
      // The id is the new sequence value, e.g. callSequence 4 becomes id "5", which onDone and
      // onError compare against.
      String id = String.valueOf(++callSequence);
      // QUEUE_FLUSH cuts off any utterance still playing; its callbacks no longer match the bumped
      // sequence.
      if (speaker.speak(message, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) voiceEvent("sss-player-call-error");
    }
  }

  /**
   * Needs an exact scheme and host match; plain http and other hosts or subdomains are not local.
   */
  private boolean local(Uri u) { return "https".equals(u.getScheme()) && "club.example".equals(u.getHost()); }
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    speaker = new TextToSpeech(this, status -> {
      // The callback can run after onCreate returns; on failure a waiting call is reported as an
      // error, and later calls are refused by callPlayers.
      if (status != TextToSpeech.SUCCESS) { voiceUnavailable = true; if (pendingCall != null) voiceEvent("sss-player-call-error"); return; }
      speaker.setSpeechRate(0.90f); speaker.setPitch(1.00f); voiceReady = true; publishVoices();
      if (pendingCall != null) callPlayers(pendingCall, pendingLanguage, pendingVoice);
    });
    speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) {}
      @Override public void onDone(String id) { if (id.equals(String.valueOf(callSequence))) voiceEvent("sss-player-call-finished"); }
      @Override public void onError(String id) { if (id.equals(String.valueOf(callSequence))) voiceEvent("sss-player-call-error"); }
    });
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(246, 247, 241));

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(20, 6, 12, 6);
    bar.setBackgroundColor(Color.rgb(16, 62, 50));
    TextView title = new TextView(this);
    title.setText("Example Club");
    title.setTextSize(17);
    title.setTextColor(Color.WHITE);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button menuButton = new Button(this);
    menuButton.setText("Menu");
    menuButton.setContentDescription("Club navigation menu");
    bar.addView(menuButton);
    root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    menuButton.setOnClickListener(view -> {
      PopupMenu popup = new PopupMenu(this, menuButton);
      String[] labels = {"Live queue", "Guest registration", "Court rental", "My account / Sign in", "Refresh"};
      // Item ids equal the label index; the click handler uses them to index paths.
      for (int i = 0; i < labels.length; i++) popup.getMenu().add(0, i, i, labels[i]);
      popup.setOnMenuItemClickListener(item -> {
        // Paths are relative to HOME, so id 0 loads the home page at the live-queue fragment; id 4
        // (Refresh) has no entry and reloads instead.
        String[] paths = {"#live-queue", "join", "rental", "guest-account"};
        // The offline panel is hidden first so the new load can be seen.
        offline.setVisibility(View.GONE); web.setVisibility(View.VISIBLE);
        if (item.getItemId() == 4) web.reload(); else web.loadUrl(HOME + paths[item.getItemId()]);
        return true;
      });
      popup.show();
    });
    // From Android 11 the root pads itself by the system bar insets so the bar sits below the
    // status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets inset = insets.getInsets(WindowInsets.Type.systemBars());
      v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
      return insets;
    });
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6));
    FrameLayout content = new FrameLayout(this);
    // Zero height with weight 1 gives the content area all space left under the bar and progress
    // strip.
    root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    web = new WebView(this);
    content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The offline panel shares the frame with the WebView; the code keeps only one of them
    // visible.
    offline = new LinearLayout(this);
    offline.setOrientation(LinearLayout.VERTICAL);
    offline.setPadding(40, 70, 40, 30);
    offline.setVisibility(View.GONE);
    TextView message = new TextView(this);
    message.setText("Unable to connect\n\nExample Club needs internet for live queues, registrations and bookings. Check your connection, then try again.");
    message.setTextSize(19);
    offline.addView(message);
    Button retry = new Button(this);
    retry.setText("Try again");
    retry.setOnClickListener(view -> {
      offline.setVisibility(View.GONE);
      web.setVisibility(View.VISIBLE);
      String current = web.getUrl();
      // Retries the last page only if it was on the own host, otherwise loads home.
      web.loadUrl(current != null && local(Uri.parse(current)) ? current : HOME);
    });
    offline.addView(retry);
    content.addView(offline, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setSupportZoom(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    // The suffix marks every request as coming from this app.
    s.setUserAgentString(s.getUserAgentString()+" ExampleClubAndroid/1.0.10");
    // No HTTP cache is used, so pages always come from the network and a lost connection shows the
    // offline panel.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Subframe navigations are never opened externally; returning true cancels any that are
        // not https or about.
        if (!r.isForMainFrame()) return !"https".equals(u.getScheme()) && !"about".equals(u.getScheme());
        // Bridge URLs are always consumed and never loaded; a command only acts when the top page
        // is /admin on the own host.
        if ("zalbetor-push".equals(u.getScheme())) {
          Uri current = Uri.parse(v.getUrl() != null ? v.getUrl() : "");
          // enable may first ask for permission; disable clears the flag and token, stops
          // auto-init and deletes the Firebase token before reporting; status re-reads the token.
          if (local(current) && "/admin".equals(current.getPath())) {
            if ("enable".equals(u.getHost())) enablePush();
            else if ("disable".equals(u.getHost())) { getSharedPreferences("club_push", MODE_PRIVATE).edit().putBoolean("enabled", false).remove("token").apply(); FirebaseMessaging.getInstance().setAutoInitEnabled(false); FirebaseMessaging.getInstance().deleteToken(); pushEvent(null); }
            else if ("status".equals(u.getHost())) pushToken();
          }
          return true;
        }
        if ("zalbetor-call".equals(u.getScheme())) {
          Uri current = Uri.parse(v.getUrl() != null ? v.getUrl() : "");
          // speak needs 1 to 800 characters of text, and any lang other than fil-PH means en-PH.
          if (local(current) && "/admin".equals(current.getPath())) {
            // Bumping callSequence before stop makes the stopped utterance's callbacks ignored, so
            // the page gets one finished event, sent from here.
            if ("stop".equals(u.getHost())) { pendingCall = null; callSequence++; speaker.stop(); voiceEvent("sss-player-call-finished"); }
            else if ("voices".equals(u.getHost())) publishVoices();
            else if ("speak".equals(u.getHost())) { String message = u.getQueryParameter("text"); if (message != null && message.length() > 0 && message.length() <= 800) callPlayers(message, "fil-PH".equals(u.getQueryParameter("lang")) ? "fil-PH" : "en-PH", u.getQueryParameter("voice")); }
          }
          return true;
        }
        // Own-host pages stay in the WebView except the /api/facebook paths, .apk files and
        // /download/android, which go to an outside app like foreign links.
        boolean appOwned = local(u) && !u.getPath().startsWith("/api/facebook") && !u.getPath().endsWith(".apk") && !u.getPath().startsWith("/download/android");
        if (appOwned) return false;
        String scheme = u.getScheme();
        // Only web, mail and phone links are handed to other apps; a missing handler is ignored.
        if ("https".equals(scheme) || "http".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme))
          try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignore) {}
        // Unknown links are ignored; no remote web content is granted native access.
        return true;
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Subresource errors are ignored; only a failed page load switches to the offline panel.
        if (r.isForMainFrame()) { web.setVisibility(View.GONE); offline.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); }
      }
      @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
        // Never ignore TLS validation.
        h.cancel(); web.setVisibility(View.GONE); offline.setVisibility(View.VISIBLE);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        Uri current = Uri.parse(view.getUrl() == null ? HOME : view.getUrl());
        // Other hosts get false, which leaves the page's file input unanswered by this code.
        if (!local(current)) return false;
        // Only one callback is kept, so an earlier unanswered one is answered with null first.
        if (photoCallback != null) photoCallback.onReceiveValue(null);
        photoCallback = callback;
        try {
          Intent pick = params.createIntent();
          // The chooser is narrowed to JPEG, PNG and WebP images whatever the page's input asked
          // for.
          pick.setType("image/*");
          pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
          startActivityForResult(Intent.createChooser(pick, "Choose GCash receipt photo"), PHOTO_REQUEST);
        } catch (Exception e) {
          // If the chooser can't start, the page gets null so its input isn't left waiting.
          photoCallback.onReceiveValue(null);
          photoCallback = null;
        }
        return true;
      }
      @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning false leaves dialogs from other hosts to WebView's default handling.
        if (!local(Uri.parse(url))) return false;
        // A dismissal by back or outside tap cancels the result so the page's script resumes.
        new AlertDialog.Builder(MainActivity.this).setTitle("Example Club").setMessage(message)
            .setPositiveButton("OK", (dialog, which) -> result.confirm())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }
      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (!local(Uri.parse(url))) return false;
        new AlertDialog.Builder(MainActivity.this).setTitle("Confirm action").setMessage(message)
            .setPositiveButton("Confirm", (dialog, which) -> result.confirm())
            .setNegativeButton("Cancel", (dialog, which) -> result.cancel())
            .setOnCancelListener(dialog -> result.cancel()).show();
        return true;
      }
      @Override public void onProgressChanged(WebView v, int p) {
        // The bar is hidden once progress reaches 100.
        progress.setProgress(p); progress.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
      }
    });
    ClubMessagingService.channel(this);
    // A notification url wins over saved state; otherwise a fresh start loads home and a
    // recreation restores the WebView history.
    if (getIntent().hasExtra("url")) web.loadUrl("https://club.example"+ClubMessagingService.route(getIntent().getStringExtra("url")));
    else if (saved == null) web.loadUrl(HOME);
    else web.restoreState(saved);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // parseResult gives null when the pick was cancelled, which the page sees as no file.
    if (request != PHOTO_REQUEST || photoCallback == null) return;
    photoCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
    photoCallback = null;
  }

  /**
   * Saves WebView history for restoreState in onCreate.
   */
  @Override protected void onSaveInstanceState(Bundle out) { web.saveState(out); super.onSaveInstanceState(out); }
  @Override protected void onStop() {
    // Leaving the screen drops a waiting call and stops speech, and the counter bump ignores the
    // stopped utterance's callbacks, so the page hears one finished event.
    pendingCall = null;
    callSequence++;
    if (speaker != null) speaker.stop();
    voiceEvent("sss-player-call-finished");
    // Persist session cookies.
    CookieManager.getInstance().flush();
    super.onStop();
  }
  @Override public void onBackPressed() {
    // Back walks the WebView history before leaving the activity.
    if (web.canGoBack()) web.goBack(); else super.onBackPressed();
  }
  @Override protected void onDestroy() {
    // A waiting file callback is answered before the WebView is destroyed so the page isn't left
    // waiting.
    if (speaker != null) { speaker.stop(); speaker.shutdown(); }
    if (photoCallback != null) { photoCallback.onReceiveValue(null); photoCallback = null; }
    web.destroy();
    super.onDestroy();
  }
}
