package kr.go.galrovel.report;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have: rows of
 * ContentValues whose files lie under the shared storage folder named by RELATIVE_PATH (or _data).
 * Selections of the form "col = 'value'" or "col=?" joined by AND, and "col DESC|ASC" orders.
 */
public class MediaStoreStandIn extends ContentProvider {
	final List<ContentValues> rows = new ArrayList<ContentValues>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		long id = nextId++;
		row.put(MediaStore.MediaColumns._ID, id);
		if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
			String folder = row.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
					? row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_PICTURES;
			row.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(folder),
					row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
		}
		File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		row.put(MediaStore.MediaColumns.BUCKET_ID, file.getParent().hashCode());
		row.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis() + id);
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		rows.add(row);
		return ContentUris.withAppendedId(uri, id);
	}

	private List<ContentValues> select(Uri uri, String selection, String[] args) {
		List<ContentValues> found = new ArrayList<ContentValues>();
		String[] terms = selection == null ? new String[0] : selection.split("(?i) AND ");
		for (ContentValues row : rows) {
			boolean match = !uri.getLastPathSegment().matches("\\d+")
					|| row.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri);
			int arg = 0;
			for (String term : terms) {
				String[] pair = term.split("=", 2);
				String value = pair[1].trim();
				value = value.equals("?") ? args[arg++] : value.substring(1, value.length() - 1);
				match &= value.equals(row.getAsString(pair[0].trim()));
			}
			if (match) {
				found.add(row);
			}
		}
		return found;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<ContentValues> found = select(uri, selection, args);
		if (order != null) {
			final String[] by = order.split(" ");
			Comparator<ContentValues> comparator = Comparator.comparing(row -> row.getAsLong(by[0]));
			found.sort(by.length > 1 && by[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : found) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		List<ContentValues> found = select(uri, selection, args);
		for (ContentValues row : found) {
			new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
		}
		rows.removeAll(found);
		return found.size();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!uri.getLastPathSegment().matches("\\d+")) {
			throw new FileNotFoundException(uri + " names no row");
		}
		File file = new File(select(uri, null, null).get(0).getAsString(MediaStore.MediaColumns.DATA));
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
