package kr.go.galrovel.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.MediaStoreStandIn;
import kr.go.galrovel.R;

public class ShareTest extends BridgeTestBase {

	/**
	 * LINK is the shared address; KAKAO is a share request with title, image URL, content URL,
	 * button title and text.
	 */
	private static final String LINK = "https://www.example.com/report?no=1";
	private static final String KAKAO = "{\"title\":\"안전신문고\",\"imgUrl\":\"https://www.example.com/i.png\","
			+ "\"contentUrl\":\"" + LINK + "\",\"buttonTitle\":\"보기\",\"text\":\"신고 안내\"}";

	/**
	 * Each package is installed with a Main activity that answers MAIN with LAUNCHER, so the
	 * package is both present and launchable.
	 */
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
		assertEquals("line://msg/text/" + Uri.encode("신고 " + LINK), nextActivity().getDataString());
		assertEquals("SUPPORT", page().exWNSns("band", "link", "{\"text\":\"신고 " + LINK + "\"}"));
		// The same text travels as the text query parameter.
		assertEquals("신고 " + LINK, nextActivity().getData().getQueryParameter("text"));
		assertEquals("SUPPORT", page().exWNSns("kakao", "link", KAKAO));
		// The template_json query parameter holds a content object whose title is the title, whose
		// description is the text and whose link web_url is contentUrl.
		JSONObject content = new JSONObject(nextActivity().getData().getQueryParameter("template_json")).getJSONObject("content");
		assertEquals("안전신문고", content.getString("title"));
		assertEquals("신고 안내", content.getString("description"));
		assertEquals(LINK, content.getJSONObject("link").getString("web_url"));
		assertEquals("YES", page().exWNSns("kakao", "isInstalled", ""));

		// The intent targets the installed package directly; title, link and hashtag are joined
		// with newlines, and the empty third argument adds no line.
		page().exWNShareTwitter("안전신문고", LINK, "", "#안전");
		Intent tweet = nextActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("안전신문고\n" + LINK + "\n#안전", tweet.getStringExtra(Intent.EXTRA_TEXT));

		// The four-argument form opens a storylink: Uri whose post is title, newline, link; the
		// two-argument form sends the link alone as EXTRA_TEXT.
		page().exWNShareKakaostory("안전신문고", LINK, "", "");
		Uri story = nextActivity().getData();
		assertEquals("storylink", story.getScheme());
		assertEquals("안전신문고\n" + LINK, story.getQueryParameter("post"));
		page().exWNShareKakaostory("안전신문고", LINK);
		assertEquals(LINK, nextActivity().getStringExtra(Intent.EXTRA_TEXT));

		// The link and the title travel as separate query parameters.
		page().exWNShareBand("안전신문고", LINK);
		Uri band = nextActivity().getData();
		assertEquals(LINK, band.getQueryParameter("text"));
		assertEquals("안전신문고", band.getQueryParameter("title"));

		// a captured screen goes with the message, except to KakaoTalk, which takes the image alone
		page().exWNShareCaptureImage("sh_band", "content://kr.go.galrovel.provider/capture.png", "신고 화면");
		Intent image = nextActivity();
		assertEquals("com.nhn.android.band", image.getPackage());
		// The content Uri string is passed through unchanged as EXTRA_STREAM.
		assertEquals("content://kr.go.galrovel.provider/capture.png", image.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("신고 화면", image.getStringExtra(Intent.EXTRA_TEXT));
		page().exWNShareCaptureImage("sh_kakaotalk", "content://kr.go.galrovel.provider/capture.png", "신고 화면");
		assertFalse(nextActivity().hasExtra(Intent.EXTRA_TEXT));

		// The id passed in appears in the started intent's data.
		page().openFriendPlus("_safety");
		assertTrue(nextActivity().getDataString().contains("_safety"));

		// The stored value comes back once; a second read of the same key gives "-1".
		activity.getSharedPreferences("defaultPref", 0).edit().putString("request_id", "7").commit();
		assertEquals("7", page().exGetKakaolinkInfo("request_id"));
		assertEquals("-1", page().exGetKakaolinkInfo("request_id"));
	}

	@Test
	public void facebookShareDialogGetsTheLink() {
		openStartPage();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// The share dialog goes to FacebookActivity; its params carry the link, the title after a
		// bracketed tag and newline as the quote, and the hashtag.
		page().exWNShareFacebook("도로 파손", LINK, "", "#안전신문고");
		Intent dialog = nextActivity();
		assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
		Bundle params = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
		assertEquals(LINK, params.getString("link"));
		assertEquals("[안전신문고]\n도로 파손", params.getString("quote"));
		assertEquals("#안전신문고", params.getString("hashtag"));
	}

