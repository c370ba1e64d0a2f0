/*
 * Keeps media rows in a static list that every provider instance and the static add helper share,
 * so a test can insert files, read them back through a resolver, open them and delete them. insert
 * fills in the derived columns: the id, the kind taken from the Uri, the file path, the bucket and
 * the dates. query and delete both go through select, which filters rows by kind, by a trailing
 * numeric id and by the parsed selection terms. onCreate empties the list and resets the id
 * counter, so the provider has to be created before any row is added.
 */
package kr.go.galrovel;

import static android.provider.MediaStore.MediaColumns.*;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have: rows of ContentValues
 * of the kind their Uri names (images, video, audio, downloads), whose files lie under the shared storage folder
 * named by RELATIVE_PATH (or _data); a scan (call, or {@link #add}) adds a file that is there. Selections
 * "col = 'value'", "col = ?" and "col like ?" (a trailing % matches a start) joined by AND, and "col DESC|ASC" orders;
 * a delete removes the files too.
 */
public class MediaStoreStandIn extends ContentProvider {
	/**
	 * Static and public, so the rows outlive any one provider and a test can inspect them
	 * directly; only onCreate and delete shrink the list.
	 */
	public static final List<ContentValues> rows = new ArrayList<ContentValues>();
	/**
	 * Captures the column, the operator and either a ? placeholder or a quoted literal;
	 * CASE_INSENSITIVE lets "LIKE" match as well as "like".
	 */
	private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|like)\\s*(\\?|'.*')\\s*", Pattern.CASE_INSENSITIVE);
	/**
	 * Next _ID to hand out; insert post-increments it, so ids run 1, 2, 3 and so on after each
	 * onCreate.
	 */
	private static long nextId;

	@Override
	public boolean onCreate() {
		// Clearing here gives a freshly created provider an empty table, even though the list is
		// static and survives earlier tests.
		rows.clear();
		nextId = 1;
		return true;
	}

	/** Adds a file as the media scanner would and returns its content Uri. */
	public static Uri add(File file) {
		// The name is lowercased before its extension is checked, so "Clip.MP4" is filed as video;
		// any name ending in neither .mp4 nor .m4a goes to images.
		String name = file.getName().toLowerCase();
		String kind = name.endsWith(".mp4") ? "video" : name.endsWith(".m4a") ? "audio" : "images";
		ContentValues values = new ContentValues();
		values.put(DATA, file.getAbsolutePath());
		values.put(SIZE, file.length());
		// Fixed orientation and duration values give queries that project these columns a value
		// for every kind.
		values.put(ORIENTATION, 0);
		values.put(DURATION, 1500);
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://media/external/" + kind + "/media"), values);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Works on a copy, so the caller's values never gain the derived columns.
		ContentValues row = new ContentValues(values);
		long id = nextId++;
		row.put(_ID, id);
		row.put("kind", uri.getPathSegments().get(1));
		// Without _data, the path is the public folder named by RELATIVE_PATH, or Pictures when
		// there is none, joined with DISPLAY_NAME. For example, "DCIM/Camera" and "a.jpg" become
		// <storage>/DCIM/Camera/a.jpg.
		if (!row.containsKey(DATA)) {
			String folder = row.containsKey(RELATIVE_PATH) ? row.getAsString(RELATIVE_PATH) : Environment.DIRECTORY_PICTURES;
			row.put(DATA, new File(Environment.getExternalStoragePublicDirectory(folder), row.getAsString(DISPLAY_NAME)).getPath());
		}
		File file = new File(row.getAsString(DATA));
		// The display name, bucket name and bucket id are always rebuilt from the path and
		// overwrite any values passed in. Files in the same folder share a bucket id because it is
		// the hash of the parent path.
		row.put(DISPLAY_NAME, file.getName());
		row.put(BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		row.put(BUCKET_ID, file.getParent().hashCode());
		// Adding the id keeps DATE_TAKEN strictly increasing across inserts made in the same
		// millisecond, so an order by date_taken follows insertion.
		row.put(DATE_TAKEN, System.currentTimeMillis() + id);
		// Stored in seconds: the file's modification time when the file exists, otherwise the
		// current time.
		row.put(DATE_MODIFIED, (file.exists() ? file.lastModified() : System.currentTimeMillis()) / 1000);
		rows.add(row);
		return ContentUris.withAppendedId(uri, id);
	}

	private static List<ContentValues> select(Uri uri, String selection, String[] args) {
		List<String> path = uri.getPathSegments();
		List<ContentValues> found = new ArrayList<ContentValues>();
		for (ContentValues row : rows) {
			// The kind test applies only when the Uri has a second segment, and the id test only
			// when the last segment is all digits. So .../images/media/5 matches just the images
			// row with id 5.
			boolean match = (path.size() < 2 || path.get(1).equals(row.get("kind")))
					&& (!uri.getLastPathSegment().matches("\\d+") || row.getAsLong(_ID) == ContentUris.parseId(uri));
			// Shared across all the terms, so each ? takes the next entry of args in order.
			int arg = 0;
			// A null selection yields no terms, which leaves only the Uri filter.
			for (String term : selection == null ? new String[0] : selection.split("(?i) AND ")) {
				Matcher m = TERM.matcher(term);
				// A term that does not fit TERM leaves match unchanged.
				if (m.matches()) {
					// A literal loses its quotes: 'a.jpg' becomes a.jpg.
					String value = m.group(3).equals("?") ? args[arg++] : m.group(3).substring(1, m.group(3).length() - 1);
					// The stored value is compared as text: a long 5 becomes "5", and an absent
					// column becomes "null".
					String column = String.valueOf(row.get(m.group(1)));
					// "=" or a value without a trailing % compares the whole text; "like" with
					// "DCIM/%" compares the prefix "DCIM/".
					match &= m.group(2).equals("=") || !value.endsWith("%") ? value.equals(column)
							: column.startsWith(value.substring(0, value.length() - 1));
				}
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
			// Sorts on the column named by the first word, read as a Long, so only numeric columns
			// order meaningfully; "date_taken DESC" puts the newest first.
			Comparator<ContentValues> comparator = Comparator.comparing(row -> row.getAsLong(by[0]));
			found.sort(by.length > 1 && by[1].equalsIgnoreCase("DESC") ? comparator.reversed() : comparator);
		}
		// The cursor's columns are the projection, in its order; a column the row lacks comes back
		// as null.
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
			// The files behind the matched rows are deleted first, then the rows; the count of
			// matched rows is returned.
			new File(row.getAsString(DATA)).delete();
		}
		rows.removeAll(found);
		return found.size();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only a Uri that ends in an id names a single file.
		if (!uri.getLastPathSegment().matches("\\d+")) {
			throw new FileNotFoundException(uri + " names no row");
		}
		// Takes the first row that matches the kind and id; creating the parent folders lets a row
		// inserted before its file exists be opened for writing.
		File file = new File(select(uri, null, null).get(0).getAsString(DATA));
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/** The media scanner's scan of the file named by arg. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// The method name is ignored; arg is the file's path, and the new row's Uri comes back
		// under EXTRA_STREAM.
		out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		return out;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Changes no row and reports zero rows changed.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
