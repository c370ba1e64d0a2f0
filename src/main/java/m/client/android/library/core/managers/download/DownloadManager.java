/*
 * Wraps the platform download service. Request and Query subclass the platform types so callers
 * use this class's names, and enqueue, query and remove pass straight to the system service taken
 * from the app-wide context at construction. remove also turns a result of zero into an exception.
 */
package m.client.android.library.core.managers.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

import mobile.client.android.library.core.common.AppConfig;

/**
 * 앱 설치 파일 내려받기. 시스템 DownloadManager 에 맡긴다.
 */
public class DownloadManager {

	private final android.app.DownloadManager manager;

	public DownloadManager(ContentResolver resolver, String packageName) {
		manager = (android.app.DownloadManager) AppConfig.getInstance().getContext()
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public static class Request extends android.app.DownloadManager.Request {
		public Request(Uri uri) {
			super(uri);
		}
	}

	public static class Query extends android.app.DownloadManager.Query {
	}

	public long enqueue(Request request) {
		return manager.enqueue(request);
	}

	public Cursor query(Query query) {
		return manager.query(query);
	}

	/** 내려받기 기록과 파일을 지운다. 그 id 의 기록이 없으면 FileNotFoundException */
	public int remove(long id) throws FileNotFoundException {
		int removed = manager.remove(id);
		// The platform's remove returns how many downloads it removed, so zero means no record had
		// this id.
		if (removed == 0) {
			throw new FileNotFoundException("download " + id + " not found");
		}
		return removed;
	}
}
