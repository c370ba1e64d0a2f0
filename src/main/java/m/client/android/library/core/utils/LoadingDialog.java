/*
 * A dialog showing only a spinning ProgressBar that the back key cannot close, so callers must
 * dismiss it themselves.
 */
package m.client.android.library.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 네트워크 요청 중에 보이는 로딩 표시
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
