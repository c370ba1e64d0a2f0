/*
 * Shows a download progress dialog with the alert_dialog style and the custom_progress_bar layout.
 * Its view fields are filled only in onCreate, so callers must show the dialog before they touch
 * them, as TransparentActivity does after show().
 */
package kr.go.galrovel.implementation;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.go.galrovel.R;

public class DownloadProgressDialog extends Dialog implements View.OnClickListener {

    public TextView messageText;
    public TextView percentText;
    public ProgressBar progressBar;
    public TextView storagePosText;

    public DownloadProgressDialog(Context context) {
        super(context, R.style.alert_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_progress_bar);

        // These lookups fill the public fields. Until onCreate has run they are null, so a setText
        // on them would throw.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        percentText = (TextView) findViewById(R.id.progressRate);
        messageText = (TextView) findViewById(R.id.informTxt);
        storagePosText = (TextView) findViewById(R.id.storagePos);


    }

    @Override
    public void onClick(View v) {
    }

}
