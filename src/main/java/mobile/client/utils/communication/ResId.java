package mobile.client.utils.communication;

import kr.go.galrovel.R;

/**
 * View ids of the report-upload and attachment-viewer screens and their progress dialog.
 */
public class ResId {

	public static final int progress = R.id.progress;
	public static final int statusMsg = R.id.statusMsg;
	public static final int percentMsg = R.id.percentMsg;
	public static final int btnContainer = R.id.btnContainer;
	public static final int close = R.id.close;
	public static final int resend = R.id.resend;
	public static final int imageView = R.id.imageView;
	public static final int download = R.id.download;
	public static final int progressBar = R.id.progressBar;
	public static final int progressRate = R.id.progressRate;
	public static final int informTxt = R.id.informTxt;
	public static final int storagePos = R.id.storagePos;
}
