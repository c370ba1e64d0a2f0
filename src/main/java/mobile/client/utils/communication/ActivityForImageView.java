/*
 * Shows one image in a title-less activity and lets the user save it. The intent supplies the
 * image address in origin, a file name, and two texts for the progress dialog. Glide loads origin
 * into the view and shows a spinning placeholder until the image arrives. The download button
 * builds a DownloadClient and runs its request through an RxJava chain: the network call runs on
 * the io scheduler, body mapping and file saving run on the computation scheduler, errors are
 * mapped to a value, and the result reaches a subscriber on the main thread that shares the same
 * client.
 */
package mobile.client.utils.communication;

import kr.go.galrovel.R;
import app.upload.BodyMapper;
import app.upload.DownloadClient;
import app.upload.FileSaver;
import app.upload.InputStreamSubscriber;
import app.upload.ImageDownloadProgressDialog;
import app.upload.ThrowableMapper;
import app.upload.ViewRef;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ActivityForImageView extends Activity {

    public ImageView imageView;

    public String showMsg, storagePos;

    public static final int DEFAULT_VALUE = 0;

    public ImageDownloadProgressDialog progressDialog; // 다운로드 진행과정을 보여줄 ProgressDialog

    /**
     * Replaced on every download press; the mapper, saver, error mapper and subscriber in that
     * chain all receive this client.
     */
    public DownloadClient downloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        String origin = intent.getStringExtra("origin");
        String fileName = intent.getStringExtra("fileName");
        // Kept in fields because the download listener reads them after onCreate has returned.
        showMsg = intent.getStringExtra("showMsg");
        storagePos = intent.getStringExtra("storagePos");

        // 타이틀 바 없애기
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above must run before setContentView, or the window rejects the
        // feature.
        setContentView(R.layout.activity_for_image_view);

        imageView = (ImageView) findViewById(R.id.imageView);

        Button buttonClose = (Button)findViewById(R.id.close);

        buttonClose.setOnClickListener(new View.OnClickListener() { // 끝내기 버튼

            public void onClick(View v) {

                finish();
            } });

        Button buttonDownload = (Button)findViewById(R.id.download);

        buttonDownload.setOnClickListener(new View.OnClickListener() { // 파일 다운로드 버튼

            public void onClick(View v) {

                // A fresh client is built per press, so repeated presses start independent
                // downloads.
                downloader= new DownloadClient(getApplicationContext(), origin, fileName, new ViewRef(ActivityForImageView.this));

                // 다운로드 요청 후 결과를 구독
                downloader.service.downloadFile(origin).subscribeOn(Schedulers.io())
                        .map(new BodyMapper(downloader)).observeOn(Schedulers.computation())
                        .doOnNext(new FileSaver(downloader)).observeOn(AndroidSchedulers.mainThread())
                        .onErrorReturn(new ThrowableMapper(downloader))
                        .subscribe(new InputStreamSubscriber(downloader));

                // A new dialog is made per press; back and outside touches cannot dismiss it.
                progressDialog = new ImageDownloadProgressDialog(ActivityForImageView.this);
                progressDialog.setCancelable(false); // 진행중 취소 불가능
                progressDialog.setCanceledOnTouchOutside(false); // 바깥 터치로 취소 불가능

                progressDialog.show();

                progressDialog.informText.setText(showMsg);
                progressDialog.storagePosText.setText(storagePos);
            } });

        // Placeholder spinner with an 8 px stroke, a 60 px radius and an opaque grey colour;
        // without start() it would not animate.
        CircularProgressDrawable drawable = new CircularProgressDrawable(this);

        drawable.setStrokeWidth(8f);
        drawable.setCenterRadius(60f);
        drawable.setColorSchemeColors(0xffcccccc);
        drawable.start();

        RequestOptions options = new RequestOptions()
                .placeholder(drawable);

        // Loads through the application context, so the request is not bound to this activity's
        // lifecycle.
        Glide.with(getApplicationContext()).load(origin).apply(options).into(imageView);
    }
}
