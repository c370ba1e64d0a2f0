/*
 * Shows the encrypted photos under the app's files/media/photo folder in a grid, either to pick up
 * to maxCount of them or to delete them. onCreate reads options from the "data" extra, builds
 * three dialogs, shows the search dialog and posts a ScanRunnable after 200 ms. That runnable
 * calls loadFiles and then ThumbnailTask, whose onPostExecute creates the ImageAdapter and
 * dismisses the dialog. mediaItems, thumbnailPaths and captionPaths are shared by the activity,
 * its adapter, DeleteTask and ThumbnailTask. In pick mode, OK returns a JSON array built from
 * selectedPositions. In delete mode, OK opens confirmDialog, and deleteImages runs DeleteTask,
 * which reloads the list.
 */
package kr.go.galrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.GrayscaleTransformation;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import kr.go.galrovel.custom.activity.EncImageDetailsActivity;
import kr.go.galrovel.custom.activity.EncGalleryCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyReportGalleryActivity extends Activity {
    /**
     * Key and value are both a MediaItem's position, which is its index in mediaItems after
     * sorting. Only checkbox taps change it, and only the pick-mode OK handler reads it.
     */
    HashMap<Integer, Integer> selectedPositions = new HashMap<Integer, Integer>();
    /**
     * Maps an .enc file path to its thumbnail jpg path. It is filled by loadFiles from disk and by
     * ThumbnailTask for newly made thumbnails.
     */
    HashMap<String, String> thumbnailPaths = new HashMap<>();
    /**
     * Maps an .enc file path to its caption .txt path. Only whether a key is present is used, to
     * mark an item as captioned.
     */
    HashMap<String, String> captionPaths = new HashMap<>();
    ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
    String callbackName = null;
    ImageAdapter adapter = null;
    /**
     * "Y" is delete mode: the select-all box is shown, there is no count limit and OK asks for
     * confirmation. "N" is pick mode: taps are capped at maxCount and OK returns the selection.
     */
    String selectAllMode = "N";

    int maxCount = 3;
    int columnCount = 3;

    /**
     * confirmDialog asks before deleting, searchProgressDialog covers the first scan, and
     * progressDialog covers DeleteTask. None of the three is cancelable except confirmDialog.
     */
    AlertDialog progressDialog, confirmDialog, searchProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_safety_report_gallery);

        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(inflater.inflate(R.layout.custom_user_dialog, null));
        this.confirmDialog = alert.create();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(inflater.inflate(R.layout.layout_custom_search_progress, null));
        alertBuilder.setCancelable(false);
        this.searchProgressDialog = alertBuilder.create();

        AlertDialog.Builder alertProgress = new AlertDialog.Builder(SafetyReportGalleryActivity.this);
        alertProgress.setCancelable(false);
        alertProgress.setView(inflater.inflate(R.layout.layout_custom_progress, null));
        alertProgress.setCancelable(false);
        progressDialog = alertProgress.create();

        // A null or malformed extra makes the JSONObject constructor throw. The catch below then
        // leaves every default and the layout's own texts in place.
        final String data = getIntent().getStringExtra("data");

        try {
            JSONObject json = new JSONObject(data);

            String title = json.optString("title");
            String okText = json.optString("rightBtn");
            String cancelText = json.optString("leftBtn");
            String isdelete = json.optString("isDelete");
            json.optString("path");
            // optInt returns 0 when "maxCount" is absent or not a number, so the field default of
            // 3 does not survive here.
            this.maxCount = json.optInt("maxCount");
            // A missing or non-numeric "column" leaves columnCount at 3.
            this.columnCount = json.optInt("column", this.columnCount);
            this.callbackName = json.optString("callback");

            // Only an empty value or "N" in any case gives pick mode; any other text, such as "Y"
            // or "true", gives delete mode.
            if (TextUtils.isEmpty(isdelete) || isdelete.equalsIgnoreCase("N")) {
                this.selectAllMode = "N";
            } else {
                this.selectAllMode = "Y";
            }

            TextView titleTv = (TextView) this.findViewById(R.id.title);

            if (!TextUtils.isEmpty(title)) {
                titleTv.setText(title);

            }

            if (!TextUtils.isEmpty(cancelText)) {
                Button cancelBtn = (Button) this.findViewById(R.id.cancelBtn);
                cancelBtn.setText(cancelText);
            }

            if (!TextUtils.isEmpty(okText)) {
                Button okBtn = (Button) this.findViewById(R.id.okBtn);
                okBtn.setText(okText);
                CheckBox selectAll = (CheckBox) this.findViewById(R.id.selectAll);
                // The select-all label is "All" only when the OK text is exactly "Delete"; every
                // other OK text gets the Korean label.
                if (okText.equals("Delete")) {
                    selectAll.setText("All");
                } else {
                    selectAll.setText("전체");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        final RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recyclerview);
        // The column count must be final before this line, because the grid layout manager is
        // built with it only once.
        recyclerView.setLayoutManager(new GridLayoutManager(this, this.columnCount));

        // The search dialog stays up until ThumbnailTask.onPostExecute dismisses it, and it cannot
        // be cancelled by the user.
        this.searchProgressDialog.show();

        Button cancelBtn = (Button) this.findViewById(R.id.cancelBtn);

        final Button okBtn = (Button) this.findViewById(R.id.okBtn);
        final CheckBox selectAll = (CheckBox) this.findViewById(R.id.selectAll);

        if (this.selectAllMode.equals("Y")) {
            selectAll.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkbox's space, so the header layout is the
            // same in both modes.
            selectAll.setVisibility(View.INVISIBLE);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafetyReportGalleryActivity.this.setResult(RESULT_CANCELED);
                SafetyReportGalleryActivity.this.finish();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan checks the selected flag on each MediaItem, and OK does nothing at all
                // when no item is flagged.
                boolean isNoneSelected = true;

                for (int i = 0; i < mediaItems.size(); i++) {
                    MediaItem mediaItem = mediaItems.get(i);

                    if (mediaItem.isSelected()) {
                        isNoneSelected = false;
                        break;
                    }
                }

                if (isNoneSelected) {
                    return;
                }

                if (selectAllMode.equals("Y")) {
                    confirmDialog.show();
                } else {
                    JSONArray images = new JSONArray();

                    try {
                        // HashMap key order is unspecified, so the order of the returned array
                        // need not follow the grid order.
                        for (Integer key : selectedPositions.keySet()) {
                            JSONObject image = new JSONObject();
                            MediaItem mediaItem = mediaItems.get(key);
                            File f = mediaItem.getFile();
                            String thumbPath = mediaItem.getThumbPath();
                            String filepath = f.getPath();
                            // The name is the last segment after "/", so for ".../photo/a.jpg.enc"
                            // it is "a.jpg.enc".
                            String[] images_path = filepath.split("\\/");
                            String filename = images_path[images_path.length - 1];

                            Date imageDate = new Date(f.lastModified());

                            // Both "created" and "updated" use the file's last-modified time as 14
                            // digits in the device's time zone.
                            SimpleDateFormat createdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            String createdTime = createdFormat.format(imageDate);

                            // The int cast wraps for files of 2 GiB or more.
                            int filesize = (int) f.length();

                            // Six keys carry the same absolute .enc path, and thumbPath may be
                            // null when no thumbnail exists.
                            image.put("source", filepath);
                            image.put("thumbPath", thumbPath);
                            image.put("webpath", filepath);
                            image.put("path", filepath);
                            image.put("fullpath", filepath);
                            image.put("alias", filepath);
                            image.put("name", filename);
                            image.put("size", filesize);
                            image.put("created", createdTime);
                            image.put("updated", createdTime);

                            images.put(image);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("images", images.toString());
                    intent.putExtra("callback", callbackName);
                    // The result carries the images array and the callback name from the "data"
                    // extra under the code EncGalleryCodes.RESULT_SELECTED.
                    SafetyReportGalleryActivity.this.setResult(EncGalleryCodes.RESULT_SELECTED, intent);
                    SafetyReportGalleryActivity.this.finish();
                }
            }
        });
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter is null until ThumbnailTask finishes, so toggling the box before
                // then changes nothing, yet the box keeps its new state.
                if (SafetyReportGalleryActivity.this.adapter != null) {
                    if (isChecked) {
                        SafetyReportGalleryActivity.this.adapter.selectAll();
                    } else {
                        SafetyReportGalleryActivity.this.adapter.deselectAll();
                    }
                }
            }
        });

        Handler handler = new Handler();
        // The Handler is made on the main thread, so ScanRunnable and loadFiles run there too. The
        // 200 ms delay lets the search dialog appear before the disk scan starts.
        handler.postDelayed(new ScanRunnable(this, recyclerView), 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each showing dialog is dismissed so that none outlives the window. dismiss can throw
        // IllegalArgumentException when the dialog's window is already detached, so that is caught
        // and logged.
        if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
            try {
                confirmDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (this.searchProgressDialog != null && this.searchProgressDialog.isShowing()) {
            try {
                this.searchProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            try {
                this.progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates media, media/photo and media/photo/thumbnail one level at a time, because mkdir
     * makes no parents. It then fills thumbnailPaths from the thumbnail jpgs and captionPaths from
     * the .txt files. Finally it appends one MediaItem per .enc file to mediaItems, newest first.
     * It only adds to mediaItems, so callers clear the list and maps before a reload, as
     * DeleteTask does.
     */
    public void loadFiles() {
        File fileCheck = new File(this.getFilesDir() + "/media");

        if (!fileCheck.exists()) {
            fileCheck.mkdir();
        }

        // photo folder
        fileCheck = new File(this.getFilesDir() + "/media/photo");

        if (!fileCheck.exists()) {
            fileCheck.mkdir();
        }

        // thumbnail folder
        fileCheck = new File(this.getFilesDir() + "/media/photo/thumbnail");

        if (!fileCheck.exists()) {
            fileCheck.mkdir();
        }

        // matches() needs the whole name to fit, so the name must end in ".jpg", and the match is
        // case-sensitive.
        final Pattern p = Pattern.compile(".*\\.jpg");

        File thumbnailDir = fileCheck;
        File[] thumbnailFiles = thumbnailDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                p.matcher(file.getName()).matches();

                return p.matcher(file.getName()).matches();
            }
        });

        if (thumbnailFiles != null && thumbnailFiles.length > 0) {
            for (int i = 0; i < thumbnailFiles.length; i++) {
                File currentFile = thumbnailFiles[i];
                String filepath = currentFile.getPath();

                // For example, ".../media/photo/thumbnail/a.jpg" becomes ".../media/photo/a.jpg"
                // and is stored under ".../media/photo/a.jpg.enc". That is the key an .enc file's
                // path is looked up by.
                filepath = filepath.replace("/thumbnail", "");

                this.thumbnailPaths.put(filepath + ".enc", currentFile.getPath());
            }
        }

        // scan text files
        File directory = fileCheck = new File(this.getFilesDir() + "/media/photo");
        File[] files = null;

        if (fileCheck.exists() || fileCheck.isDirectory()) {
            final Pattern p2 = Pattern.compile(".*\\.txt");
            files = fileCheck.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    p2.matcher(file.getName()).matches();

                    return p2.matcher(file.getName()).matches();
                }
            });
        }

        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File currentFile = files[i];
                String filepath = currentFile.getPath();

                // Every ".txt" is removed, so "a.jpg.enc.txt" maps to "a.jpg.enc" and marks that
                // photo as captioned.
                filepath = filepath.replace(".txt", "");

                this.captionPaths.put(filepath, currentFile.getPath());
            }
        }

        files = null;

        if (directory.exists() || directory.isDirectory()) {
            // scan files for image data files
            final Pattern p3 = Pattern.compile(".*\\.enc");
            files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    p3.matcher(file.getName()).matches();

                    return p3.matcher(file.getName()).matches();
                }
            });
        }

        // listFiles returns null when the path is not a readable directory; an empty array instead
        // gives an empty list below.
        if (files == null) { // No files
            return;
        }

        // Sort files, newest first
        List<File> fileList = new ArrayList<File>(Arrays.asList(files));

        // Sorts newest first by last-modified time; files with equal times keep their listed
        // order, because Collections.sort is stable.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                }

                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                }

                return 0;
            }
        });

        for (int i = 0; i < fileList.size(); i++) {
            File f = fileList.get(i);

            // The position is the sorted index, which lets selectedPositions keys be used directly
            // as indexes into mediaItems.
            MediaItem newMediaItem = new MediaItem(f, false, i);

            String currentPath = f.getPath();
            String thumbnailPath = this.thumbnailPaths.get(currentPath);
            String captionPath = this.captionPaths.get(currentPath);

            if (captionPath != null) {
                newMediaItem.setHasText(true);
            } else {
                newMediaItem.setHasText(false);
            }

            // The thumbnail path is null for photos that have no jpg yet; ThumbnailTask and
            // onBindViewHolder fill it in later.
            newMediaItem.setThumbPath(thumbnailPath);
            this.mediaItems.add(newMediaItem);
        }

        return;
    }

    /**
     * One grid entry: the .enc file, its selection flag, whether a caption exists, its index in
     * mediaItems and its thumbnail path.
     */
    public class MediaItem {

        private File file;
        private boolean selected;
        private boolean hasText;
        private int position;
        private String thumbPath;

        public MediaItem(File file, boolean selected, int position) {
            this.file = file;
            this.selected = selected;
            this.position = position;
        }

        public File getFile() {
            return file;
        }

        public int getPosition() { return position; }

        public String getThumbPath() { return thumbPath; }

        public boolean isSelected() {
            return selected;
        }

        public boolean hasText() { return hasText; }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setHasText(boolean hasText) { this.hasText = hasText; }

        public void setThumbPath(String thumbPath) { this.thumbPath = thumbPath; }
    }

    /**
     * The adapter holds the activity's own mediaItems list, not a copy, so clearing and reloading
     * that list followed by notifyDataSetChanged refreshes the grid.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        ArrayList<MediaItem> items;

        public ImageAdapter(Context context, ArrayList<MediaItem> mediaItems) {
            this.items = mediaItems;
        }

        // Create a new view holder which will be used to display items
        @NonNull
        @Override
        public ImageAdapter.ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_grid_layout, parent, false);
            return new ImageAdapter.ImageViewHolder(v);
        }

        // Set the data to items present in the recyclerview
        @Override
        public void onBindViewHolder(@NonNull ImageAdapter.ImageViewHolder holder, int position) {
            MediaItem mediaItem = this.items.get(position);
            final File file = mediaItem.getFile();
            final boolean selected = mediaItem.isSelected();

            final String path = file.getPath();
            // The path is looked up again on each bind, so a thumbnail that ThumbnailTask added
            // after loadFiles is picked up here.
            String thumbnailPath = SafetyReportGalleryActivity.this.thumbnailPaths.get(path);

            mediaItem.setThumbPath(thumbnailPath);

            // Captioned photos are shown in grayscale, and the rest in color.
            if (mediaItem.hasText()) {
                Glide.with(SafetyReportGalleryActivity.this)
                        .load(thumbnailPath)
                        .apply(RequestOptions.bitmapTransform(new GrayscaleTransformation()))
                        .into(holder.image);
            } else {
                Glide.with(SafetyReportGalleryActivity.this)
                        .load(thumbnailPath)
                        .into(holder.image);
            }

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the image opens the .enc path in EncImageDetailsActivity with zoom
                    // mode on, using request code 9999.
                    Intent intent = new Intent(SafetyReportGalleryActivity.this, EncImageDetailsActivity.class);
                    intent.putExtra("imagePath", path);
                    intent.putExtra("zoomMode", true);

                    startActivityForResult(intent, 9999);
                }
            });

            // Check box
            holder.checkBox.setOnCheckedChangeListener(null); // important
            holder.checkBox.setChecked(selected);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The position comes from the MediaItem, not from the holder, so the key
                    // matches the mediaItems index even after views are recycled.
                    Integer itemPosition = mediaItem.getPosition();

                    if (b) {
                        // With maxCount 3 and three positions already selected, a fourth check
                        // shows the toast and is toggled back off.
                        if (SafetyReportGalleryActivity.this.selectAllMode.equals("N")) {
                            if (SafetyReportGalleryActivity.this.selectedPositions.size() >=
                                    SafetyReportGalleryActivity.this.maxCount) {
                                String sMaxError = String.format(
                                        getResources().getString(R.string.mp_addon_maxpicker), SafetyReportGalleryActivity.this.maxCount);

                                Toast.makeText(SafetyReportGalleryActivity.this.getApplicationContext(), sMaxError, Toast.LENGTH_SHORT).show();

                                // toggle re-enters this listener with b false, which removes an
                                // absent key and sets the item unselected. The return then skips
                                // the outer setSelected(true).
                                compoundButton.toggle();

                                return;
                            }
                        }

                        SafetyReportGalleryActivity.this.selectedPositions.put(itemPosition, itemPosition);
                    } else {
                        SafetyReportGalleryActivity.this.selectedPositions.remove(itemPosition);
                    }

                    mediaItem.setSelected(b);
                }
            });
        }

        /**
         * selectAll and deselectAll only set the flags on each MediaItem and leave
         * selectedPositions untouched. DeleteTask reads those flags, and notifyDataSetChanged
         * rebinds every checkbox to them.
         */
        public void selectAll() {

            for (int i = 0; i < this.items.size(); i++) {
                this.items.get(i).setSelected(true);
            }

            this.notifyDataSetChanged();
        }

        public void deselectAll() {
            for (int i = 0; i < this.items.size(); i++) {
                this.items.get(i).setSelected(false);
            }

            this.notifyDataSetChanged();
        }

        // Count total number of items
        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            CheckBox checkBox;

            public ImageViewHolder(@NonNull View itemView) {
                super(itemView);

                this.image = (ImageView) itemView.findViewById(R.id.image);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.chkbox);
            }
        }
    }

    /**
     * For each selected item, deletes the .enc file, then the same path without ".enc", then the
     * thumbnail. Each step runs only if the one before it succeeded. A missing plain file counts
     * as deleted.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Any exception ends the whole loop, and files not yet reached stay on disk. The reload in
         * onPostExecute still runs.
         */
        protected Void doInBackground(Void... data) {

            try {
                for (int i = 0; i < SafetyReportGalleryActivity.this.mediaItems.size(); i++) {
                    MediaItem item = SafetyReportGalleryActivity.this.mediaItems.get(i);

                    if (item.isSelected()) {
                        File encFile = item.getFile();
                        String thumbnailPath = item.getThumbPath();
                        // Every ".enc" in the path is removed, so "a.jpg.enc" gives "a.jpg".
                        String jpgFilepath = encFile.getPath().replace(".enc", "");

                        if (encFile.exists()) {
                            if (encFile.delete()) {
                                File jpgFile = new File(jpgFilepath);

                                if (!jpgFile.exists() || jpgFile.delete()) {
                                    // Delete thumbnail
                                    if (thumbnailPath != null) {
                                        File thumbFile = new File(thumbnailPath);

                                        if (thumbFile.exists()) {
                                            if (!thumbFile.delete()) {
                                                Log.i("ddddddddd", "ddddd thumb file delete fail!!!");
                                            }
                                        }
                                    } else {
                                        Log.i("ddddddddd", "ddddd thumbnail path is null!!!");
                                    }

                                } else {
                                    Log.i("ddddddddd", "ddddd jpg file delete fail!!!");
                                }
                            } else {
                                Log.i("ddddddddd", "ddddd enc file delete fail!!! ");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);

                Log.e("Error:", "dddddd error:" + sw.toString());
            }

            return null;
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * Runs on the UI thread. The shared list and maps are cleared before loadFiles because
         * loadFiles only appends, and the reload keeps any thumbnail jpgs that still exist on
         * disk.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            SafetyReportGalleryActivity.this.mediaItems.clear();
            SafetyReportGalleryActivity.this.thumbnailPaths.clear();
            SafetyReportGalleryActivity.this.captionPaths.clear();

            // Reload files
            SafetyReportGalleryActivity.this.loadFiles();
            SafetyReportGalleryActivity.this.adapter.notifyDataSetChanged();

            if (SafetyReportGalleryActivity.this.progressDialog != null &&
                    SafetyReportGalleryActivity.this.progressDialog.isShowing()) {
                try {
                    SafetyReportGalleryActivity.this.progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The progress dialog is shown on the UI thread before the background deletion starts, and
         * onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            SafetyReportGalleryActivity.this.progressDialog.show();
        }
    }

    /**
     * Closes the confirm dialog and deletes nothing, leaving the current selection in place.
     */
    public void cancel(View view) {
        if (SafetyReportGalleryActivity.this.confirmDialog != null && SafetyReportGalleryActivity.this.confirmDialog.isShowing()) {
            try {
                SafetyReportGalleryActivity.this.confirmDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The confirm dialog is closed first, then deletion runs on a background thread through
     * DeleteTask.
     */
    public void deleteImages(View view) {
        if (SafetyReportGalleryActivity.this.confirmDialog != null && SafetyReportGalleryActivity.this.confirmDialog.isShowing()) {
            try {
                SafetyReportGalleryActivity.this.confirmDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        SafetyReportGalleryActivity.DeleteTask deleteTask = new SafetyReportGalleryActivity.DeleteTask();

        deleteTask.execute();
    }

}
