/*
 * Runs one FTP job on a background thread, chosen by mode: 0 uploads the files listed in the task
 * JSON, 1 downloads server files into a folder under external storage, and 2 reads a remote
 * directory listing. The constructor parses the connection JSON, shows a progress dialog or a
 * toast through a Handler, connects in passive mode, runs the job and disconnects in a finally
 * block. The outcome goes to a TransferCallback or to a toast. A shared flag lets either the
 * worker or the dialog's cancel listener report, but only once.
 */
package mobile.client.library.addon.netext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import mobile.client.android.library.core.common.AppConfig;
import m.client.android.library.core.utils.ResourceUtils;
import m.client.android.library.core.utils.Logger;

import lib.net.ftp.client.core.transfer.session.FtpClient;
import lib.net.ftp.client.core.transfer.session.FtpOptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class FtpTransferTask {
	private TransferCallback control = null;
	/**
	 * Created by the constructor's thread, so UI work posted here runs on that thread's looper;
	 * the constructor must be called on a thread that has one, such as the main thread.
	 */
	Handler handler = new Handler();
	ProgressDialog progressDialog = null;
	/**
	 * Shared with the cancel listener, which sets it to null; the transfer loops test for null to
	 * stop early.
	 */
	FtpClient ftp = null;
	/**
	 * Filled by listFiles in mode 2; its JSON text is the success message.
	 */
	private JSONArray dirListing = new JSONArray();
	private String connectionJson;
	private String taskJson;
	private final boolean showProgress;
	final Activity activity;
	private int mode;
	/**
	 * Set by whichever of the worker thread or the cancel listener reports first; the other then
	 * stays silent.
	 */
	private final AtomicBoolean reported = new AtomicBoolean(false);

	public FtpTransferTask(String _connectionJson, String _taskJson,
			boolean _showProgress, TransferCallback _control,
			Activity _activity, int _mode) {
		connectionJson = _connectionJson;
		taskJson = _taskJson;
		control = _control;
		showProgress = _showProgress;
		activity = _activity;
		mode = _mode;

		new Thread() {
			@Override
			public void run() {
				boolean isSuccess = false;
				// The error code of the mode, also when the connection or login fails.
				String errorCode = mode == 1 ? "FTP_FILE_DOWNLOAD_ERROR" : mode == 2 ? "FTP_FILE_DIRINFO_ERROR" : "FTP_FILE_UPLOAD_ERROR";
				try {
					JSONObject connectionParam = new JSONObject(connectionJson);
					String host = connectionParam.getString("host");
					String username = connectionParam.getString("username");
					String password = connectionParam.getString("password");
					// A missing key or a non-numeric port throws, is caught below, and ends as a
					// failure with this mode's error code.
					int port = Integer.parseInt(connectionParam.getString(
							"port").trim());
					handler.post(new Runnable() {
						public void run() {
							if (showProgress)
								showProgress();
							else {
								if (mode == 2) {
									Toast.makeText(AppConfig.getInstance()
											.getContext(),
											ResourceUtils.getString(activity, "mp_addon_net_ext_ftp_read_list"), 1)
											.show();
								} else {
									if (mode == 1) {
										Toast.makeText(AppConfig.getInstance()
												.getContext(),
												ResourceUtils.getString(activity, "mp_addon_net_ext_start_file_download"), 1)
												.show();
									} else {
										Toast.makeText(AppConfig.getInstance()
												.getContext(),
												ResourceUtils.getString(activity, "mp_addon_net_ext_start_file_upload"), 1)
												.show();
									}
								}
							}
						}
					});
					ftp = new FtpClient();
					FtpOptions config = new FtpOptions();
					config.passiveMode = true;

					// If connect returns false, no branch runs, isSuccess stays false and the
					// error code is reported.
					if (ftp.connect(host, username, password, port, config)) {
						if (mode == 0) {
							JSONObject taskParam = new JSONObject(taskJson);
							JSONArray files = taskParam.getJSONArray("files");
							// isSuccess holds only the last upload's result, and the loop stops at
							// the first failure; an empty files array leaves it false, so the job
							// is reported as failed.
							for (int i = 0; i < files.length(); i++) {
								JSONObject file = files.getJSONObject(i);
								String local_file = file
										.getString("localpath");
								String remote_dir = file
										.getString("targetdir");
								String remote_name = file
										.getString("targetname");
								if (ftp != null) {
									if (ftp.isConnected()) {
										isSuccess = ftp.uploadFile(
												local_file, remote_name,
												remote_dir);
										if (!isSuccess) {
											break;
										}
									}
								} else {
									// the transfer was cancelled
									break;
								}
							}
						} else {
							if (mode == 1) {
								errorCode = "FTP_FILE_DOWNLOAD_ERROR";
								JSONObject taskParam = new JSONObject(taskJson);
								String local_dir = taskParam
										.getString("localpath");
								String filePath = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath();
								String testFolder = "Android/data/test/"
										+ local_dir;
								File baseDir = new File(filePath,
										"Android/data/test");
								File targetDir = new File(filePath,
										testFolder);
								// Canonical paths resolve "..", so a localpath such as "../x" that
								// leaves Android/data/test is rejected before any directory is
								// made.
								if (!isWithin(baseDir, targetDir)) {
									throw new IOException(
											"Invalid local path: " + local_dir);
								}
								// For localpath "docs/a" the segments are Android, data, test,
								// docs, a, each appended to the storage root and created in turn,
								// so plain mkdir works because every parent already exists.
								String seg[] = testFolder.split("/");
								// create the local target directory tree
								for (int i = 0; i < seg.length; i++) {
									filePath += File.separator + seg[i];
									File createDir = new File(filePath);

									if (!createDir.exists()) {
										createDir.mkdir();
									}
								}
								filePath += File.separator;
								JSONArray files = taskParam
										.getJSONArray("serverfiles");
								for (int j = 0; j < files.length(); j++) {
									String filename = files.getString(j);
									// The name after the last slash, so "pub/x/report.txt" is
									// saved as "report.txt"; with no slash lastIndexOf gives -1
									// and the whole name is kept.
									int start = filename.lastIndexOf("/") + 1;
									String pureFilename = filename
											.substring(start);
									// Rejects names that canonicalize outside the target folder,
									// such as "..", before any file is written.
									if (!isWithin(targetDir, new File(
											filePath + pureFilename))) {
										throw new IOException(
												"Invalid file name: " + filename);
									}
									if (ftp != null) {

										if (ftp.isConnected()) {
											isSuccess = ftp.downloadFile(
													filename, filePath
															+ pureFilename);
											if (!isSuccess) {
												// retry once after reconnecting
												ftp.reconnect();
												isSuccess = ftp.downloadFile(
														filename, filePath
																+ pureFilename);
												if (!isSuccess) {
													break;
												}
											}
										}
									} else {
										// the transfer was cancelled
										break;
									}
								}
							} else {
								if (mode == 2) {
									errorCode = "FTP_FILE_DIRINFO_ERROR";
									JSONObject taskParam = new JSONObject(
											taskJson);
									String remote_dir = taskParam
											.getString("serverpath");
									if (ftp.isConnected()) {
										isSuccess = ftp.listFiles(remote_dir, dirListing);
										// An empty listing triggers one reconnect and a second
										// listing, whose return value decides success.
										if(dirListing.length() == 0){
											ftp.reconnect();
											isSuccess = ftp.listFiles(remote_dir, dirListing);
										}
									}
								} else {
									Toast.makeText(AppConfig.getInstance()
											.getContext(),
											ResourceUtils.getString(activity, "mp_addon_net_ext_transfer_type_incorrect"),
											1).show();
								}
							}
						}
					}
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					// Nulling the field also means a later cancel finds no client to disconnect.
					if (ftp != null) {
						ftp.disconnect();
						ftp = null;
					}
				}
				// The dialog is dismissed on the handler's thread rather than on this worker
				// thread.
				if (showProgress)
					handler.post(new Runnable() {
						public void run() {
							dismissProgress();
						}
					});
				if (control != null && reported.compareAndSet(false, true)) {
					if (showProgress) {
						// With a progress dialog the callback runs directly on this worker thread.
						if (isSuccess) {
							if (mode == 2) {
								control.onSuccess(dirListing.toString());
							} else {
								control.onSuccess("SUCCESS");
							}
						} else {
							control.onError(errorCode);
						}
					} else {
						// Without a dialog the result is posted to the handler; only a mode 2
						// success reaches the callback, and every other outcome is shown as a long
						// toast (duration 1).
						final boolean result = isSuccess;
						handler.post(new Runnable() {
							public void run() {
								if (result) {
									if(mode == 2){
										control.onSuccess(dirListing.toString());
									}
									else if (mode == 1) {
										Toast.makeText(
												AppConfig.getInstance()
														.getContext(),
												ResourceUtils.getString(activity, "mp_addon_net_ext_success_file_download"), 1).show();
									} else {
										Toast.makeText(
												AppConfig.getInstance()
														.getContext(),
												ResourceUtils.getString(activity, "mp_addon_net_ext_success_file_upload"), 1).show();
									}
								} else {
									if (mode == 2) {
										Toast.makeText(
												AppConfig.getInstance()
														.getContext(),
												ResourceUtils.getString(activity, "mp_fail_ftp_read_list"), 1)
												.show();
									}
									else if (mode == 1) {
										Toast.makeText(
												AppConfig.getInstance()
														.getContext(),
												ResourceUtils.getString(activity, "mp_addon_net_ext_fail_file_download"), 1).show();
									} else {
										Toast.makeText(
												AppConfig.getInstance()
														.getContext(),
												ResourceUtils.getString(activity, "mp_addon_net_ext_fail_file_upload"), 1)
												.show();
									}
								}
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Equal paths pass; appending the separator keeps a sibling such as ".../test2" from matching
	 * base ".../test".
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Called from the cancel listener; nulling ftp makes the worker's loops break at their next
	 * null check.
	 */
	private void releaseFtp() {
		if (ftp != null) {
			ftp.disconnect();
			ftp = null;
		}
		if (showProgress)
			dismissProgress();
	}

	private void showProgress() {
		// The dialog is indeterminate and cancelable, so a back press or an outside tap fires the
		// listener below.
		progressDialog = ProgressDialog.show(activity, null, ResourceUtils.getString(activity, "mp_file_sending"),
				true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						releaseFtp();
						// Reports only if the worker has not already reported; the flag is set
						// even for a mode with no matching error code.
						if (!reported.compareAndSet(false, true))
							return;
						if (mode == 0) {
							control.onError("FTP_FILE_UPLOAD_ERROR");
						} else if (mode == 1) {
							control.onError("FTP_FILE_DOWNLOAD_ERROR");
						} else if (mode == 2) {
							control.onError("FTP_FILE_DIRINFO_ERROR");
						}
					}
				});
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			try {
				// If dismiss throws, the error is logged and the field keeps the dialog.
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * onSuccess receives "SUCCESS" or, in mode 2, the listing as JSON array text; onError receives
	 * the mode's error code string.
	 */
	public abstract static class TransferCallback {
		public abstract void onSuccess(String message);

		public abstract void onError(String message);
	}
}
