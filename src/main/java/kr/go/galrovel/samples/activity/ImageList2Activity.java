/*
 * Shows the photos or videos of one album, named by the "dir" extra, in a grid sorted newest first
 * and returns the picks as a JSON array string in the "images" extra. onCreate queries MediaStore
 * into the images list, and the grid adapter draws each cell from that list and from
 * selectedPositions, which holds picked grid positions in the order they were picked.
 * toggleSelection updates that list, returning at once in single mode or numbering picks in multi
 * mode, and when detail mode is on it runs only after the detail screen returns RESULT_OK. OK and
 * back return the picks; for videos cacheThumbnailsThenReturn first saves a JPEG thumbnail per
 * pick, and pendingCount decides when the result goes back.
 */
package kr.go.galrovel.samples.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.go.galrovel.R;

import mobile.client.android.library.core.common.PacketBuffer;
import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.SquareImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageList2Activity extends AbstractActivity implements View.OnClickListener {
    /**
     * One row of the album query: path comes from the DATA column and dateModified is in seconds.
     * thumbPath stays empty until cacheThumbnailsThenReturn saves a video thumbnail, and onCreate
     * passes orientation 0 for every row.
     */
    public class ImageItem {
        String path;
        String name;
        String thumbPath;
        int orientation;
        double latitude;
        double longitude;
        long dateModified;
        int size;
        long duration;

        public ImageItem(final String path, final String name, final int orientation, final double latitude, final double longitude, final long dateModified, final int size, final long duration) {
            this.path = path;
            this.name = name;
            this.orientation = orientation;
            this.latitude = latitude;
            this.longitude = longitude;
            this.dateModified = dateModified;
            this.size = size;
            this.duration = duration;
            this.thumbPath = "";
        }
    }



    /**
     * Views of one grid cell, kept as the cell's tag so recycling, click handling and label
     * renumbering can reach them.
     */
    class GridItemHolder {
        SquareImageView thumbnail = null;
        TextView countLabel;
    }

    /**
     * Rows of the album in query order; grid positions index into it, and it stays null if the
     * query fails.
     */
    private ArrayList<ImageItem> images;

    private GridView gridView;

    /**
     * Grid positions picked so far, in pick order; the index plus one is the number shown on each
     * picked cell.
     */
    private ArrayList<Integer> selectedPositions;
    private ConcurrentHashMap<String, Object> cacheThumbnails = new ConcurrentHashMap<>();

    /**
     * Resource ids looked up by name in resolveResourceIds; they stay 0 for names with no matching
     * resource.
     */
    private int layoutId = 0;
    private int itemLayoutId = 0;
    private int gridId = 0;
    private int imageId = 0;
    private int countId = 0;
    private int okButtonId = 0;
    private int cancelButtonId = 0;

    /**
     * Number of thumbnails still outstanding; the one that brings it to zero returns the result.
     */
    public int pendingCount;

    /**
     * Callbacks the base activity requires; this screen does nothing in them.
     */
    @Override
    public void onDataReceived(final int requestCode, final String message, final String path, final String fileName, final app.request.RequestOptions requestOptions) {
    }

    @Override
    public void onNetworkError(final String message, final String code, final String devMessage, final String reqCode, final app.request.RequestOptions requestOptions) {
    }

    @Override
    public void sendRequest(final String message, final String cmd, final PacketBuffer packet, final app.request.RequestOptions requestOptions) {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onParameters(final ParameterMap parameterMap) {
    }

    private void resolveResourceIds(Context context) {
        Resources resources = context.getResources();
        layoutId = resources.getIdentifier("activity_imagelist2", "layout", context.getPackageName());
        itemLayoutId = resources.getIdentifier("gridview_item2", "layout", context.getPackageName());
        gridId = resources.getIdentifier("grid", "id", context.getPackageName());
        imageId = resources.getIdentifier("image", "id", context.getPackageName());
        countId = resources.getIdentifier("select_count", "id", context.getPackageName());
        okButtonId = resources.getIdentifier("okBtn", "id", context.getPackageName());
        cancelButtonId = resources.getIdentifier("cancelBtn", "id", context.getPackageName());
    }

    /**
     * Cell and position tapped before opening the detail screen, restored in onActivityResult;
     * being static, they are shared by every instance of this activity.
     */
    private static ImageList2Activity.GridItemHolder selectedHolder = null;
    private static int selectedPosition = -1;

    /**
     * In single mode a tap picks the item and returns it at once. In multi-select mode the order
     * of selectedPositions is the selection order, and each label shows its 1-based rank.
     */
    private void toggleSelection(ImageList2Activity.GridItemHolder holder, int position) {
        if (singleMode) {
            // In single mode the tapped position is the only pick, added and returned straight
            // away without touching the cell.
            selectedPositions.add(position);
            if (imageMode)
                returnSelectedImages();
            else
                cacheThumbnailsThenReturn();
        } else {
            if (holder.thumbnail.isChecked()) {
                holder.thumbnail.setChecked(false);
                selectedCount--;
                holder.countLabel.setVisibility(View.INVISIBLE);

                // Update ArrayList of previously selected positions
                for (int i = 0; i < selectedPositions.size(); i++) {
                    // get(i) is unboxed to int before the comparison, so values are compared, not
                    // Integer objects.
                    if (selectedPositions.get(i) == position) {
                        // remove(int) removes by index, so the loop finds the index first.
                        selectedPositions.remove(i);
                        break;
                    }
                }

                // Update count labels for other selected images
                for (int i = 0; i < selectedPositions.size(); i++) {
                    int pos = selectedPositions.get(i);

                    // Adapter positions are turned into child indexes by subtracting the first
                    // visible position; cells scrolled off screen get null and are renumbered when
                    // getView draws them again.
                    View v = gridView.getChildAt(pos - gridView.getFirstVisiblePosition());
                    if (v != null) {
                        ImageList2Activity.GridItemHolder h = (ImageList2Activity.GridItemHolder) v.getTag();
                        // With picks [5, 2, 9], removing 2 leaves [5, 9], so cell 5 is labelled 1
                        // and cell 9 is labelled 2.
                        int newValue = (i + 1);
                        h.countLabel.setText("" + newValue);
                    }
                }
            } else {
                // Refuses further picks at the cap; maxCount 0 means no cap. The resource string is
                // formatted with maxCount.
                if (maxCount > 0 && selectedCount >= maxCount) {
                    int imgElemId = getResources().getIdentifier("mp_addon_maxpicker", "string", getPackageName());
                    String imgDesc = getResources().getString(imgElemId);
                    String content = String.format(imgDesc, maxCount);
                    Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedPositions.add(position);

                holder.thumbnail.setChecked(true);
                selectedCount++;

                holder.countLabel.setVisibility(View.VISIBLE);
                // selectedCount equals the new list size, so the new pick is labelled with the
                // last rank.
                holder.countLabel.setText("" + selectedCount);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9999 is the detail screen's request code; RESULT_OK there means the tap is applied to
        // the remembered cell.
        if (resultCode == RESULT_OK && requestCode == 9999) {
            toggleSelection(selectedHolder, selectedPosition);
        }
    }

    private void handleConfiguration(Configuration newConfig) {
        int orientation = newConfig.orientation;
    }

    /**
     * Builds one JSON object per pick in pick order and returns them as RESULT_OK; any exception
     * while building is logged and the objects built so far are returned.
     */
    private void returnSelectedImages() {
        JSONArray new_images = new JSONArray();
        try {
            for (Iterator<Integer> iter = selectedPositions.iterator(); iter.hasNext();) {
                int pos = iter.next();
                JSONObject image = new JSONObject();

                ImageItem img = images.get(pos);
                String path = img.path;
                String fullPath = path;
                String fileName = img.name;
                int orientation = img.orientation;

                double latitude = img.latitude;
                double longitude = img.longitude;
                long dateModified = img.dateModified;
                int size = img.size;

                long duration = img.duration;
                String thumbPath = img.thumbPath;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                // dateModified is in seconds, so it is scaled to milliseconds before formatting as
                // yyyyMMddHHmmss in the device's time zone.
                String whenFormat = sdf.format(new Date(dateModified * 1000));

                // source, webpath, path and alias all carry the same file path.
                image.put("source", fullPath);
                image.put("webpath", fullPath);
                image.put("path", fullPath);
                image.put("alias", path);
                image.put("name", fileName);
                image.put("size", size);
                image.put("latitude", latitude);
                image.put("longitude", longitude);
                image.put("created", whenFormat);
                image.put("updated", whenFormat);

                // For videos the "orientation" key carries the saved thumbnail path instead of an
                // angle.
                if (imageMode) {
                    image.put("orientation", orientation);
                } else {
                    image.put("orientation", thumbPath);
                }
                new_images.put(image);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        Intent data = new Intent();
        data.putExtra("images", new_images.toString());

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * For each selected video, decodes a bitmap asynchronously, saves it as a JPEG under
     * files/thumbTemp in the app data directory, and returns the result once every thumbnail is
     * saved or has failed to load, or at once when nothing is selected.
     */
    public void cacheThumbnailsThenReturn() {
        final String thumbDir;
        PackageManager m = getPackageManager();
        String s = getPackageName();
        PackageInfo p = null;
        try {
            p = m.getPackageInfo(s, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Thumbnails go under the app's private data directory; mkdir creates only this last
        // folder.
        thumbDir = p.applicationInfo.dataDir + "/files/thumbTemp";

        File d = new File(thumbDir);
        if (!d.isDirectory()) d.mkdir();

        // The count is set before any request starts, so no listener can bring it to zero early;
        // with no picks the result returns at once.
        pendingCount = selectedPositions.size();
        if (pendingCount == 0) returnSelectedImages();



        try {
            for (Iterator<Integer> iter = selectedPositions.iterator(); iter.hasNext();) {
                int pos = iter.next();
                JSONObject image = new JSONObject();

                ImageItem img = images.get(pos);
                final String path = img.path;

                 {
                    RequestBuilder<Bitmap> futureObj;
                    futureObj = Glide.with(ImageList2Activity.this)
                            .asBitmap();
                    // Each request decodes the picked file into a Bitmap; submit starts it off the
                    // main thread and the listener does the work.
                    futureObj.load(Uri.fromFile(new File(path)));
                    futureObj.listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            thumbnailDone();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // A random UUID name keeps thumbnails from overwriting each other.
                            String imageName = UUID.randomUUID().toString() + ".jpg";
                            File file = new File(thumbDir, imageName);
                            if (file.exists()) {
                                file.delete();
                            }
                            try {
                                FileOutputStream fOut = new FileOutputStream(file);
                                // Written as JPEG at quality 80, and the path is stored on the
                                // item before the count drops, so returnSelectedImages sees it.
                                resource.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                                fOut.flush();
                                fOut.close();

                                img.thumbPath = thumbDir + "/" + imageName;

                                thumbnailDone();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returning false lets Glide finish its normal handling of the
                            // request.
                            return false;
                        }
                    });
                    futureObj.submit();
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /**
     * Counts one thumbnail as done, saved or failed. The listeners run on Glide's threads, so the
     * count is locked and the result goes back on the main thread.
     */
    private synchronized void thumbnailDone() {
        // With three picks the third call brings the count from 1 to 0 and triggers the return.
        if (--pendingCount == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    returnSelectedImages();
                }
            });
        }
    }

    /**
     * Back returns the current picks as RESULT_OK instead of cancelling; for videos the activity
     * closes only after the thumbnails are done.
     */
    @Override
    public void onBackPressed() {
        if (imageMode)
            returnSelectedImages();
        else
            cacheThumbnailsThenReturn();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfiguration(newConfig);
    }

    /**
     * Options read from the launching intent in onCreate; maxCount 0 means no cap on multi-select
     * picks.
     */
    public boolean imageMode = true;
    public boolean singleMode = true;
    public boolean detailMode = true;
    public boolean zoomMode = false;
    public int columns = 3;

    private int maxCount = 0;

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final int version = Build.VERSION.SDK_INT;
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must run before setContentView, which needs layoutId.
        this.resolveResourceIds(this);

        setContentView(layoutId);

        // These four extras must be present; ImageList1Activity always sends them as "Y" or "N".
        detailMode = getIntent().getStringExtra("detailMode").equals("Y");
        zoomMode = getIntent().getStringExtra("zoomMode").equals("Y");

        singleMode = getIntent().getStringExtra("singleMode").equals("Y");
        imageMode = getIntent().getStringExtra("imageMode").equals("Y");

        String str_maxCount = getIntent().getStringExtra("maxCount");
        try{
            maxCount = Integer.parseInt(str_maxCount);
        } catch (Exception e) {
            // Missing or unparsable text gives a cap of 4; ImageList1Activity sends decimal text,
            // so its value parses.
            maxCount = 4;
        }

        String dir = getIntent().getStringExtra("dir");
        ContentResolver cr = getContentResolver();

        String projection[];
        Uri uri;

        // Column order matters: both lists share indexes 0 to 5, and video adds DURATION at 6,
        // moving _ID to 7.
        if (imageMode) {
            projection = new String[]{MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.SIZE,	MediaStore.Images.ImageColumns._ID};
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            projection = new String[]{MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.LATITUDE,
                    MediaStore.Video.VideoColumns.LONGITUDE, MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION,	MediaStore.Images.ImageColumns._ID};
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        String selection = "bucket_display_name = ? ";
        String sortby = "date_modified DESC ";

        Cursor c = null;
        try {

            // Rows are limited to the bucket named by dir, bound through the placeholder, newest
            // modification first.
            c = cr.query(uri, projection, selection, new String[]{dir}, sortby);

        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        }

        if (c != null) {
            images = new ArrayList<>();

            while (c.moveToNext()) {
                String path = c.getString(0);
                String name = c.getString(1);
                double latitude = c.getDouble(2);
                double longitude = c.getDouble(3);
                long dateModified = c.getInt(4);
                int size = c.getInt(5);
                long duration = 0;
                String thumbPath = "";
                // Index 6 holds _ID for images but DURATION for videos, so the reads branch on
                // mode.
                if (imageMode){
                    thumbPath = c.getString(6);
                }else{
                    duration = c.getInt(6);
                    thumbPath = c.getString(7);
                }


                images.add(new ImageItem(path, name, 0, latitude, longitude, dateModified, size, duration));
            }
            c.close();
        }

        gridView = (GridView) findViewById(gridId);
        // Column count comes from the caller, 3 unless ImageList1Activity passed another.
        gridView.setNumColumns(columns);

        this.handleConfiguration(this.getResources().getConfiguration());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                // Without detail mode a tap picks at once; otherwise the detail screen decides and
                // onActivityResult applies the pick.
                if (detailMode == false) {
                    ImageList2Activity.GridItemHolder holder = (ImageList2Activity.GridItemHolder) view.getTag();
                    toggleSelection(holder, position);
                } else {
                    ImageList2Activity.GridItemHolder holder = (ImageList2Activity.GridItemHolder) view.getTag();
                    // The cell's file path was stored on the thumbnail view by getView.
                    String imagePath = (String) (holder.thumbnail.getTag());

                    selectedHolder = holder;
                    selectedPosition = position;

                    Intent i = new Intent(ImageList2Activity.this, ImageDetailsActivity.class);
                    i.putExtra("imagePath", imagePath);
                    // These extras are sent as booleans, unlike the strings this screen receives.
                    i.putExtra("zoomMode", zoomMode);
                    i.putExtra("imageMode", imageMode);
                    i.putExtra("backgroundColor", getSharedPreferences("defaultPref", 0).getString("backgroundMode", ""));
                    startActivityForResult(i, 9999);
                }
            }

        });

        // Array adapter over images whose cells reflect selectedPositions on every draw.
        class ImageGridAdapter extends ArrayAdapter<ImageItem> {
            public ImageGridAdapter(Context cnt, ArrayList<ImageItem> arr) {
                super(cnt, 0, arr);
            }
            public View getView(final int position, View cv, ViewGroup parent) {
                ImageList2Activity.GridItemHolder holder;
                if (cv == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    cv = inflater.inflate(itemLayoutId, null);

                    holder = new ImageList2Activity.GridItemHolder();

                    holder.thumbnail = (SquareImageView) cv.findViewById(imageId);
                    holder.countLabel = (TextView) cv.findViewById(countId);

                    cv.setTag(holder);
                } else {
                    holder = (ImageList2Activity.GridItemHolder) cv.getTag();
                }

                // A recycled cell may still show an earlier pick, so its state is cleared before
                // the current pick state is applied.
                holder.thumbnail.setChecked(false);

                holder.countLabel.setVisibility(View.INVISIBLE);
                holder.countLabel.setText("");

                // Check if this is an image to set selected
                for (int i =0; i < selectedPositions.size(); i++) {
                    // The pick's index in the list gives its rank; position 9 at index 1 shows 2.
                    if (position == selectedPositions.get(i)) {
                        holder.thumbnail.setChecked(true);

                        holder.countLabel.setVisibility(View.VISIBLE);
                        holder.countLabel.setText("" + (i+1));

                        break;
                    }
                }
                ImageItem item = this.getItem(position);
                // The path on the thumbnail is what onItemClick passes to the detail screen.
                holder.thumbnail.setTag(item.path);

                // Images load from the path string, videos from a file Uri of the same path.
                if(imageMode){
                    Glide.with(ImageList2Activity.this).load(item.path).into(holder.thumbnail);
                }else {
                    Glide.with(ImageList2Activity.this).load(Uri.fromFile(new File(item.path))).into(holder.thumbnail);
                }

                return cv;
            }

        }

        adapter = new ImageGridAdapter(this, images);

        int defaultColor;

        SharedPreferences sharedPreferences = getSharedPreferences("defaultPref", 0);
        String backgroundMode = sharedPreferences.getString("backgroundMode", "");

        if (backgroundMode.equals("1")) {
            if (version >= 23) {
                defaultColor = getResources().getColor(R.color.unusual, this.getTheme());
            } else {
                defaultColor = getResources().getColor(R.color.unusual);
            }
        } else {
            if (version >= 23) {
                defaultColor = getResources().getColor(R.color.normal, this.getTheme());
            } else {
                defaultColor = getResources().getColor(R.color.normal);
            }

        }
        // Colors the button bar with the same rule as ImageList1Activity: "1" picks unusual,
        // anything else normal.
        findViewById(R.id.buttons).setBackgroundColor(defaultColor);

        findViewById(cancelButtonId).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Cancel returns no data; ImageList1Activity forwards only RESULT_OK, so
                        // it stays open.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
        findViewById(okButtonId).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // OK returns the picks; for videos, only after their thumbnails are saved.
                        if(imageMode){
                            returnSelectedImages();
                        }else{
                            cacheThumbnailsThenReturn();
                        }
                    }
                });

        // The adapter is attached only when the album has rows; an empty or failed query leaves
        // the grid empty.
        if (images != null && images.size() > 0) {
            gridView.setAdapter(adapter);
        }


        // Created last; cell drawing and taps happen after onCreate returns, so they find it in
        // place.
        selectedPositions = new ArrayList<Integer>();
    }

    ArrayAdapter<ImageItem> adapter = null;
    /**
     * Number of picks in multi-select mode; kept equal to selectedPositions' size there and
     * compared with maxCount.
     */
    private int selectedCount=0;
}
