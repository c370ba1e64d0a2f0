package kr.go.galrovel.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.MediaStoreStandIn;

public class ShareTest extends BridgeTestBase {

	private static final String LINK = "https://www.example.com/report?no=1";
	private static final String KAKAO = "{\"title\":\"안전신문고\",\"imgUrl\":\"https://www.example.com/i.png\","
			+ "\"contentUrl\":\"" + LINK + "\",\"buttonTitle\":\"보기\",\"text\":\"신고 안내\"}";

	private void install(String... packages) {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		for (String name : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			pm.installPackage(info);
			ComponentName main = new ComponentName(name, name + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, launcher);
		}
	}

	@Test
	public void sharesGoOutWithThePagesTextAndLink() throws Exception {
		openStartPage();
		install("jp.naver.line.android", "com.nhn.android.band", "com.kakao.talk", "com.kakao.story", "com.twitter.android");

		assertEquals("SUPPORT", page().exWNSns("line", "link", "{\"text\":\"신고 " + LINK + "\"}"));
		assertEquals("line://msg/text/" + Uri.encode("신고 " + LINK).replace("%20", "+"), nextActivity().getDataString());
		assertEquals("SUPPORT", page().exWNSns("band", "link", "{\"text\":\"신고 " + LINK + "\"}"));
		assertEquals("신고 " + LINK, nextActivity().getData().getQueryParameter("text"));
		assertEquals("SUPPORT", page().exWNSns("kakao", "link", KAKAO));
		JSONObject content = new JSONObject(nextActivity().getData().getQueryParameter("template_json")).getJSONObject("content");
		assertEquals("안전신문고", content.getString("title"));
		assertEquals("신고 안내", content.getString("description"));
		assertEquals(LINK, content.getJSONObject("link").getString("web_url"));
		assertEquals("YES", page().exWNSns("kakao", "isInstalled", ""));

		page().exWNShareTwitter("안전신문고", LINK, "", "#안전");
		Intent tweet = nextActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("안전신문고\n" + LINK + "\n#안전", tweet.getStringExtra(Intent.EXTRA_TEXT));

		page().exWNShareKakaostory("안전신문고", LINK, "", "");
		Uri story = nextActivity().getData();
		assertEquals("storylink", story.getScheme());
		assertEquals("안전신문고\n" + LINK, story.getQueryParameter("post"));
		page().exWNShareKakaostory("안전신문고", LINK);
		assertEquals(LINK, nextActivity().getStringExtra(Intent.EXTRA_TEXT));

		page().exWNShareBand("안전신문고", LINK);
		Uri band = nextActivity().getData();
		assertEquals(LINK, band.getQueryParameter("text"));
		assertEquals("안전신문고", band.getQueryParameter("title"));

		// a captured screen goes with the message, except to KakaoTalk, which takes the image alone
		page().exWNShareCaptureImage("sh_band", "content://kr.go.galrovel.provider/capture.png", "신고 화면");
		Intent image = nextActivity();
		assertEquals("com.nhn.android.band", image.getPackage());
		assertEquals("content://kr.go.galrovel.provider/capture.png", image.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("신고 화면", image.getStringExtra(Intent.EXTRA_TEXT));
		page().exWNShareCaptureImage("sh_kakaotalk", "content://kr.go.galrovel.provider/capture.png", "신고 화면");
		assertFalse(nextActivity().hasExtra(Intent.EXTRA_TEXT));

		page().openFriendPlus("_safety");
		assertTrue(nextActivity().getDataString().contains("_safety"));

		activity.getSharedPreferences("defaultPref", 0).edit().putString("request_id", "7").commit();
		assertEquals("7", page().exGetKakaolinkInfo("request_id"));
		assertEquals("-1", page().exGetKakaolinkInfo("request_id"));
	}

	@Test
	public void facebookShareDialogGetsTheLink() {
		openStartPage();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		page().exWNShareFacebook("도로 파손", LINK, "", "#안전신문고");
		Intent dialog = nextActivity();
		assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
		Bundle params = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
		assertEquals(LINK, params.getString("link"));
		assertEquals("[안전신문고]\n도로 파손", params.getString("quote"));
		assertEquals("#안전신문고", params.getString("hashtag"));
	}

	@Test
	public void capturedScreenGoesToFacebook() throws Exception {
		openStartPage();
		// the phone starts the content providers that the app's manifest declares
		ProviderInfo init = activity.getPackageManager().resolveContentProvider("kr.go.galrovel.FacebookInitProvider", 0);
		Robolectric.buildContentProvider(Class.forName(init.name).asSubclass(ContentProvider.class)).create(init);
		install("com.facebook.katana");
		File capture = new File(activity.getCacheDir(), "capture.jpg");
		Files.write(capture.toPath(), jpeg(8, 8, Color.RED, 1));
		page().exWNShareCaptureImage("sh_facebook", MediaStoreStandIn.add(capture).toString(), "");
		assertEquals("com.facebook.FacebookActivity", nextActivity().getComponent().getClassName());
	}

	@Test
	public void missingAppsAnswerAsTheCodeSays() {
		openStartPage();
		assertEquals("NOT_INSTALL", page().exWNSns("line", "link", "{\"text\":\"신고\"}"));
		assertEquals("NOT_INSTALL", page().exWNSns("band", "link", "{\"text\":\"신고\"}"));
		assertEquals("NOT_INSTALL", page().exWNSns("kakao", "link", KAKAO));
		assertEquals("NO", page().exWNSns("kakao", "isInstalled", ""));
		assertEquals("NOT_SUPPORT", page().exWNSns("facebook", "link", "{}"));
		assertNull(nextActivity());

		page().exWNShareTwitter("안전신문고", LINK, "", "");
		Uri web = nextActivity().getData();
		assertEquals("twitter.com", web.getHost());
		assertEquals("안전신문고\n" + LINK, web.getQueryParameter("text"));
		page().exWNShareKakaostory("안전신문고", LINK, "", "");
		assertEquals("market://details?id=com.kakao.story", nextActivity().getDataString());
		page().exWNShareKakaotalk("안전신문고", LINK, "");
		assertEquals("market://details?id=com.kakao.talk", nextActivity().getDataString());
		page().exWNShareBand("안전신문고", LINK);
		assertEquals("market://details?id=com.nhn.android.band", nextActivity().getDataString());
		page().exWNShareCaptureImage("sh_twitter", "content://kr.go.galrovel.provider/capture.png", "");
		assertEquals("market://details?id=com.twitter.android", nextActivity().getDataString());
		page().exWNShareCaptureImage("sh_line", "content://kr.go.galrovel.provider/capture.png", "");
		assertEquals("공유가능한 앱이 없습니다.", ShadowToast.getTextOfLatestToast());
	}
}
