package mobile.client.utils.communication;

import kr.go.galrovel.R;

/**
 * Layout ids of the report-upload and attachment-viewer screens and their progress dialog.
 */
public class ResLayout {

	public static final int activity_for_submit_report = R.layout.activity_for_submit_report;
	public static final int activity_for_image_view = R.layout.activity_for_image_view;
	public static final int custom_progress_dialog = R.layout.custom_progress_dialog;
}
