package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile.client.utils.communication.ResId;
import mobile.client.utils.communication.ResLayout;
import mobile.client.utils.communication.ResStyle;

/**
 * Dialog with the custom progress layout. informText and storagePosText stay null until onCreate
 * runs, so callers must show the dialog before touching them.
 */
public class ProgressDialog2 extends Dialog implements View.OnClickListener {
	public TextView storagePosText;
	public TextView informText;
	public ProgressDialog2(Context context) {
		super(context, ResStyle.alert_progess_dialog);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResLayout.custom_progress_dialog);
		ProgressBar progressBar = (ProgressBar) findViewById(ResId.progressBar);
		TextView progressRate = (TextView) findViewById(ResId.progressRate);
		informText = (TextView) findViewById(ResId.informTxt);
		storagePosText = (TextView) findViewById(ResId.storagePos);
	}
	@Override
	public void onClick(View view) {
	}
}
