/*
 * Drives the page bridge's speech recognition, speech synthesis and translation calls under
 * Robolectric, and checks the JavaScript URL the bridge loads back into the page. Each test first
 * opens the start page. The recognizer and speech engine are played through their shadows:
 * recognition results are triggered on the latest recognizer and followed by idle(), and spoken
 * text is read only after the init listener reports success. Translation runs against a local
 * TranslationServer whose address is written into the app configuration. That server is stopped in
 * a finally block before the no-answer case runs.
 */
package kr.go.galrovel.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.util.TranslateTask;
import kr.go.galrovel.util.TranslationServer;
import mobile.client.android.library.core.common.AppConfig;

public class SpeechAndTranslationTest extends BridgeTestBase {

	/** The recognizer service's part: what it heard. */
	private static void hear(String text) {
		// Builds the bundle a recognizer delivers, holding one recognized string under
		// RESULTS_RECOGNITION.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		// The bridge loads its answer from a posted task, so the looper must run before
		// lastLoaded() shows it.
		idle();
	}

	@Test
	public void speechIsRecognizedInKoreanAndEnglish() {
		openStartPage();
		page().exWNStartSTT();
		idle();
		SpeechRecognizer korean = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// The Korean start call must ask the recognizer for "ko-KR" through the intent's language
		// extra.
		assertEquals("ko-KR", shadowOf(korean).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
		hear("도로 파손 신고");
		// The recognized text reaches the page as a SUCCESS call with the text in double quotes.
		assertEquals("javascript:onSTTCompleted('SUCCESS',\"도로 파손 신고\")", lastLoaded());
		// stopped before the service said it was ready
		page().exWNStopSTT();
		idle();
		// Stopping recognition destroys the recognizer instance.
		assertTrue(shadowOf(korean).isDestroyed());

		page().exWNStartEnSTT();
		idle();
		// The English start call builds a new recognizer asking for "en-US", so the latest
		// recognizer is looked up again.
		assertEquals("en-US", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
				.getStringExtra("android.speech.extra.LANGUAGE"));
		hear("it's broken");
		assertEquals("javascript:onSTTCompleted('SUCCESS',\"it's broken\")", lastLoaded());
		// a no-match listens again; a missing permission is reported
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		idle();
		// A no-match error loads nothing new, so the page still holds the earlier success URL.
		assertEquals("javascript:onSTTCompleted('SUCCESS',\"it's broken\")", lastLoaded());
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		// No idle() is needed here, because the permission failure is loaded as soon as the error
		// is triggered.
		assertEquals("javascript:onSTTCompleted('FAIL',\"Insufficient permissions\")", lastLoaded());
		page().exWNStopEnSTT();
		idle();
	}

	@Test
	public void sentenceIsSpokenAndStopped() {
		openStartPage();
		page().SentenceToSpeech("신고가 접수되었습니다", true);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine reports no spoken text until its init listener is called with SUCCESS,
		// and the test makes that call by hand.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("신고가 접수되었습니다", shadowOf(tts).getLastSpokenText());
		// Passing true asks for Korean speech, which sets the engine's language to Locale.KOREAN.
		assertEquals(Locale.KOREAN, shadowOf(tts).getCurrentLanguage());
		page().TtsStop();
		// TtsStop shuts the engine down rather than only interrupting it.
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void textIsTranslatedByTheService() throws Exception {
		openStartPage();
		TranslationServer service = new TranslationServer();
		try {
			// The server entry must point at the local server before the call, because the
			// translate task reads its address from this configuration entry.
			AppConfig.getInstance().getSelectedNetInfo(TranslateTask.SERVER_NAME).put("ADDRESS", service.address());
			// The call returns the server's answer synchronously, which for this server is the
			// text behind a "[ko]" tag.
			assertEquals("[ko] The road is broken", page().exWNNaverTranslate("The road is broken", "id", "secret"));
			// the service refuses a page without the app's credentials
			assertEquals("", page().exWNNaverTranslate("The road is broken", "", ""));
		} finally {
			service.stop();
		}
		// the service does not answer
		assertEquals("", page().exWNNaverTranslate("The road is broken", "id", "secret"));
	}
}
