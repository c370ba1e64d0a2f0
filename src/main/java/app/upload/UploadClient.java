/*
 * Runs a report submission in two phases. First, the attachments in files are uploaded one at a
 * time. Then the form built from jsonParams is posted together with the server's records of those
 * uploads. uploadNext starts the chain, each AttachmentUploadCallback success calls it again, and
 * once currentIndex passes the last file it calls submit. Progress and messages travel as
 * ProgressTask and MessageTask runnables posted to the main thread, where they call the listener.
 * report.result ends as "success", "fail" or "cancel", and "ResUpdate" is handed to
 * listener.onRetry instead.
 */
package app.upload;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import mobile.client.utils.communication.ActivityForSubmitReport;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

public class UploadClient  {
    public File[] files;
    public String[] attachmentPaths;
    /**
     * -1 means no file has started yet. uploadNext increments it before each upload, so it is the
     * index of the file in flight.
     */
    public int currentIndex = -1;
    public UploadListener listener;
    public FileApi fileService;
    public ReportApi reportService;
    public String jsonParams;
    public String endpoint;
    public String uploadUrl = "";
    /**
     * totalSize is not computed in this class; ProgressTask divides by it whenever a file total is
     * at least 1, so it must be set to the combined file size. uploadedSize sums the lengths of
     * the files already finished.
     */
    public long totalSize = 0;
    public long uploadedSize = 0;
    public ActivityForSubmitReport report;
    public CountDownTimer progressTimer;

    /**
     * partName names the multipart field that carries each file.
     */
    public String partName = "";
    public String partUrl = "";
    public HashMap<String,RequestBody> formParts = new HashMap<String,RequestBody>();
    /**
     * Holds the server's JSON entries for the attachments stored so far. submit sends their text
     * as the attachFiles part, and any attachment failure clears the list.
     */
    public ArrayList<JSONObject> uploadedFiles = new ArrayList<JSONObject>();
    /**
     * cancelled is checked when an upload timer finishes and when the chain ends, and it is reset
     * to false once acted on.
     */
    public boolean cancelled = false;

    /**
     * Counts one-second ticks of the submit progress timer and is reset when the submit call
     * returns.
     */
    public int retryCount;

    /**
     * Both services come from the shared Retrofit, so constructing one of these also creates
     * ApiClient.httpClient on first use.
     */
    public UploadClient() {
        fileService = ApiClient.getRetrofit().create(FileApi.class);
        reportService = ApiClient.getRetrofit().create(ReportApi.class);
    }

