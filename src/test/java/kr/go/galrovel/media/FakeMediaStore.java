package kr.go.galrovel.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The device's media store (authority "media"): a scan adds the file, queries read it back by id, by
 * "_data like ?" and by "bucket_display_name = ?", and deletes remove it.
 */
public class FakeMediaStore extends ContentProvider {

	static final List<Map<String, Object>> rows = new ArrayList<>();

	/** Adds a file as the media scanner would and returns its content Uri. */
	public static Uri add(File file) {
		String name = file.getName().toLowerCase();
		String kind = name.endsWith(".mp4") ? "video" : name.endsWith(".m4a") ? "audio" : "images";
		Map<String, Object> row = new HashMap<>();
		row.put("_id", (long) rows.size() + 1);
		row.put("kind", kind);
		row.put("_data", file.getAbsolutePath());
		row.put("_display_name", file.getName());
		row.put("bucket_display_name", file.getParentFile().getName());
		row.put("date_modified", file.lastModified() / 1000);
		row.put("_size", file.length());
		row.put("orientation", 0);
		row.put("duration", 1500);
		rows.add(row);
		return Uri.parse("content://media/external/" + kind + "/media/" + row.get("_id"));
	}

	private static boolean matches(Map<String, Object> row, Uri uri, String selection, String[] args) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() > 1 && !segments.get(1).equals(row.get("kind"))) {
			return false;
		}
		String last = uri.getLastPathSegment();
		if (last.matches("\\d+") && !row.get("_id").equals(Long.parseLong(last))) {
			return false;
		}
		String data = (String) row.get("_data");
		if (selection != null && selection.contains("_data like")) {
			return args[0].endsWith("%") ? data.startsWith(args[0].substring(0, args[0].length() - 1)) : data.equals(args[0]);
		}
		return selection == null || !selection.contains("bucket_display_name =") || args[0].equals(row.get("bucket_display_name"));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		List<Map<String, Object>> sorted = new ArrayList<>(rows);
		if (sortOrder != null && sortOrder.startsWith("date_modified DESC")) {
			sorted.sort((a, b) -> Long.compare((Long) b.get("date_modified"), (Long) a.get("date_modified")));
		}
		for (Map<String, Object> row : sorted) {
			if (matches(row, uri, selection, args)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count = 0;
		for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext();) {
			if (matches(it.next(), uri, selection, args)) {
				it.remove();
				count++;
			}
		}
		return count;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		rows.clear();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
