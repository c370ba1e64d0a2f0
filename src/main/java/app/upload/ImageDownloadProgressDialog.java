/*
 * Progress dialog using the app's progress theme. onCreate inflates the custom layout and looks up
 * the two text views, so informText and storagePosText stay null until the dialog is first
 * created.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kr.go.galrovel.R;

public class ImageDownloadProgressDialog extends Dialog implements View.OnClickListener {
	public TextView storagePosText;
	public TextView informText;
	public ImageDownloadProgressDialog(Context context) {
		super(context, R.style.alert_progess_dialog);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_progress_dialog);
		informText = (TextView) findViewById(R.id.informTxt);
		storagePosText = (TextView) findViewById(R.id.storagePos);
	}
	@Override
	public void onClick(View view) {
	}
}
