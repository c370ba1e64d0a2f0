/*
 * Thumbnail view that is measured as a square and shows its checked state by dimming to half
 * opacity.
 */
package m.client.android.library.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 가로와 같은 높이로 그려지는 선택 가능한 썸네일 이미지 뷰
 */
public class SquareImageView extends ImageView {

	private boolean checked = false;

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec for both sides makes the height follow the width, e.g. an exact
		// 120px width measures 120x120.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setAlpha(checked ? 0.5f : 1.0f);
	}
}