    public final void submit() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MessageTask("신고내용 접수중 입니다.", "", true, true));
        handler.post(new ProgressTask(0,1));
        // While the submit request is pending, each tick raises retryCount and posts a
        // ProgressTask with total 0. ProgressTask then reports retryCount itself as the
        // percentage, so the fifth tick shows 5. The timer lasts at most 100 seconds.
        progressTimer = new CountDownTimer(100000, 1000) {
            @Override
            public void onTick(long l) {
                retryCount++;
                int num = 1 * retryCount;
                handler.post(new ProgressTask(num, 0));
            }

            @Override
            public void onFinish() {

                // Nulling the field lets the response handlers skip their own cancel when the
                // timer has already run out.
                progressTimer.cancel();
                progressTimer = null;
            }
        };
        progressTimer.start();

        // 모든 form item을 추출
        JSONObject dataObject;
        // Only string and int values from jsonParams become form parts; longs, doubles, booleans,
        // nested objects and arrays are skipped. If the parse fails, the error is printed and the
        // request is still sent with whatever formParts already holds.
        try {
            dataObject = new JSONObject(jsonParams);
            Iterator iterator = dataObject.keys();

            //form items
            while(iterator.hasNext()){
                String key = (String)iterator.next();
                String value = "";
                RequestBody part = null;
                if (dataObject.get(key) instanceof String) {
                    value = dataObject.getString(key);
                    part = RequestBody.create(MediaType.parse("multipart/form-data"), value);
                } else if (dataObject.get(key) instanceof Integer) {
                    value = dataObject.getInt(key) + "";
                    part = RequestBody.create(MediaType.parse("multipart/form-data"), value);
                } else {
                    continue;
                }
                formParts.put(key, part);
            };
            // 업로드된 첨부파일 정보를 담은 object array
            RequestBody attachPart = RequestBody.create(MediaType.parse("multipart/form-data"), uploadedFiles.toString());
            formParts.put("attachFiles", attachPart);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // endpoint goes through @Url, so it can be a full URL or a path resolved against the
        // shared base URL.
        Call<JsonElement> call = reportService.submitReport(endpoint, formParts);
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                retryCount =0;
                cancelled = false;
                if (progressTimer!=null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
                JsonElement json = response.body();
                String statementNo;
                // Retrofit gives a null body for a non-2xx status or an empty reply, and the HTTP
                // code is shown in the detail.
                if (json == null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new UploadClient.MessageTask("신고내용 접수중 오류가 발생하였습니다.", "재전송해 주시기 바랍니다.(" + response.code() + ")", false, false));
                    report.result = "fail";
                    return;
                }
                try {
                    JSONObject responseBody = new JSONObject(json.toString());
                    JSONObject head = (JSONObject)responseBody.get("head");
                    JSONObject body = (JSONObject)responseBody.get("body");
                    String resultCode = head.getString("result_code");
                    // A result of 200 stores the server's statement number on the report, posts
                    // 100% and calls onFinished. "ResUpdate" calls onRetry and leaves
                    // report.result unchanged, and any other code fails.
                    if (resultCode.equalsIgnoreCase("200")) {
                        statementNo = body.getString("sttemntNo");
                        Handler handler = new Handler(Looper.getMainLooper());
                        report.statementNo = statementNo;
                        report.result = "success";
                        handler.post(new ProgressTask(100 ,100));
                        handler.post(new MessageTask("접수가 완료되었습니다", "", true, false));
                        UploadClient.this.listener.onFinished();
                    } else if (resultCode.equalsIgnoreCase("ResUpdate")){
                        UploadClient.this.listener.onRetry();
                    } else {
                        String detail = "재전송해 주시기 바랍니다.(" +  resultCode + ")";
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new UploadClient.MessageTask("신고내용 접수중 오류가 발생하였습니다.", detail, false, false));
                        report.result = "fail";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new UploadClient.MessageTask("신고내용 접수중 오류가 발생하였습니다.", "재전송해 주시기 바랍니다.", false, false));
                    report.result = "fail";
                }
            }

            @Override
            public void onFailure(Call<JsonElement>  call, Throwable t) {
                // Covers both network errors and cancelled calls. Unlike onResponse, it leaves
                // cancelled unchanged.
                retryCount =0;
                if (progressTimer!=null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }


                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new UploadClient.MessageTask("신고내용 접수중 오류가 발생하였습니다.", "재전송해 주시기 바랍니다.", false, false));
                report.result = "fail";
                Log.i("ddddddddd", "dddddddddddd onFailure  t: " + t.getLocalizedMessage());
            }
        });
        return;
    }

    /**
     * files must be non-null. With two files, the first call moves currentIndex to 0; the second
     * adds files[0].length() and moves to 1; the third adds files[1].length(), reaches 2, reports
     * the paths and submits. With an empty array it only reports the paths and never submits.
     */
    public final void uploadNext() {
        if (files.length > 0) {
            if (currentIndex>-1)
                uploadedSize += files[currentIndex].length();

            currentIndex++;
            if (currentIndex < files.length) {
                // For 600 ms, onTick posts a "sending" message for the next file, and the upload
                // itself starts in onFinish.
                CountDownTimer timer = new CountDownTimer(600, 300 ) {
                    @Override
                    public void onTick(long l) {
                        String detail = currentIndex + 1 + "번째 첨부파일 전송중.";
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new MessageTask(detail, "", true, false));
                    }
                    @Override
                    public void onFinish() {
                        if (!cancelled) {
                            // currentIndex is read when the timer finishes. The callback receives
                            // its own copy so that its error branch blanks the right slot.
                            RequestBody fileBody = new FileRequestBody(files[currentIndex]);
                            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData(partName, files[currentIndex].getName(), fileBody);

                            Call<JsonElement> call;
                            if (partUrl.isEmpty()) {
                                call = fileService.uploadFile(uploadUrl, fileToUpload);
                            } else {
                                call = null;
                            }
                            call.enqueue(new AttachmentUploadCallback(UploadClient.this, currentIndex));
                        } else {
                            // A cancel seen here ends the chain as "cancel" and resets the flag
                            // for the next run.
                            cancelled = false;
                            Handler handler = new Handler(Looper.getMainLooper());
                            report.result = "cancel";
                            UploadClient.this.listener.onFinished();
                        }
                    }
                };
                timer.start();

            } else {
                // The paths are reported before submit runs, and they are also reported when the
                // chain was cancelled.
                listener.onPathsUpdated(attachmentPaths);
                if (!cancelled)
                    submit();
                else
                    cancelled = false;
            }
        } else {
            listener.onPathsUpdated(attachmentPaths);
        }
    }

    public interface UploadListener {
        void onRetry();
        void onFinished();
        void onFailure();
        void onProgress(int totalProgress, int fileProgress, int fileNumber);
        void onPathsUpdated(String[] paths);
        void showMessage(String msg, String detail, boolean visible, boolean finished);
    }

    /**
     * Streams a file as the multipart body in 1 KB chunks and posts progress to the main thread
     * for each chunk. contentLength lets OkHttp send a fixed Content-Length.
     */
    public class FileRequestBody extends RequestBody {
        public File file;

        public FileRequestBody(File file) {
            this.file = file;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse( "image/*");
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long fileLength = file.length();
            int DEFAULT_BUFFER_SIZE = 1024;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            FileInputStream in = new FileInputStream(file);
            long uploaded = 0;

            try {
                int read;
                Handler handler = new Handler(Looper.getMainLooper());
                while ((read = in.read(buffer)) != -1) {
                    // Progress is posted before the chunk is counted. For a 2500-byte file the
                    // posted offsets are 0, 1024 and 2048, which ProgressTask shows as 0, 40 and
                    // 81 percent.
                    handler.post(new UploadClient.ProgressTask(uploaded, fileLength));
                    uploaded += read;
                    sink.write(buffer, 0, read);
                }

            } finally {
                in.close();
            }
        }
    }

    /**
     * When total is below 1, as in the submit timer's case, run passes offset as both percentages
     * with file number 1. Otherwise it passes the file percentage first and then the overall one.
     * Example: offset 512 of a 1024-byte file, with 2048 bytes already uploaded and totalSize
     * 4096, gives 50 and (2048+512)*100/4096 = 62.
     */
    public class ProgressTask implements Runnable {

        public long offset;
        public long total;
        public ProgressTask(long offset, long total) {
            this.offset = offset;
            this.total = total;
        }

        public void run() {
            if(this.total <1) {
                listener.onProgress((int)this.offset, (int)this.offset, 1);
            } else {
                int progress = (int)((this.offset * 100)/this.total);
                int totalPr = (int)((UploadClient.this.uploadedSize + this.offset) * 100 / totalSize);
                listener.onProgress(progress, totalPr,  currentIndex+1);
            }
        }
    }

    /**
     * Carries one message to listener.showMessage on the main thread, passing visible and finished
     * through unchanged.
     */
    public class MessageTask implements Runnable {

        public boolean visible = true;
        public boolean finished = false;
        public String message;
        public String detail;
        public MessageTask(String message, String detail, boolean visible, boolean finished) {
            this.message = message;
            this.detail = detail;
            this.visible = visible;
            this.finished = finished;
        }

        public void run() {
            listener.showMessage(message, detail, visible, finished);
        }
    }

    public interface ReportApi {
        @Multipart
        @POST
        Call<JsonElement> submitReport(@Url String url, @PartMap HashMap<String, RequestBody> formParts);
    }

    public interface FileApi {
        @Multipart
        @POST
        Call<JsonElement> uploadFile(@Url String url, @Part MultipartBody.Part file);
    }
}
