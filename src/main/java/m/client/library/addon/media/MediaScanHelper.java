/*
 * Requests a media scan of a path through one MediaScannerConnection created on first use,
 * connecting first when needed and disconnecting after each completed scan.
 */
package m.client.library.addon.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/** Requests a media scan of a file path */
public class MediaScanHelper {

	private MediaScannerConnection connection;
	private MediaScannerConnection.MediaScannerConnectionClient connectionClient;
	private String pendingPath;
	private Context context;

	private MediaScanHelper(Context context) {
		this.context = context;
	}

	public static MediaScanHelper create(Context context) {
		return new MediaScanHelper(context);
	}

	/**
	 * When the connection is not open, the path is stored and onMediaScannerConnected scans
	 * pendingPath, which holds the most recent path passed in.
	 */
	public void scanPath(String path) {
		if (connection == null) {
			connectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() {
					connection.scanFile(pendingPath, null);
				}

				@Override
				@SuppressWarnings("unused")
				public void onScanCompleted(String path, Uri uri) {
					String log0 = "onScanCompleted path:: " + path;
					String log1 = "onScanCompleted uri:: " + uri;
					connection.disconnect();

				}
			};
			connection = new MediaScannerConnection(context, connectionClient);
		}
		pendingPath = path;
		if (connection.isConnected()) {
			connection.scanFile(path, null);
		} else {
			connection.connect();
		}
	}
}
