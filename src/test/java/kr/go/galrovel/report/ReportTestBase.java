package kr.go.galrovel.report;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.implementation.ExtendWNInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Report-job tests: the app bridge of the start page, images the test makes, and the page's answers. */
@Config(shadows = { ReportTestBase.MeasuringPaint.class, ReportTestBase.RenderedWebView.class })
public abstract class ReportTestBase extends BridgeTestBase {

	/** Legacy graphics measure no text; the date banners divide by the measured width, so text gets 16 px a letter. */
	@Implements(Paint.class)
	public static class MeasuringPaint extends ShadowPaint {
		@Implementation
		protected static void nGetStringBounds(long paint, String text, int start, int end, int bidiFlags, Rect bounds) {
			bounds.set(0, 0, 16 * (end - start), 16);
		}
	}

	/** No renderer here: the view takes the frame it is laid out in, and a page is as tall as the view. */
	@Implements(WebView.class)
	public static class RenderedWebView extends ShadowWebView {
		@RealObject WebView web;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			Object access = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(WebView.class.getClassLoader(),
					"android.webkit.WebView$PrivateAccess"), ReflectionHelpers.ClassParameter.from(WebView.class, web));
			return ReflectionHelpers.callInstanceMethod(access, "super_setFrame", ReflectionHelpers.ClassParameter.from(int.class, left),
					ReflectionHelpers.ClassParameter.from(int.class, top), ReflectionHelpers.ClassParameter.from(int.class, right),
					ReflectionHelpers.ClassParameter.from(int.class, bottom));
		}

		@Implementation
		protected int getContentHeight() {
			return (int) (web.getHeight() / web.getResources().getDisplayMetrics().density);
		}
	}

	protected MediaStoreStandIn mediaStore;

	@Before
	public void freshStaticState() {
		// Dexter keeps one request at a time in a static instance, which outlives a test.
		ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
		// FileProvider caches each authority's roots, i.e. the files folder of the first test.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	protected ExtendWNInterface ewi() {
		return (ExtendWNInterface) bridge();
	}

	/** The argument text of the page function last called through evaluateJavascript or a javascript: URL. */
	protected String lastCall(String callback) {
		idle();
		WebView web = (WebView) activity.getCurrentWebView();
		String js = shadowOf(web).getLastEvaluatedJavascript();
		if (js == null || !js.startsWith("javascript:" + callback + "(")) {
			js = shadowOf(web).getLastLoadedUrl();
		}
		if (js == null || !js.startsWith("javascript:" + callback + "(")) {
			throw new AssertionError("no call of " + callback + ": " + js);
		}
		return js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
	}

	protected JSONObject answer(String callback) throws Exception {
		return new JSONObject(lastCall(callback));
	}

	/** A width x height JPEG of one colour, as a camera would write it (with an EXIF orientation). */
	protected static byte[] jpeg(int width, int height, int color, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File tmp = File.createTempFile("cam", ".jpg");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(tmp.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		byte[] data = Files.readAllBytes(tmp.toPath());
		tmp.delete();
		return data;
	}
}
