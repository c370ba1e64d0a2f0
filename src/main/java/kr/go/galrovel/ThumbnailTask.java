/*
 * Makes any missing thumbnails in the background and then installs the grid adapter. For each item
 * whose .enc path has no thumbnailPaths entry, it passes the stripped path to
 * EncFileUtil.readEncryptedFile and decodes the bytes as a bitmap. It scales the bitmap so the
 * longer side is at most 400 pixels, writes it as a JPEG into the thumbnail folder and records the
 * path. onPostExecute runs on the UI thread: it builds the ImageAdapter over the activity's
 * mediaItems, sets it on the RecyclerView and dismisses the search dialog.
 */
package kr.go.galrovel;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import kr.go.galrovel.crypto.EncFileUtil;

import java.io.File;
import java.io.FileOutputStream;

class ThumbnailTask extends AsyncTask<Void, Void, Void> {
    final ScanRunnable scanRunnable;

    ThumbnailTask(ScanRunnable scanRunnable) {
        this.scanRunnable = scanRunnable;
    }

    protected Void doInBackground(Void... data) {
        for (int i = 0; i < scanRunnable.activity.mediaItems.size(); i++) {
            SafetyReportGalleryActivity.MediaItem mediaItem = scanRunnable.activity.mediaItems.get(i);
            File file = mediaItem.getFile();

            String path = file.getPath();

            if (!scanRunnable.activity.thumbnailPaths.containsKey(path)) {
                byte[] decryptedData = EncFileUtil.readEncryptedFile(EncFileUtil.stripEncExtension(path));

                // A null read or an undecodable byte array skips the item, so it stays without a
                // thumbnail for this scan.
                if (decryptedData != null) {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length);

                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int newWidth = width;
                        int newHeight = height;

                        // Landscape over 400 wide: 1600x1200 gives a height of 1200*400/1600 =
                        // 300, so the thumbnail is 400x300.
                        if (width > height && width > 400) {
                            newHeight = (int)(((float)height * 400) / width);
                            newWidth = 400;
                        }

                        // Portrait over 400 tall: 900x1200 gives a width of 900*400/1200 = 300, so
                        // the thumbnail is 300x400.
                        if (width < height && height > 400) {
                            newWidth = (int) (((float)width * 400) / height);
                            newHeight = 400;
                        }

                        if (width == height && width > 400) {
                            newWidth = 400;
                            newHeight = 400;
                        }

                        if (width == height && width <= 400) {
                            newWidth = width;
                            newHeight = height;
                        }

                        // Images already within 400 on both sides keep a scale of 1, so they are
                        // copied at full size.
                        float scaleWidth = (float) newWidth / bitmap.getWidth();
                        float scaleHeight = (float) newHeight / bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleHeight);

                        Bitmap thmbnailBitmap =
                                Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        try {
                            // For example, ".../media/photo/a.jpg.enc" becomes
                            // ".../media/photo/thumbnail/a.jpg". The "photo" replacement acts only
                            // on the directory part, never on the file name.
                            String parentPath = file.getParent();
                            String baseName = file.getName().replace(".enc", "");
                            String thumbName = parentPath.replace("photo", "photo/thumbnail") + File.separator + baseName;
                            File thumbfile = new File(thumbName);
                            FileOutputStream out = new FileOutputStream(thumbfile);
                            // The thumbnail is written as a JPEG at quality 100. An IO failure is
                            // logged, and no map entry is added for that item.
                            thmbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();

                            // The key rebuilt here equals the original path when ".enc" appears
                            // only at the end of the name. That is what lets onBindViewHolder find
                            // the thumbnail.
                            String photoName = new File(parentPath, baseName).getPath();
                            scanRunnable.activity.thumbnailPaths.put(photoName + ".enc", thumbName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return null;
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The adapter is created only after every thumbnail pass, so the select-all box does
        // nothing before this point.
        scanRunnable.activity.adapter = scanRunnable.activity.new ImageAdapter(scanRunnable.activity, scanRunnable.activity.mediaItems);
        scanRunnable.recyclerView.setAdapter(scanRunnable.activity.adapter);

        AlertDialog searchProgressDialog = scanRunnable.activity.searchProgressDialog;
        if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
            try {
                scanRunnable.activity.searchProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
