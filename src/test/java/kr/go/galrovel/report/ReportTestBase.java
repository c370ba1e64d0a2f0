package kr.go.galrovel.report;

import android.graphics.Paint;
import android.graphics.Rect;
import android.webkit.WebView;

import kr.go.galrovel.BridgeTestBase;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Report-job tests: the app bridge of the start page, with text measured and web views laid out. */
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
}
