/*
 * Lets other components read local files through the content provider interface; opening a file is
 * the only supported operation, every other one throws UnsupportedOperationException, and onCreate
 * does no setup.
 */
package client.android.library.core.managers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import m.client.android.library.core.utils.Logger;

public class LocalFileContentProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as ready; it holds no state to set up.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// mode is only logged, never applied; e.g. a uri whose path is /data/a.html opens exactly
		// that file.
		Logger.debug("", "--> ParcelFileDescriptor uri path[" + uri.getPath() + "], mode[" + mode + "]");

		ParcelFileDescriptor parcel = null;

		// The URI path is used directly as the local file path, opened read-only
		File file = new File(uri.getPath());
		try {
			parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			// A missing file is logged as a warning and the same FileNotFoundException is rethrown
			// to the caller.
			Logger.warn("", "Error finding: " + file.getPath() + "\n" + e.toString());
			throw e;
		}

		return parcel;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
