package mobile.client.utils.communication;

import kr.go.galrovel.R;

/**
 * Style ids used by the download progress dialog.
 */
public class ResStyle {

	public static final int alert_progess_dialog = R.style.alert_progess_dialog;
}
