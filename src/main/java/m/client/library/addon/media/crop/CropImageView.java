/*
 * Fits a bitmap into the view by uniform scaling, centres it, and keeps a crop frame in view
 * coordinates over it. fitImage recomputes imageRect and resets cropRect whenever the bitmap or
 * the view size changes. onTouchEvent edits cropRect within imageRect's bounds. getCropRect maps
 * cropRect back to bitmap pixels with the inverse of fitImage's scale. Both rects are shared
 * state, so a resize throws away any frame the user has set.
 */
package m.client.library.addon.media.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted into the view with a crop frame over it. Dragging inside the frame moves
 * it, dragging a corner resizes it; the frame always stays on the image. The frame starts on the
 * whole image. getCropRect gives the frame in bitmap pixels.
 */
public class CropImageView extends View {

	/**
	 * dragMode holds one of these from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; each corner
	 * mode says which horizontal edge and which vertical edge a move shifts.
	 */
	private static final int DRAG_NONE = 0;
	private static final int DRAG_MOVE = 1;
	private static final int DRAG_LEFT_TOP = 2;
	private static final int DRAG_RIGHT_TOP = 3;
	private static final int DRAG_LEFT_BOTTOM = 4;
	private static final int DRAG_RIGHT_BOTTOM = 5;

	private Bitmap bitmap;
	private final RectF imageRect = new RectF();
	private final RectF cropRect = new RectF();
	private final Paint framePaint = new Paint();
	private final Paint shadePaint = new Paint();
	/**
	 * Touch tolerance around each corner, converted from dp to pixels.
	 */
	private final float handleSize;
	/**
	 * Smallest width and height that a corner drag leaves the frame.
	 */
	private final float minSize;

	private int dragMode = DRAG_NONE;
	/**
	 * Previous touch point; ACTION_MOVE turns it into a delta and then overwrites it, so each move
	 * applies only the distance since the last event.
	 */
	private float lastX;
	private float lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		handleSize = 24 * density;
		minSize = 32 * density;
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * density);
		shadePaint.setColor(0x99000000);
		shadePaint.setStyle(Paint.Style.FILL);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Before the first layout getWidth and getHeight are 0, so fitImage empties both rects and
		// onSizeChanged fits the image later.
		fitImage(getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage(w, h);
	}

	private void fitImage(int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			imageRect.setEmpty();
			cropRect.setEmpty();
			return;
		}
		// The smaller ratio makes the whole bitmap fit: a 400x200 bitmap in a 300x300 view gives
		// scale 0.75, so the image is 300x150, placed from top 75 to bottom 225.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		// Resets the frame to the whole image, discarding any earlier drag.
		cropRect.set(imageRect);
	}

	/**
	 * The frame in bitmap pixels; the whole bitmap while the view has no size yet.
	 */
	public Rect getCropRect() {
		if (bitmap == null) {
			return new Rect();
		}
		if (imageRect.isEmpty()) {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		// Inverse of fitImage's scale, and the width ratio is enough because scaling is uniform;
		// in the example above scale is 400/300, so a frame left edge at view x 75 maps to bitmap
		// x 100.
		float scale = bitmap.getWidth() / imageRect.width();
		int left = Math.round((cropRect.left - imageRect.left) * scale);
		int top = Math.round((cropRect.top - imageRect.top) * scale);
		int right = Math.round((cropRect.right - imageRect.left) * scale);
		int bottom = Math.round((cropRect.bottom - imageRect.top) * scale);
		// Rounding can put an edge one pixel past the bitmap, so the edges are clamped, and an
		// empty result falls back to the whole bitmap.
		Rect rect = new Rect(Math.max(0, left), Math.max(0, top),
				Math.min(bitmap.getWidth(), right), Math.min(bitmap.getHeight(), bottom));
		if (rect.width() <= 0 || rect.height() <= 0) {
			rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || imageRect.isEmpty()) {
			return;
		}
		canvas.drawBitmap(bitmap, null, imageRect, null);

		// Shade the image outside the frame.
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
		canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
		canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
		canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);

		canvas.drawRect(cropRect, framePaint);
		// Handles are drawn handleSize/2 wide, smaller than the area that near accepts as a hit.
		float half = handleSize / 4;
		canvas.drawRect(cropRect.left - half, cropRect.top - half, cropRect.left + half, cropRect.top + half, framePaint);
		canvas.drawRect(cropRect.right - half, cropRect.top - half, cropRect.right + half, cropRect.top + half, framePaint);
		canvas.drawRect(cropRect.left - half, cropRect.bottom - half, cropRect.left + half, cropRect.bottom + half, framePaint);
		canvas.drawRect(cropRect.right - half, cropRect.bottom - half, cropRect.right + half, cropRect.bottom + half, framePaint);
	}

	private boolean near(float x, float y, float px, float py) {
		// Square hit test: the point counts when it is within handleSize of the corner on both
		// axes.
		return Math.abs(x - px) <= handleSize && Math.abs(y - py) <= handleSize;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null || imageRect.isEmpty()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Corners are checked before the interior and in this order, so on a small frame a
				// touch near two corners takes the first match; a miss returns false and leaves
				// the gesture unclaimed.
				if (near(x, y, cropRect.left, cropRect.top)) {
					dragMode = DRAG_LEFT_TOP;
				} else if (near(x, y, cropRect.right, cropRect.top)) {
					dragMode = DRAG_RIGHT_TOP;
				} else if (near(x, y, cropRect.left, cropRect.bottom)) {
					dragMode = DRAG_LEFT_BOTTOM;
				} else if (near(x, y, cropRect.right, cropRect.bottom)) {
					dragMode = DRAG_RIGHT_BOTTOM;
				} else if (cropRect.contains(x, y)) {
					dragMode = DRAG_MOVE;
				} else {
					dragMode = DRAG_NONE;
				}
				lastX = x;
				lastY = y;
				return dragMode != DRAG_NONE;

			case MotionEvent.ACTION_MOVE:
				float dx = x - lastX;
				float dy = y - lastY;
				lastX = x;
				lastY = y;
				if (dragMode == DRAG_MOVE) {
					// Clamps the delta so the frame stops at the image edge and keeps its size;
					// with cropRect.left 10 px right of imageRect.left, a dx of -25 becomes -10.
					dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
					dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
					cropRect.offset(dx, dy);
				} else if (dragMode != DRAG_NONE) {
					if (dragMode == DRAG_LEFT_TOP || dragMode == DRAG_LEFT_BOTTOM) {
						// Each moved edge stays between the image edge and minSize from the
						// opposite edge.
						cropRect.left = Math.max(imageRect.left, Math.min(cropRect.right - minSize, cropRect.left + dx));
					} else {
						cropRect.right = Math.min(imageRect.right, Math.max(cropRect.left + minSize, cropRect.right + dx));
					}
					if (dragMode == DRAG_LEFT_TOP || dragMode == DRAG_RIGHT_TOP) {
						cropRect.top = Math.max(imageRect.top, Math.min(cropRect.bottom - minSize, cropRect.top + dy));
					} else {
						cropRect.bottom = Math.min(imageRect.bottom, Math.max(cropRect.top + minSize, cropRect.bottom + dy));
					}
				}
				invalidate();
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clearing the mode means later moves change nothing until a new ACTION_DOWN picks
				// a mode.
				dragMode = DRAG_NONE;
				return true;

			default:
				return true;
		}
	}
}
