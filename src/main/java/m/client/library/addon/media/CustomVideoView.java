/*
 * A VideoView whose measured size depends on a scale mode: ORIGINAL defers to VideoView, and the
 * other two modes derive width and height from the measure specs. setDisplayMode switches the
 * mode, fixes the surface size to the last known screen dimensions and requests a new layout,
 * which runs onMeasure again.
 */
package m.client.library.addon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.VideoView;

import m.client.android.library.core.utils.Logger;

/** Class to handle media stretch and setMeasureDimension method */
public class CustomVideoView extends VideoView {

	public enum ScaleMode {ORIGINAL, KEEP_ASPECT_RATIO, FULL_SCREEN}
	private ScaleMode displayMode = ScaleMode.KEEP_ASPECT_RATIO;
	/**
	 * Only the three-argument constructor fills these from display metrics; otherwise they stay 0
	 * until onMeasure in a non-ORIGINAL mode overwrites them with the spec sizes.
	 */
	private int screenWidth, screenHeight;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs); // call superclass constructor
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); // call superclass constructor
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		Logger.verbose("View", "media player onMeasure");
		
		if (displayMode == ScaleMode.ORIGINAL)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else if (displayMode == ScaleMode.KEEP_ASPECT_RATIO) {
			this.screenWidth = MeasureSpec.getSize(widthMeasureSpec);
			this.screenHeight = MeasureSpec.getSize(heightMeasureSpec);
			int videoWidth = getDefaultSize(screenWidth, widthMeasureSpec);
			int videoHeight = getDefaultSize(screenHeight, heightMeasureSpec);
			if (screenWidth > 0 && screenHeight > 0) {
				// Compares aspect ratios by cross-multiplying instead of dividing; the narrower
				// side is then scaled with integer division.
				if (screenWidth * videoHeight > videoWidth * screenHeight) {
					setMeasuredDimension(videoWidth, screenHeight * videoWidth / screenWidth);
				} else if (screenWidth * videoHeight < videoWidth * screenHeight) {
					setMeasuredDimension(screenWidth * videoHeight / screenHeight, videoHeight);
				} else {
					// When the ratios are equal, the view takes a 16:9 box across the full width,
					// capped at the available height: a width of 1080 gives ceil(607.5) = 608,
					// while 2000x1000 gives 1125, capped to 1000.
					int width = (int) Math.ceil((float) screenWidth);
					int height = (int) Math.ceil((float) width / (16 / 9f));
					if (height > screenHeight) {
						height = screenHeight;
					}
					setMeasuredDimension(width, height);
				}
			} else {
				setMeasuredDimension(videoWidth, videoHeight);
			}
		} else if (displayMode == ScaleMode.FULL_SCREEN) {

			this.screenWidth = MeasureSpec.getSize(widthMeasureSpec);
			this.screenHeight = MeasureSpec.getSize(heightMeasureSpec);
			int videoWidth = getDefaultSize(screenWidth, widthMeasureSpec);
			int videoHeight = getDefaultSize(screenHeight, heightMeasureSpec);
			if (screenWidth > 0 && screenHeight > 0) {
				if (screenWidth * videoHeight > videoWidth * screenHeight) {
					setMeasuredDimension(videoWidth, screenHeight * videoWidth / screenWidth);
				} else if (screenWidth * videoHeight < videoWidth * screenHeight) {
					setMeasuredDimension(screenWidth * videoHeight / screenHeight, videoHeight);
				} else {
					int width = (int) Math.ceil((float) screenWidth);
					// In this mode the height is the width plus 200 pixels, capped at the
					// available height: 1080x1920 gives 1280, and 1920x1080 gives 2120, capped to
					// 1080.
					int height = (int) Math.ceil(screenWidth + 200f);
					if (height > screenHeight) {
						height = screenHeight;
					}
					setMeasuredDimension(width, height);
				}
			} else {
				setMeasuredDimension(videoWidth, videoHeight);
			}
		}
	}

	public void setDisplayMode(final ScaleMode scaleType) {
		// Does nothing when the mode is unchanged, so repeated clicks cause no extra layout
		// passes.
		if (!this.displayMode.equals(scaleType)) {
			this.displayMode = scaleType;
			getHolder().setFixedSize(screenWidth, screenHeight);
			requestLayout();
			invalidate();
		}
	}
}
