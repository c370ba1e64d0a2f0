/*
 * Shows the .enc files found under a folder given by the caller as a thumbnail grid, lets the user
 * pick some, and either returns them to the caller as JSON or deletes them. onCreate reads the
 * launch extras, shows a progress dialog and posts SetupRunnable. SetupRunnable scans the folder
 * through getFolders, binds the grid through an ArrayAdapter over the shared items list and then
 * dismisses the dialog. Selection lives in three pieces that must stay in step: items,
 * checkedStates indexed by grid position, and selectedItems holding the very same String[]
 * objects. ThumbnailTask decodes thumbnails off the main thread into an LruCache, and the
 * selection ends in either sendResult or DeleteTask.
 */
package kr.go.galrovel.custom.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kr.go.galrovel.R;
import kr.go.galrovel.crypto.EncFileUtil;

import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.ContentUtil;
import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.ImageHelper;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.view.AbstractActivity;

import app.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class EncImageList2Activity extends AbstractActivity implements View.OnClickListener {

	/**
	 * Folder to scan, taken from the "path" extra; when it is null or empty, getFolders returns no
	 * folders and the grid is empty.
	 */
	public String folderPath;
	public GridView gridView;
	public AlertDialog confirmDialog;
	public AlertDialog progressDialog;
	/**
	 * Created in SetupRunnable before the adapter exists, so every ThumbnailTask started from
	 * getView finds it set.
	 */
	ImageHelper      imageHelper                    = null;
	ArrayAdapter<String[]> adapter = null;
	/**
	 * Holds the same array objects as items, so remove() works by array identity and DeleteTask
	 * can strip them from items afterwards.
	 */
	ArrayList<String[]> selectedItems = new ArrayList<>();
	/**
	 * Each entry is {absolute path, file name, rotation "0", scan index, duration ""}, as built in
	 * getFolders.
	 */
	ArrayList<String[]> items = null;
	/**
	 * One flag per grid position; it is reallocated whenever items changes size, and getView
	 * restores each cell's check mark from it.
	 */
	boolean[] checkedStates = null;
	private LruCache<String, Bitmap> imageCache;
	/**
	 * These ids are resolved by resource name in loadResourceIds instead of through R.
	 */
	private int layoutId = 0;
	int gridItemLayoutId = 0;
	int gridId = 0;
	int imageViewId = 0;
	int checkId = 0;
	int okBtnId = 0;
	int cancelBtnId = 0;
	public boolean imageMode = true;
	public boolean singleMode = true;
	public boolean detailMode = false;
	public boolean zoomMode = false;
	public int columns = 3;
	/**
	 * Parsed from the "maxCount" extra; 0, the value left by a missing or non-numeric extra, means
	 * no limit because the check requires maxCount > 0.
	 */
	int maxCount = 0;
	/**
	 * Either "Y" or "N" after onCreate; "Y" makes the OK button ask for confirmation and delete
	 * instead of returning.
	 */
	String deleteMode = "N";

	/**
	 * Doubles the sample size while both halved dimensions still exceed the request. Example: for
	 * 1600x1200 with 200x200, the halves are 800 and 600; they pass at 1 and 2 but 600/4 = 150
	 * fails, so the loop ends at 4 and 6 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {


		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		// The extra 2 means the result is never below 3; an image already within 200x200 skips the
		// loop and gets 3.
		inSampleSize = inSampleSize + 2;

		return inSampleSize;
	}

	/**
	 * Folders are matched by equal path. The first folder whose path equals the
	 * given path is reused; otherwise a new empty folder is appended and returned.
	 */
	private Folder getFolder(ArrayList<Folder> folders, String path) {
		Folder folder;
		for (int i = 0; i < folders.size(); i++) {
			folder = folders.get(i);
			if (folder.path.equals(path)) {
				return folder;
			}
		}

		folder = new Folder();
		folder.path = path;
		String name = path.substring(path.lastIndexOf("/") + 1);

		folders.add(folder);
		return folder;
	}

	/**
	 * Builds folders in the order they first appear in the newest-first file list, so the folder
	 * of the newest matching file comes first even when none of its files end in .enc.
	 */
	final ArrayList<Folder> getFolders() {
		int index = 0;
		ArrayList<Folder> folders = new ArrayList<>();

		if (!TextUtils.isEmpty(folderPath)) {

			List<File> fileList = ContentUtil.getFileList(new File(folderPath));
			File[] files = fileList.toArray(new File[0]);

			// newest first
			Arrays.sort(files, new Comparator<Object>() {
				@Override
				public int compare(Object obj1, Object obj2) {
					File file1 = (File) obj1, file2 = (File) obj2;
					if (file1.lastModified() > file2.lastModified()) return -1;
					else if (file1.lastModified() < file2.lastModified()) return 1;
					else return 0;
				}
			});


			// Refills the same list in sorted order, which requires the list from ContentUtil to
			// be modifiable.
			fileList.clear();
			fileList.addAll(Arrays.asList(files));

			for(File file : fileList){
			}

			for (File file : fileList) {
				// Only existing regular files whose absolute path contains "photo" anywhere are
				// considered.
				if (file.exists() && file.isFile() && file.getAbsolutePath().contains("photo")) {
					// The parent path is everything before the last "/", and getFolder groups
					// files by it.
					Folder folder = getFolder(folders, file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/")));
					if (file.getAbsolutePath().endsWith(".enc")) {
						folder.images.add(new String[]{file.getAbsolutePath(), file.getName(), 0 +"", index +"",""});
					}
					// The index counts every matched file, .enc or not. Example: newest-first
					// a.jpg then b.enc gives b.enc the index "1".
					index++;
				}
			}
		}

		return folders;
	}

	/**
	 * getIdentifier returns 0 for an unknown name; this must run before setContentView(layoutId)
	 * in onCreate.
	 */
	private void loadResourceIds(Context context) {
		Resources resources = context.getResources();

		layoutId = resources.getIdentifier("custom_activity_imagelist2", "layout", context.getPackageName());
		gridItemLayoutId = resources.getIdentifier("custom_gridview_item2", "layout", context.getPackageName());
		gridId = resources.getIdentifier("grid", "id", context.getPackageName());
		imageViewId = resources.getIdentifier("image", "id", context.getPackageName());
		checkId = resources.getIdentifier("check", "id", context.getPackageName());
		okBtnId = resources.getIdentifier("okBtn", "id", context.getPackageName());
		cancelBtnId = resources.getIdentifier("cancelBtn", "id", context.getPackageName());
	}

	final void handleConfiguration(Configuration config) {
		switch (config.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				break;
		}
	}

	/**
	 * Turns each selected entry into a JSON object, returns the array as the "images" extra with
	 * RESULT_OK and closes the screen.
	 */
	final void sendResult() {

		JSONArray array = new JSONArray();
		try {
			for (String[] imageInfo : selectedItems) {
				JSONObject object = new JSONObject();
				String path = imageInfo[0];
				String name = imageInfo[1];
				String rotation = imageInfo[2];
				String duration = imageInfo[4];
				int orientation = 0;
				long playsec = 0;

				// Rotation is parsed first, so when duration is the "" written by getFolders and
				// fails, orientation keeps its value and playsec stays 0.
				try {
					orientation = Integer.valueOf(rotation);
					playsec = Long.valueOf(duration);
				} catch (NumberFormatException ex) {

				}

				File file = new File(path);
				Date lastModDate = new Date(file.lastModified());

				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				SimpleDateFormat df2 = new SimpleDateFormat("HHmmssSSS");

				String webpath = PathUtils.getWebPath(path);
				String alias = PathUtils.getAlias(path);

				// The .enc suffix is removed from every reported name, and the "path" key gets the
				// web path rather than the file path.
				object.put("source", EncFileUtil.stripEncExtension(path));
				object.put("webpath", EncFileUtil.stripEncExtension(webpath));
				object.put("path", EncFileUtil.stripEncExtension(webpath));
				object.put("alias", EncFileUtil.stripEncExtension(alias));
				object.put("name", EncFileUtil.stripEncExtension(name));
				// The size is that of the file on disk, still encrypted.
				object.put("size", file.length()+"");
				if(imageMode){
					object.put("created", df.format(lastModDate));
					object.put("updated", df.format(lastModDate));
					object.put("orientation", orientation);
				} else {
					object.put("endDate", df.format(lastModDate));
					object.put("startDate", df.format(lastModDate));
					// subtract 9 hours so the local-time formatter prints the elapsed time
					object.put("duration", df2.format(playsec-32400000L));
				}
				array.put(object);
			}

		} catch (JSONException e) {

			Logger.error(e);
		}

		// The result is still sent after a JSONException, holding the objects added before it.
		Intent intent = new Intent();
		intent.putExtra("images", array.toString());

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * The request and parameter callbacks of AbstractActivity are left empty; nothing on this
	 * screen sends or handles requests.
	 */
	@Override
	public void onDataReceived(int type, String event, String message, String response, RequestOptions requestOptions) {

	}

	@Override
	public void onNetworkError(String tag, String message, String eventParam, String extra, RequestOptions requestOptions) {

	}

	@Override
	public void sendRequest(String tag, String msg, PacketBuffer buffer, RequestOptions requestOptions) {

	}

	@Override
	public void onTerminate() {
	}

	@Override
	public void onParameters(ParameterMap params) {

	}


	/**
	 * Groups scanned entries by parent directory; path is the key that getFolder compares.
	 */
	public class Folder {
		String path;
		ArrayList<String[]> images;

		public Folder() {
			super();
			new String();
			path = new String();
			images = new ArrayList<>();
		}
	}

	/**
	 * Caches the views of one grid cell and is stored as that cell's tag for reuse.
	 */
	class ViewHolder {

		ImageView imageView = null;
		CheckBox checkBox;
	}

	/**
	 * Only the first bitmap for a key is stored; later ones for the same key are dropped.
	 */
	public void cacheBitmap(String key, Bitmap bitmap) {
		if (getCachedBitmap(key) == null) {
			imageCache.put(key, bitmap);
		}
	}

	public Bitmap getCachedBitmap(String key) {
		return imageCache.get(key);
	}

	/**
	 * Scans the whole array each time; the checkbox listener uses it to enforce maxCount.
	 */
	protected int getCheckedCount() {
		int count = 0;

		for (int i = 0; i < checkedStates.length; i++) {
			if (checkedStates[i]) {
				count++;
			}
		}

		return count;
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Decodes one thumbnail in the background and sets it on the cell's ImageView if that view is
	 * still reachable.
	 */
	class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Weak, so a pending task does not keep a discarded cell alive.
		 */
		private final WeakReference<ImageView> imageRef;

		public ThumbnailTask(ImageView imagesView) {
			imageRef = new WeakReference<ImageView>(imagesView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {

            if(imageMode){
                // Image entries must end in "enc"; any other path gets no thumbnail.
                if (!params[0].endsWith("enc")) { return null; }

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inJustDecodeBounds = true;
                // The stripped path is what gets read and is also the cache key below.
                params[0] = EncFileUtil.stripEncExtension(params[0]);

                byte[] buffer = EncFileUtil.readEncryptedFile(params[0]);

                if(buffer!=null) {
                    BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                } else { return null; }

                // The first decode only filled outWidth and outHeight; the second decodes the
                // pixels at the reduced sample size.
                options.inSampleSize = calculateInSampleSize(options, 200, 200);

                options.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                bitmap = imageHelper.rotate(bitmap, 0);

                if (params[0] != null && bitmap != null) {
                    cacheBitmap(String.valueOf(params[0]), bitmap);
                }

                return bitmap;
            } else {
                // In video mode params[0] is the scan index from entry slot 3, parsed as a
                // MediaStore video id; a non-numeric value throws NumberFormatException.
                ContentResolver crThumb = getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                String imgId = params[0];
                return MediaStore.Video.Thumbnails.getThumbnail(crThumb, Integer.parseInt(imgId), MediaStore.Images.Thumbnails.MICRO_KIND, options);
            }
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap.recycle();
				bitmap = null;
			}

			// The view may have been collected, and a null bitmap leaves the current image
			// unchanged.
			if (imageRef != null) {
				ImageView imageView = imageRef.get();
				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	/**
	 * Posted from onCreate through a Handler on the main thread, so the file scan and grid setup
	 * run there after onCreate returns.
	 */
	private class SetupRunnable implements Runnable {
		@Override
		public void run() {


			File cacheDir = getFilesDir();

			imageHelper = new ImageHelper(getApplicationContext());

			// An empty folder list gives an empty grid. Only the
			// first folder, the one holding the newest file, is shown.
			ArrayList<Folder> folders = getFolders();
			items = folders.isEmpty() ? new ArrayList<String[]>() : folders.get(0).images;

			// Must match the size of items, because getView and the checkbox listener index it by
			// grid position.
			checkedStates = new boolean[items.size()];

			gridView = (GridView) findViewById(gridId);
			gridView.setNumColumns(columns);

			handleConfiguration(getResources().getConfiguration());

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adpterView, View view, int pos, long id) {

					// Detail mode stores the tapped holder so onActivityResult can toggle its
					// checkbox after the detail screen returns.
					if(detailMode){
						lastHolder = (ViewHolder)view.getTag();
						// The image view's tag is the entry path, set on every bind in getView.
						String imagePath = (String)lastHolder.imageView.getTag();

						Intent intent = new Intent(EncImageList2Activity.this, EncImageDetailsActivity.class);
						intent.putExtra("imagePath", imagePath);
						intent.putExtra("zoomMode", zoomMode);
						intent.putExtra("imageMode", imageMode);

						startActivityForResult(intent, 9999);
					} else {
						((ViewHolder)view.getTag()).checkBox.performClick();
						// Single mode returns right after the toggle, so one tap finishes the
						// screen.
						if(singleMode){
							sendResult();
						}
					}
				}
			});

			// The adapter is backed by the same items list, so DeleteTask's removals appear after
			// notifyDataSetChanged.
			adapter = new ArrayAdapter<String[]>(EncImageList2Activity.this, 0, items) {
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					ViewHolder holder = null;

					if (convertView == null) {
						convertView = getLayoutInflater().inflate(gridItemLayoutId, null);

						holder = new ViewHolder();

						holder.imageView = (ImageView) convertView.findViewById(imageViewId);
						holder.checkBox = (CheckBox) convertView.findViewById(checkId);
						if(singleMode){
							// Hidden rather than gone, so the cell layout keeps its space; clicks
							// still toggle it through performClick.
							holder.checkBox.setVisibility(View.INVISIBLE);
						}

						// A non-focusable checkbox lets taps elsewhere in the cell reach the
						// grid's item click listener.
						holder.checkBox.setFocusable(false);
						holder.checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DebugLog.debug("maxcount : " + maxCount + " select count : " + getCheckedCount());
								// The position comes from the tag refreshed on every bind, because
								// recycled cells move between positions.
								int position = (Integer) v.getTag();
								CheckBox cb = (CheckBox) v;
								checkedStates[position] = cb.isChecked();
								if(cb.isChecked()){
									selectedItems.add(getItem(position));
								} else {
									selectedItems.remove(getItem(position));
								}

								// undo the selection when it exceeds the allowed count
								if (maxCount > 0 && getCheckedCount() > maxCount) {
									// Example: with maxCount 3, checking a fourth cell gives a
									// count of 4, so the toast is shown and the check is undone.
									int j = getResources().getIdentifier("mp_addon_maxpicker", "string",
											getPackageName());

									String msg = String.format(
											getResources().getString(j), maxCount);


									Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
									((CheckBox) v).setChecked(false);
									checkedStates[position] = false;
									selectedItems.remove(getItem(position));
								}
							}
						});

						convertView.setTag(holder);

					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					// Tags and the check mark are reset on every bind so a recycled cell does not
					// keep the previous position's state.
					holder.imageView.setTag(getItem(position)[0]);
					holder.checkBox.setTag(Integer.valueOf(position));
					holder.checkBox.setChecked(checkedStates[position]);

					if (holder.imageView != null) {
						// Looks up the entry path, which still ends in .enc.
						Bitmap bitmap = getCachedBitmap(getItem(position)[0]);
						if (bitmap != null) {
							if (holder.imageView != null) {
								if (bitmap != null) {
									holder.imageView.setImageBitmap(bitmap);
								}
							}
						} else {
							try {
								// From API 11 executeOnExecutor runs the thumbnail tasks in
								// parallel on the thread pool instead of one after another.
								if (Build.VERSION.SDK_INT >= 11) {
                                    if(imageMode){
                                        new ThumbnailTask(holder.imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getItem(position)[0]);
                                    } else {
                                        new ThumbnailTask(holder.imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getItem(position)[3]);
                                    }
								} else {
                                    if(imageMode){
                                        new ThumbnailTask(holder.imageView).execute(getItem(position)[0]);
                                    } else {
                                        new ThumbnailTask(holder.imageView).execute(getItem(position)[3]);
                                    }
								}
							} catch (Exception ex) {
								Logger.error("EncImageList2Activity", "ImageDownloaderTask failed.");
							}
						}
					}
					return convertView;
				}
			};

			// Cancel closes with RESULT_CANCELED and no data.
			findViewById(cancelBtnId).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
			findViewById(okBtnId).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// OK does nothing until at least one item is selected.
					if(selectedItems.size()<1)
						return;
					if(deleteMode.equals("Y")){
						confirmDialog.show();
					} else {
                        sendResult();
                    }
				}
			});
			gridView.setAdapter(adapter);

			// The progress dialog shown in onCreate is dismissed once the grid has its adapter.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Hides the confirm dialog without deleting; hide keeps the dialog for the next OK press.
	 */
	public void cancel(View view){
		confirmDialog.hide();
	}

	/**
	 * Hides the confirm dialog and starts deleting the current selection.
	 */
	public void deleteImages(View view){
		confirmDialog.hide();
		new DeleteTask().execute();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed return from the detail screen (request 9999) toggles
		// the last tapped cell.
		if(resultCode==Activity.RESULT_OK){
			if(requestCode == 9999){
				// The checkbox is clicked through its listener, so checkedStates, selectedItems
				// and the maxCount limit are all updated.
				if(lastHolder!=null) {
					lastHolder.checkBox.performClick();
				}

				if(singleMode){
					sendResult();
				}
			}

		}

	}
	/**
	 * Set by the detail-mode grid click and read in onActivityResult; being static, it is shared
	 * by every instance of this activity.
	 */
	static ViewHolder lastHolder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Resource ids must be resolved before setContentView, which uses layoutId.
		loadResourceIds(this);
		setContentView(layoutId);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_user_dialog, viewGroup, false);
		builder.setView(dialogView);

		confirmDialog = builder.create();

		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		ViewGroup viewGroup2 = (ViewGroup) findViewById(android.R.id.content);
		View dialogView2 = LayoutInflater.from(this).inflate(R.layout.layout_custom_progress, viewGroup2, false);
		builder2.setView(dialogView2);
		progressDialog = builder2.create();
		// Shown here and dismissed at the end of SetupRunnable.
		progressDialog.show();

		ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
		// sizeOf is overridden to count bytes, so this caps the total size of the bitmaps.
		// Example: a memory class of 256 gives 256*1024*1024/8 = 33554432.
		int mMemoryCacheSize = am.getMemoryClass()*1024*1024/8;
		imageCache = new LruCache<String, Bitmap>(mMemoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		// The columns, detailMode, zoomMode, singleMode and imageMode extras must be present: a
		// missing one makes parseInt or equals throw.
		folderPath = getIntent().getStringExtra("path");
		columns = Integer.parseInt(getIntent().getStringExtra("columns"));
		detailMode = getIntent().getStringExtra("detailMode").equals("Y");
		zoomMode = getIntent().getStringExtra("zoomMode").equals("Y");
		singleMode = getIntent().getStringExtra("singleMode").equals("Y");
		imageMode = getIntent().getStringExtra("imageMode").equals("Y");
		String maxCountStr = getIntent().getStringExtra("maxCount");
		// Any parse failure, including a missing extra, leaves maxCount at 0.
		try {
			maxCount = Integer.parseInt(maxCountStr);
		} catch (Exception e){}

		// Optional JSON with title, leftBtn, rightBtn and isDelete; empty values keep the layout's
		// text, and malformed JSON is ignored.
		String titleObject = getIntent().getStringExtra("object");
		if(!TextUtils.isEmpty(titleObject)){
			try {
				JSONObject object = new JSONObject(titleObject);

				DebugLog.print(object.toString(2));
				String title = object.optString("title");
				String rightBtnLabel = object.optString("rightBtn");
				String leftBtnLabel = object.optString("leftBtn");
				// Any non-empty "isDelete" value other than "N" turns delete mode on.
				deleteMode = object.optString("isDelete");
				if(TextUtils.isEmpty(deleteMode) || deleteMode.equals("N"))
					deleteMode="N";
				else
					deleteMode="Y";
				TextView titleTv = (TextView) findViewById(R.id.title);

				if(!TextUtils.isEmpty(title)){
					titleTv.setText(title);
				}
				if(!TextUtils.isEmpty(leftBtnLabel)){
					Button leftBtn = (Button) findViewById(R.id.cancelBtn);
					leftBtn.setText(leftBtnLabel);
				}
				if(!TextUtils.isEmpty(rightBtnLabel)){
					Button rightBtn = (Button) findViewById(R.id.okBtn);
					rightBtn.setText(rightBtnLabel);
				}
			} catch (JSONException e) {

			}
		}

		Handler handler = new Handler();
		// Setup is delayed by 500 ms on this thread's looper so onCreate can return and the
		// progress dialog can be drawn before the scan.
		handler.postDelayed(new SetupRunnable(), 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed would leak its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handleConfiguration(newConfig);
	}

	/**
	 * Deletes the selected files off the main thread, then removes them from the grid and clears
	 * the selection.
	 */
	private class DeleteTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected Void doInBackground(Void... params) {
            try {
                for(String[] info: selectedItems){
                    // Every path here ends in .enc, so the lastIndexOf(".") below finds a dot.
                    String path = info[0];
                    // the same file without its last extension is removed as well
                    String path2 = path.substring(0, path.lastIndexOf("."));
                    File file = new File(path);
                    if(file.exists()){
                        file.delete();
                    }
                    // Example: for /x/photo/a.jpg.enc, the file /x/photo/a.jpg is deleted as well.
                    file = new File(path2);
                    if(file.exists()){
                        file.delete();
                    }
                }
            } catch (Exception e) {
                // An exception stops the loop, leaving later files in place.
                Log.e("Error:", e.getMessage());
            }
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			for(String[] info: selectedItems){
				// Removal matches by array identity, which holds because selectedItems holds
				// items' own arrays.
				items.remove(info);
			}
			// Positions shift after removal, so every check is cleared and selectedItems starts
			// over.
			checkedStates = new boolean[items.size()];
			selectedItems = new ArrayList<>();
			adapter.notifyDataSetChanged();
			if (progressDialog != null && progressDialog.isShowing()){
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog stays up until onPostExecute dismisses it.
			progressDialog.show();
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
