/*
 * Shows the device's media albums as a grid, one cell per bucket with a cover picture and an item
 * count, and hands the chosen album to ImageList2Activity. onCreate reads the picker options from
 * string extras, picks images or videos, and builds the shared directories list once. On SDK 28
 * and below the provider query does the grouping, and above that the rows are counted in memory.
 * GridAdapter draws from that list, and onItemClick forwards the album name and options to the
 * second screen. A RESULT_OK reply from that screen is passed straight back to this activity's
 * caller, and the cancel button returns an empty JSON array.
 */
package kr.go.galrovel.samples.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import kr.go.galrovel.R;

import mobile.client.android.library.core.common.ParameterMap;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractFragmentActivity;

import org.json.JSONArray;

public class ImageList1Activity extends AbstractFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Picker options set from intent extras in onCreate and forwarded in onItemClick as "Y"/"N"
     * strings or decimal text; maxCount stays 0 when no extra is given.
     */
    public boolean singleMode = true;
    public boolean imageMode = true;
    public boolean zoomMode = false;
    public boolean detailMode = false;
    public int columns = 3;
    private int maxCount = 0;

    /**
     * Resource ids looked up by name in resolveResourceIds, which must run before setContentView
     * and findViewById use them.
     */
    private int layoutId = 0;
    private int gridViewId = 0;
    private int cancelButtonId = 0;

    /**
     * Albums shown by GridAdapter and indexed by grid position in onItemClick; assigned once in
     * onCreate before the adapter is attached.
     */
    ArrayList<DirectoryItem> directories = null;

    /**
     * Asks the provider for one row per bucket name, holding the bucket name, a row count and the
     * greatest DATA path, and wraps each row in a DirectoryItem in query order.
     */
    private ArrayList<DirectoryItem> queryAlbumsGrouped(boolean isImage) {
        final ArrayList<DirectoryItem> directories = new ArrayList<>();
        Cursor cursor = null;
        String projection[];
        Uri uri;
        if (isImage) {
            projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "sum(1)", "max(" + MediaStore.Images.Media.DATA + ")"};
            uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            projection = new String[]{MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "sum(1)", "max(" + MediaStore.Video.Media.DATA + ")"};
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        // The selection text closes the parenthesis the provider puts around a selection and
        // appends a group by on the bucket name, so the sum and max columns are computed per
        // album.
        cursor = getContentResolver().query(uri, projection, " 1 = 1" + ") group by ( " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                int count = cursor.getInt(1);
                // Cover is the path that sorts last as text, not by date; a bucket of /x/a.jpg and
                // /x/b.jpg gets /x/b.jpg.
                String tmp = cursor.getString(2);
                DirectoryItem item = new DirectoryItem(name, count, tmp);
                directories.add(item);
            }
            cursor.close();
        }
        return directories;
    }

    /**
     * Builds the same album list by reading every media row and tallying per bucket name; the
     * first row seen for a bucket supplies its cover path. Rows Camera/a, Shots/b, Camera/c give
     * Camera with count 2 and cover a, and Shots with count 1. Albums come out in HashMap key
     * order, not query order.
     */
    private ArrayList<DirectoryItem> queryAlbumsScanned(boolean isImage) {
        final ArrayList<DirectoryItem> directories = new ArrayList<>();

        final HashMap<String, DirectoryItem> directoryInfo = new HashMap<>();
        final HashMap<String, Integer> checker = new HashMap<>();

        Cursor cursor = null;
        String projection[];
        Uri uri;
        if (isImage) {
            projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
            uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            projection = new String[]{MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA};
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String tmp = cursor.getString(1);
                if (directoryInfo.get(name) == null) {
                    DirectoryItem item = new DirectoryItem(name, 1, tmp);
                    directoryInfo.put(name, item);
                } else {
                    DirectoryItem item = directoryInfo.get(name);
                    // The map holds the same object, so incrementing it is enough; the put stores
                    // it again unchanged.
                    item.setCount(item.getCount() + 1);
                    directoryInfo.put(name, item);
                }
            }
            Set<String> keys = directoryInfo.keySet();
            for (String key : keys) {
                directories.add(directoryInfo.get(key));
            }
            cursor.close();
        }
        return directories;
    }

    /**
     * getIdentifier resolves names at run time and yields 0 when no resource has that name.
     */
    private void resolveResourceIds(Context context) {
        Resources resources = context.getResources();
        layoutId = resources.getIdentifier("activity_imagelist", "layout", context.getPackageName());
        gridViewId = resources.getIdentifier("gridview", "id", context.getPackageName());
        cancelButtonId = resources.getIdentifier("cancelBtn", "id", context.getPackageName());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 61447 is the request code onItemClick uses, so a confirmed pick on the second screen is
        // handed unchanged to this activity's caller and both screens close; other results go to
        // the base class.
        if (resultCode == RESULT_OK && requestCode == 61447) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cell adapter over the activity's directories list; position is also the item id.
     */
    private class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GridAdapter(Context ctxt) {
            inflater = LayoutInflater.from(ctxt);
        }

        @Override
        public int getCount() {
            return (directories.size());
        }

        @Override
        public Object getItem(int position) {
            return (directories.get(position));
        }

        @Override
        public long getItemId(int position) {
            return (position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder;
            // Inflates and builds a holder only when no recycled view is offered; the holder is
            // kept as the view's tag so later reuse skips the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_item, parent, false);
                holder = new GridViewHolder();
                holder.picture = convertView.findViewById(R.id.picture);
                holder.label = convertView.findViewById(R.id.text);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            DirectoryItem item = (DirectoryItem) getItem(position);
            convertView.setTag(holder);
            if (imageMode) {
                // Images load from the path string, while videos load from a file Uri built from
                // the same cover path.
                Glide.with(ImageList1Activity.this).load(item.getCoverPath()).into(holder.picture);
            } else {
                Glide.with(ImageList1Activity.this).load(Uri.fromFile(new File(item.getCoverPath()))).into(holder.picture);
            }
            // An album Camera with 12 files shows "Camera" and "12 item(s)" on two lines.
            holder.label.setText(String.format("%s \n%d item(s)", item.getName(), item.getCount()));
            return (convertView);
        }
    }

    static class GridViewHolder {
        ImageView picture;
        TextView label;
    }

    /**
     * One album: bucket name, file count and cover path; count changes only while
     * queryAlbumsScanned tallies rows.
     */
    public class DirectoryItem {
        private String name;
        private int count = 0;
        private String coverPath;

        public DirectoryItem(String name, int count, String coverPath) {
            this.name = name;
            this.count = count;
            this.coverPath = coverPath;
        }

        public String getCoverPath() {
            return coverPath;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SDK level is read once for the color calls below.
        final int version = Build.VERSION.SDK_INT;

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.resolveResourceIds(this);

        setContentView(layoutId);

        Intent intent = getIntent();

        if (intent != null) {

            // Extras arrive as strings; columns must be decimal text such as "4".
            if (intent.getStringExtra("columns") != null) {
                columns = Integer.parseInt(intent.getStringExtra("columns"));
            }
            if (intent.getStringExtra("detailMode") != null) {
                // Only the exact text "Y" turns a mode on; any other value turns it off.
                detailMode = intent.getStringExtra("detailMode").equals("Y");
            }
            if (intent.getStringExtra("zoomMode") != null) {
                zoomMode = intent.getStringExtra("zoomMode").equals("Y");
            }
            // An unparsable maxCount becomes 0, which ImageList2Activity takes as no cap.
            if (intent.getStringExtra("maxCount") != null) {
                String str_maxCount = intent.getStringExtra("maxCount");
                try {
                    maxCount = Integer.parseInt(str_maxCount);
                } catch (NumberFormatException e) {
                    Logger.e(e);
                    maxCount = 0;
                }
            }
            Logger.debug("test", "maxCount: " + maxCount);
            String mediaType = intent.getStringExtra("mediaType");

            // single_image, multi_image and single_video set both flags; any other non-null value
            // means multiple videos, and no extra leaves single image.
            if (mediaType != null) {
                if (mediaType.equals("single_image")) {
                    singleMode = true;
                    imageMode = true;
                } else if (mediaType.equals("multi_image")) {
                    singleMode = false;
                    imageMode = true;
                } else if (mediaType.equals("single_video")) {
                    singleMode = true;
                    imageMode = false;
                } else {
                    singleMode = false;
                    imageMode = false;
                }
            }
        }

        //모드에 따른 백그라운드 설정
        SharedPreferences sharedPreferences = getSharedPreferences("defaultPref", 0);
        // backgroundMode "1" picks the unusual color and any other value, or none, the normal one;
        // SDK 23 and up use the theme-aware getColor.
        String backgroundMode = sharedPreferences.getString("backgroundMode", "");
        int defaultColor;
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
        findViewById(R.id.buttons).setBackgroundColor(defaultColor);

        // Above SDK 28 the scan-and-count query is used instead of the grouped provider query.
        if (Build.VERSION.SDK_INT > 28) {
            directories = queryAlbumsScanned(imageMode);
        } else {
            directories = queryAlbumsGrouped(imageMode);
        }


        // Cancel still reports RESULT_OK, with "images" set to the text of an empty JSON array, so
        // the caller sees an empty selection rather than a cancellation.
        findViewById(cancelButtonId).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        JSONArray new_images = new JSONArray();

                        Intent data = new Intent();
                        data.putExtra("images", new_images.toString());

                        ImageList1Activity.this.setResult(Activity.RESULT_OK, data);
                        ImageList1Activity.this.finish();
                    }
                });

        GridView gv = (GridView) findViewById(gridViewId);

        // The adapter reads directories, so that list must be filled before this line.
        gv.setAdapter(new GridAdapter(this));

        gv.setOnItemClickListener(ImageList1Activity.this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Passes the tapped album's bucket name as "dir" plus every option as a string;
        // ImageList2Activity reads each of them.
        Intent i = new Intent(this, ImageList2Activity.class);
        i.putExtra("dir", directories.get(position).getName());
        i.putExtra("detailMode", this.detailMode ? "Y" : "N");
        i.putExtra("zoomMode", this.zoomMode ? "Y" : "N");
        i.putExtra("columns", "" + this.columns);
        i.putExtra("singleMode", this.singleMode ? "Y" : "N");
        i.putExtra("imageMode", this.imageMode ? "Y" : "N");
        i.putExtra("maxCount", String.valueOf(maxCount));
        // Same request code that onActivityResult checks before forwarding the result.
        startActivityForResult(i, 61447);
    }


    @Override
    public ParameterMap getParameters() {
        // Returns null; this screen supplies no parameters.
        return null;
    }
}
