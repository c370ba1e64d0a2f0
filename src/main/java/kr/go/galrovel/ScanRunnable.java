/*
 * Runs on the main thread after onCreate's delay. loadFiles creates the folders and fills
 * mediaItems before ThumbnailTask reads them.
 */
package kr.go.galrovel;

import androidx.recyclerview.widget.RecyclerView;

class ScanRunnable implements Runnable {
    final SafetyReportGalleryActivity activity;
    final RecyclerView recyclerView;

    ScanRunnable(SafetyReportGalleryActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void run() {
        this.activity.loadFiles();

        new ThumbnailTask(this).execute();
    }

}