	/** The current Facebook app's platform provider: the protocol versions that it speaks, all that the SDK knows. */
	public static class PlatformProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One "version" column with a row for each listed protocol version, newest first.
			MatrixCursor versions = new MatrixCursor(new String[] { "version" });
			for (int version : new int[] { 20210906, 20171115, 20170417, 20170411, 20170213, 20161017, 20160327, 20150702,
					20150401, 20141218, 20141107, 20141028, 20141001, 20140701, 20140324, 20140313, 20140204, 20131107,
					20131024, 20130618, 20130502, 20121101 }) {
				versions.addRow(new Object[] { version });
			}
			return versions;
		}
		/**
		 * The remaining operations do nothing and report nothing changed.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Starts a content provider that the app's manifest declares, as the phone does. */
	private void startDeclaredProvider(String authority) throws Exception {
		// Looks the provider up by authority in the manifest and fails the test if it is not
		// declared; creating it with that info registers it under the authority.
		ProviderInfo info = activity.getPackageManager().resolveContentProvider(authority, 0);
		assertNotNull(authority + " is declared", info);
		Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
	}

	@Test
	public void capturedScreenGoesToFacebook() throws Exception {
		openStartPage();
		// Starts the SDK's init provider and the content provider whose authority ends with the
		// app id from resources.
		startDeclaredProvider("kr.go.galrovel.FacebookInitProvider");
		startDeclaredProvider("com.facebook.app.FacebookContentProvider" + activity.getString(R.string.facebook_app_id));
		// a current Facebook app: its platform provider lists the protocol versions, its platform activity takes the call;
		// the SDK skips the app's signature check on a debuggable build of a generic (emulator) phone
		install("com.facebook.katana");
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		// Registered in the package manager and created, so a query to the platform authority
		// reaches PlatformProvider.
		ProviderInfo platform = new ProviderInfo();
		platform.authority = "com.facebook.katana.provider.PlatformProvider";
		platform.name = PlatformProvider.class.getName();
		platform.packageName = "com.facebook.katana";
		pm.addOrUpdateProvider(platform);
		Robolectric.buildContentProvider(PlatformProvider.class).create(platform);
		// The platform activity answers PLATFORM_ACTIVITY with the DEFAULT category, so the SDK's
		// share intent resolves to it.
		ComponentName platformActivity = new ComponentName("com.facebook.katana", "com.facebook.katana.PlatformActivity");
		pm.addActivityIfNotPresent(platformActivity);
		IntentFilter call = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		call.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(platformActivity, call);
		ShadowBuild.setBrand("generic");
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

		// An 8 by 8 red JPEG is written to the cache and added as an images row; the share gets
		// its content Uri.
		File capture = new File(activity.getCacheDir(), "capture.jpg");
		Files.write(capture.toPath(), jpeg(8, 8, Color.RED, 1));
		page().exWNShareCaptureImage("sh_facebook", MediaStoreStandIn.add(capture).toString(), "현장 화면 공유");
		Intent share = nextActivity();
		assertEquals(platformActivity, share.resolveActivity(activity.getPackageManager()));
		// The first PHOTOS entry is a Uri the resolver can open; decoding it gives width 8, the
		// size of the captured image.
		String photo = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getStringArrayList("PHOTOS").get(0);
		Bitmap sent = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse(photo)));
		assertEquals(8, sent.getWidth());
	}

	@Test
	public void missingAppsAnswerAsTheCodeSays() {
		openStartPage();
		// With no target app installed, each link share answers NOT_INSTALL and the install check
		// answers NO; a Facebook link answers NOT_SUPPORT. None of these calls starts an activity.
		assertEquals("NOT_INSTALL", page().exWNSns("line", "link", "{\"text\":\"신고\"}"));
		assertEquals("NOT_INSTALL", page().exWNSns("band", "link", "{\"text\":\"신고\"}"));
		assertEquals("NOT_INSTALL", page().exWNSns("kakao", "link", KAKAO));
		assertEquals("NO", page().exWNSns("kakao", "isInstalled", ""));
		assertEquals("NOT_SUPPORT", page().exWNSns("facebook", "link", "{}"));
		assertNull(nextActivity());

		// With the app missing, the share opens a twitter.com page whose text parameter holds
		// title, newline, link.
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
		// For this target the missing app gives a toast instead of a store page.
		page().exWNShareCaptureImage("sh_line", "content://kr.go.galrovel.provider/capture.png", "");
		assertEquals("공유가능한 앱이 없습니다.", ShadowToast.getTextOfLatestToast());
	}
}
