/*
 * Handles the server reply for one attachment sent by UploadClient.uploadNext. A reply has to pass
 * three checks to count as stored: its JSON head must carry result_code 200, the body's first
 * attachFiles entry must parse, and that entry's fileSize must be positive. A stored reply is
 * appended to the uploader's uploadedFiles, a message is posted to the main thread, and uploadNext
 * is called again after a 300 ms timer, which continues the chain. Every other outcome clears
 * uploadedFiles, posts an error message and sets the report's result to "fail", so the chain stops
 * there.
 */
package app.upload;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentUploadCallback implements retrofit2.Callback<JsonElement> {

    public final UploadClient uploader;
    /**
     * index is captured when the call is made, and the error paths blank attachmentPaths at this
     * slot. The message titles instead read the uploader's live currentIndex.
     */
    public final int index;
    public AttachmentUploadCallback(UploadClient uploader, int currentIndex) {
        this.uploader = uploader;
        this.index = currentIndex;
    }

    @Override
    public void onResponse(retrofit2.Call<JsonElement> call, retrofit2.Response<JsonElement> response) {
        if (response.isSuccessful()) {

            JsonElement json = response.body();
            try {
                // The Gson tree is turned into text and parsed again with org.json. A missing
                // head, body, result_code or fileSize throws JSONException, which the catch below
                // handles.
                JSONObject responseBody = new JSONObject(json.toString());
                JSONObject head = (JSONObject)responseBody.get("head");
                JSONObject body = (JSONObject)responseBody.get("body");
                String resultCode = head.getString("result_code");
                if (resultCode.equalsIgnoreCase("200")) {
                    JSONArray uploadedAttchFiles = body.getJSONArray("attachFiles");
                    // Only the first attachFiles entry is kept. An empty array throws
                    // JSONException, which ends the chain with a message and a "fail" result.
                    JSONObject uploadedObj = uploadedAttchFiles.getJSONObject(0);
                    long uploadedFileSize = uploadedObj.getLong("fileSize");
                    // The integer sum is computed before string concatenation, so with
                    // currentIndex 0 the title starts with "1".
                    String title = uploader.currentIndex + 1 + "번째 첨부파일 전송완료.";
                    if (uploadedFileSize>0) {
                        uploader.uploadedFiles.add(uploadedObj);
                        String message = "";
                        new Handler(Looper.getMainLooper()).post(uploader.new MessageTask(title, message, true, false));
                        // Retrofit on Android delivers this callback on the main thread, so the
                        // timer runs there. onTick does nothing because the interval equals the
                        // duration, and only onFinish matters.
                        CountDownTimer timer = new CountDownTimer(300, 300) {
                            @Override
                            public void onTick(long l) {

                            }
                            @Override
                            public void onFinish() {
                                uploader.uploadNext();
                            }
                        };
                        timer.start();
                    } else {
                        // A fileSize of zero or less counts as a failed store. All earlier
                        // successes are dropped too, and uploadNext is not called, so submit never
                        // runs.
                        uploader.uploadedFiles.clear();
                        String message = "첨부파일 서버에 저장중 오류(size="  + uploadedFileSize + ")";
                        new Handler(Looper.getMainLooper()).post(uploader.new MessageTask(title, message, false, false));
                        uploader.report.result = "fail";
                    }
                } else {
                    // A non-200 result_code fails the chain the same way and shows that code in
                    // the message.
                    if (uploader.uploadedFiles != null)
                        uploader.uploadedFiles.clear();
                    String title = uploader.currentIndex + 1 + "번째 첨부파일 전송중.";
                    String message = "첨부파일 전송중 오류 발생.(code=" + resultCode + ")";
                    new Handler(Looper.getMainLooper()).post(uploader.new MessageTask(title, message, false, false));
                    uploader.report.result = "fail";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (uploader.uploadedFiles != null)
                    uploader.uploadedFiles.clear();
                String title = uploader.currentIndex + 1 + "번째 첨부파일 전송중.";
                String message = "첨부파일 전송중 오류 발생.";
                new Handler(Looper.getMainLooper()).post(uploader.new MessageTask(title, message, false, false));
                uploader.report.result = "fail";
            }
        } else {
            // A non-2xx HTTP status lands here. Unlike onFailure, it sets the result without
            // calling listener.onFailure.
            uploader.attachmentPaths[index] = "";
            uploader.uploadedFiles.clear();
            String title = uploader.currentIndex + 1 + "첨부파일 전송중.";
            String message = uploader.currentIndex + 1 + "첨부파일 전송중 오류가 발생하였습니다.";
            new Handler(Looper.getMainLooper()).post(uploader.new MessageTask(title, message, false, false));
            uploader.report.result = "fail";
        }
    }

    @Override
    public void onFailure(retrofit2.Call<JsonElement>  call, Throwable t) {
        // Calls cancelled through the shared dispatcher, as CancelTimer does, arrive here and only
        // log. The canceller sets the report state.
        if (call.isCanceled()) {
            Log.i("ddddddddd", "dddddddddd fileTransfer cancelled");
        } else {
            uploader.attachmentPaths[index] = "";
            uploader.uploadedFiles.clear();
            String title = uploader.currentIndex + 1 + "첨부파일 전송중.";
            String message = uploader.currentIndex + 1 + "첨부파일 전송중 오류가 발생하였습니다.(NA)";
            new Handler(Looper.getMainLooper()).post(uploader.new MessageTask(title, message, false, false));
            uploader.report.result = "fail";
            // This network-failure branch is the only one that calls the listener's onFailure.
            uploader.listener.onFailure();
        }
    }
}
