package com.zalbetor.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerCallTest {
  /**
   * FINISHED is dispatched when an utterance ends or is stopped, ERROR when a call cannot be
   * spoken.
   */
  private static final String FINISHED = "window.dispatchEvent(new Event('sss-player-call-finished'))";
  private static final String ERROR = "window.dispatchEvent(new Event('sss-player-call-error'))";

  private final Page page = new Page();
  /**
   * Must follow page, since the activity creates the engine this shadow wraps.
   */
  private final ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

  private static Voice voice(String name, Locale locale) { return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of()); }

  /**
   * Loads the admin page first so commands come from it, then completes engine init with the given
   * status.
   */
  private void ready(int status) {
    page.web.loadUrl("https://club.example/admin");
    engine.getOnInitListener().onInit(status);
  }

  /** Clears the last script, so that the next one the app runs shows. */
  private void clear() { page.web.evaluateJavascript("", null); }

  @Test public void callsAreSpokenListedAndStopped() throws Exception {
    ShadowTextToSpeech.addVoice(voice("fil-ph-x-one", new Locale("fil", "PH")));
    ShadowTextToSpeech.addVoice(voice("en-us-x-two", Locale.US));
    ShadowTextToSpeech.addVoice(voice("ja-jp-x-three", Locale.JAPAN));
    ShadowTextToSpeech.addLanguageAvailability(new Locale("fil", "PH"));
    page.web.loadUrl("https://club.example/admin");
    // A speak command before init is held, not spoken, and runs once onInit reports SUCCESS;
    // lang=fil-PH selects that locale.
    page.open("zalbetor-call://speak?text=Court%203%20next&lang=fil-PH");
    assertNull(engine.getLastSpokenText());
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("Court 3 next", engine.getLastSpokenText());
    assertEquals(new Locale("fil", "PH"), engine.getCurrentLanguage());
    assertEquals(FINISHED, page.script());
    // voice= picks a voice by its name.
    page.open("zalbetor-call://speak?text=Player%207&voice=en-us-x-two");
    assertEquals("en-us-x-two", engine.getCurrentVoice().getName());
    page.open("zalbetor-call://voices");
    String voices = page.detail();
    // Two of the three added voices are listed and the Japanese one is absent; each entry carries
    // a key with the voice name and a lang tag such as en-US.
    assertEquals(2, new JSONArray(voices).length());
    assertTrue(voices.contains("\"key\":\"fil-ph-x-one\"") && voices.contains("\"lang\":\"en-US\""));
    clear();
    // Stop halts the engine and still reports finished to the page.
    page.open("zalbetor-call://stop");
    assertTrue(engine.isStopped());
    assertEquals(FINISHED, page.script());
  }

  @Test public void aMissingVoiceOrLanguageIsReported() {
    ready(TextToSpeech.SUCCESS);
    // An unknown voice name shows a toast and reports an error.
    page.open("zalbetor-call://speak?text=Hello&voice=missing");
    assertEquals("Install the selected Filipino or English voice in Android text-to-speech settings", ShadowToast.getTextOfLatestToast());
    assertEquals(ERROR, page.script());
    clear();
    // en-PH was never made available, so nothing is spoken and an error is reported.
    page.open("zalbetor-call://speak?text=Hello&lang=en-PH");
    assertEquals(ERROR, page.script());
    assertNull(engine.getLastSpokenText());
  }

  @Test public void aFailedEngineReportsQueuedAndLaterCalls() {
    page.web.loadUrl("https://club.example/admin");
    page.open("zalbetor-call://speak?text=Hello");
    // A call held before a failed init is answered with an error at init, and later calls get a
    // toast and an error too.
    engine.getOnInitListener().onInit(TextToSpeech.ERROR);
    assertEquals(ERROR, page.script());
    clear();
    page.open("zalbetor-call://speak?text=Hello");
    assertEquals("Check Android text-to-speech engine and installed voices", ShadowToast.getTextOfLatestToast());
    assertEquals(ERROR, page.script());
  }

  @Test public void onlyTheNewestUtteranceReportsBack() {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    ready(TextToSpeech.SUCCESS);
    page.open("zalbetor-call://speak?text=First");
    page.open("zalbetor-call://speak?text=Second");
    clear();
    // Utterance ids count up from 1 per speak call, so "1" belongs to the superseded first call;
    // its done and error are ignored and only "2" dispatches finished.
    engine.getUtteranceProgressListener().onDone("1");
    engine.getUtteranceProgressListener().onError("1");
    assertEquals("", page.script());
    engine.getUtteranceProgressListener().onDone("2");
    assertEquals(FINISHED, page.script());
  }

  @Test public void leavingTheScreenStopsSpeech() {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    ready(TextToSpeech.SUCCESS);
    page.open("zalbetor-call://speak?text=Hello");
    clear();
    // Pausing and stopping the activity stops the engine and tells the page the call finished.
    page.controller.pause().stop();
    assertTrue(engine.isStopped());
    assertEquals(FINISHED, page.script());
  }
}
