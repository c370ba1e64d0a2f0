/*
 * Robolectric tests of the chatbot screen. Each test opens the screen through the framework's
 * navigator, then plays the page's side by calling the WebView's "chatbot" JavaScript interface.
 * It checks either the javascript:setMessage URL that the native side loads back into the WebView
 * or the activity that the screen starts. The chat field holds the most recently opened screen,
 * and say and nextStarted act on it, so openChatBot must come after openStartPage and before
 * either helper.
 */
package kr.go.galrovel.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import kr.go.galrovel.BaseActivity;
import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.ChatBotManagerActivity;
import kr.go.galrovel.R;
import mobile.client.android.library.core.common.ParameterMap;

public class ChatBotTest extends BridgeTestBase {

	/**
	 * Base of the app's bundled pages; page names the chatbot sends are expected under it.
	 */
	private static final String HTML = "file:///android_asset/res/www/html/";
	private static final String CHATBOT = HTML + "chatbot.html";

	/**
	 * Set by each openChatBot call; a second call replaces it with the new screen.
	 */
	private ChatBotManagerActivity chat;

	/** Opens the chatbot as a page does, through the framework's navigator, and starts the screen it asks for. */
	private ChatBotManagerActivity openChatBot() {
		// The parameters carry the encoded chatbot URL, a percent-encoded keyword that the first
		// test expects back as the KEYWORD query, the push flag and an encoded favourite region.
		bridge().wnRequestMoveToNativeActivity(ChatBotManagerActivity.class.getName(),
				"chatbotUrl=" + android.net.Uri.encode(CHATBOT) + "&keyWord=%EB%82%A0%EC%94%A8&fromPush=true"
						+ "&favoritLocation=" + android.net.Uri.encode("대한민국 부산광역시 해운대구"),
				"NEW_SCR", "DEFAULT", "PORT");
		// The navigator starts the screen for a result, so its intent is taken from the start-page
		// activity's shadow and reused to build the real screen.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ChatBotManagerActivity.class.getName(), intent.getComponent().getClassName());
		// setup drives the new activity through create, start and resume, so its WebView has
		// loaded the chatbot URL before the helper returns.
		chat = Robolectric.buildActivity(ChatBotManagerActivity.class, intent).setup().get();
		return chat;
	}

	private WebView chatView() {
		return (WebView) chat.findViewById(R.id.chatbot_webView);
	}

	/** What the chatbot page sends through chatbot.setMessage; returns the page's last reply. */
	private String say(String message) throws Exception {
		// The interface object is fetched from the shadow WebView and invoked reflectively;
		// setAccessible lets the call through even when its class is not public.
		Object chatbot = shadowOf(chatView()).getJavascriptInterface("chatbot");
		java.lang.reflect.Method setMessage = chatbot.getClass().getMethod("setMessage", String.class);
		setMessage.setAccessible(true);
		setMessage.invoke(chatbot, message);
		// Runs the queued main-looper work, so the reply has been loaded before it is read.
		idle();
		// Messages that load nothing leave the previous URL here, so the return value is a reply
		// only for commands that answer.
		return shadowOf(chatView()).getLastLoadedUrl();
	}

	private Intent nextStarted() {
		return shadowOf(chat).getNextStartedActivity();
	}

	@Test
	public void chatbotScreenOpensThroughTheNavigatorAndIsClosedByThePageOrTheBackKey() throws Exception {
		openStartPage();
		openChatBot();
		assertEquals(CHATBOT + "?KEYWORD=날씨", shadowOf(chatView()).getLastLoadedUrl());
		// The page-side close call finishes the screen.
		page().killTaskChatBot();
		assertTrue(chat.isFinishing());

		openChatBot();
		// The back-key command sent from the page finishes the screen just as the page-side close
		// does.
		say("nourl/cmd=backkeyevent");
		assertTrue(chat.isFinishing());
	}

	@Test
	public void chatbotCommandsAreAnswered() throws Exception {
		openStartPage();
		openChatBot();
		// no region from the phone's location (no fix): the favourite region
		assertEquals("javascript:setMessage('weatheraddr=부산광역시')", say("nourl/cmd=weatheraddr"));

		// With no userInfo in storage the answer is notloginstatus; once a JSON with cId is
		// stored, the answer carries that id.
		assertEquals("javascript:setMessage('loginid=notloginstatus')", say("nourl/cmd=loginid"));
		bridge().wnSetVariableToStorage("userInfo", "{\"cId\":\"hong\",\"cAdd1\":\"대한민국 대구광역시 중구\"}");
		assertEquals("javascript:setMessage('loginid=hong')", say("nourl/cmd=loginid"));

		// A call request starts a dial intent with the number as a tel: Uri, without placing the
		// call.
		say("nourl/mode=call&telnumber=0212345678");
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());
		say("nourl/cmd=movelocationsettingmenu");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		say("nourl/cmd=moveappdetailsettingsmenu");
		assertEquals("package:kr.go.galrovel", nextStarted().getDataString());
		say("nourl/cmd=moveaccessibilitysettingsmenu");
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
		say("nourl/mode=webbrowser&url=www.example.com^notice");
		assertEquals("http://www.example.com/notice", nextStarted().getDataString());
	}

	@Test
	public void chatbotListensAndSpeaks() throws Exception {
		openStartPage();
		openChatBot();
		// Starting recognition answers success at once and creates a recognizer whose intent asks
		// for ko-KR.
		assertEquals("javascript:setMessage('stt_start=success')", say("nourl/cmd=stt_start"));
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals("ko-KR", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
		// Recognizer callbacks are fired by hand; each reply is posted, so idle runs it before the
		// loaded URL is read.
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		idle();
		assertEquals("javascript:setMessage('stt_event=ready')", shadowOf(chatView()).getLastLoadedUrl());
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList("오늘 날씨")));
		shadowOf(recognizer).triggerOnResults(heard);
		idle();
		// The first recognised phrase is passed back after data=.
		assertEquals("javascript:setMessage('stt_event=result&data=오늘 날씨')", shadowOf(chatView()).getLastLoadedUrl());
		// Stopping recognition answers done and destroys the recognizer.
		assertEquals("javascript:setMessage('stt_end=done')", say("nourl/cmd=stt_end"));
		assertTrue(shadowOf(recognizer).isDestroyed());

		// the phone speaks its own language
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		say("nourl/mode=tts_start&data=맑음");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine's initialisation is reported by hand; only after SUCCESS is the queued text
		// spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("맑음", shadowOf(tts).getLastSpokenText());
		// "ChatBotTTS" is the utterance id the progress listener receives; the two looper tasks
		// that follow are run one at a time.
		shadowOf(tts).getUtteranceProgressListener().onStart("ChatBotTTS");
		ShadowLooper.runMainLooperOneTask(); // the engine's own start, queued when it began to speak
		ShadowLooper.runMainLooperOneTask();
		assertEquals("javascript:setMessage('tts_event=start')", shadowOf(chatView()).getLastLoadedUrl());
		// Stopping answers tts_event=end and shuts the engine down.
		assertEquals("javascript:setMessage('tts_event=end')", say("nourl/cmd=tts_stop"));
		assertTrue(shadowOf(tts).isShutdown());
	}

	@Test
	public void chatbotOpensAppPagesBehindTheLoginGate() throws Exception {
		openStartPage();
		openChatBot();
		// A page name followed by / and parameters opens a BaseActivity whose PARAMS hold the full
		// page URL under HTML and the text after the slash.
		say("M_NOTICE_LIST.html/idx=3");
		Intent page = nextStarted();
		assertEquals(BaseActivity.class.getName(), page.getComponent().getClassName());
		ParameterMap params = (ParameterMap) page.getSerializableExtra("PARAMS");
		assertEquals(HTML + "M_NOTICE_LIST.html", params.getValue("TARGET_URL"));
		assertEquals("idx=3", params.getValue("PARAMETERS"));

		// a member's page asks for the login first, and the login page is not offered to a member
		say("M_MY_01_S0001.html");
		// The login page's parameters name the page that was asked for under chatbot_desturl.
		params = (ParameterMap) nextStarted().getSerializableExtra("PARAMS");
		assertEquals(HTML + "M_MEM_02_S0001.html", params.getValue("TARGET_URL"));
		assertEquals("M_MY_01_S0001.html", new ParameterMap((String) params.getValue("PARAMETERS")).getValue("chatbot_desturl"));
		// Once userInfo holds a cId, a request for the login page is answered with error=01 and no
		// screen is started.
		bridge().wnSetVariableToStorage("userInfo", "{\"cId\":\"hong\"}");
		assertEquals("javascript:setMessage('error=01')", say("M_MEM_02_S0001.html"));
	}
}
