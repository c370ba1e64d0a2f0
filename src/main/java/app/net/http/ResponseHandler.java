/*
 * Receives a request's lifecycle on the main looper and turns it into callbacks that subclasses
 * override. A worker posts messages 0 to 3 through the post methods, and handleMessage routes a
 * response to dispatchResponse and an exception to handleFailure. dispatchResponse classifies the
 * status and reads the body on an AsyncTask thread through readBody, so onSuccess and
 * onFailureWithBody run off the main looper. The charset field is shared by construction and every
 * body read.
 */
package app.net.http;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;

import mobile.client.android.library.core.common.NetworkMessages.ErrorMessages;

import app.net.stream.bom.BomDetectingStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 응답 헨들러
 *
 */
public class ResponseHandler
    extends Handler {

  /**
   * Empty means the platform default charset. A charset parameter in a response's Content-Type
   * overwrites it, and the new value stays for later reads by this handler.
   */
  private String charset = "";

  /**
   * 생성자
   */
  public ResponseHandler () {
    // Bound to the main looper, so messages posted from worker threads are handled there,
    // whichever thread created the handler.
    super(Looper.getMainLooper());
  }

  /**
   * 생성자
   * 
   * @param encoding
   *          전송 캐릭셋
   */
  public ResponseHandler (String encoding) {
    this();
    charset = encoding;
  }

  /**
   * Success [Success,handleResponse]
   * 
   * @param headers
   *          응답 헤더
   * @param responseBody
   *          응답 바디
   */
  public void onSuccess (Header[] headers, String responseBody) {
  }

  /**
   * Failure
   * 
   * @param statusCode
   *          오류 코드 값
   * @param error
   *          오류
   */
  public void onFailure (int statusCode, Throwable error) {

  }

  /**
   * 시작 작동하지 않음.
   */
  public void onStart () {
  }

  /**
   * 종료
   */
  public void onFinish () {
  }

  /**
   * 응답 바디를 읽습니다.
   * 
   * @param paramHttpResponse
   *          응답 데이터
   * @throws java.io.IOException
   */
  protected String readBody (HttpResponse paramHttpResponse) throws IOException {
    // A null response yields an empty body. A read failure goes to the caller; any other failure
    // below returns empty.
    if (paramHttpResponse == null)
      return "";
    StringBuffer sb = new StringBuffer();
    HttpEntity httpEntity = paramHttpResponse.getEntity();

    String result = "";

    try {
      // The stream detects a byte order mark, and skipBom below drops it before the text is
      // decoded.
      BomDetectingStream bom = new BomDetectingStream(httpEntity.getContent());
      try {
      DebugLog.log("detected BOM: " + bom.getBom().toString());

      try {
        // For example, "text/plain; charset=EUC-KR" yields EUC-KR. A missing Content-Type header
        // throws here and is ignored, which keeps the current charset.
        String contentType = httpEntity.getContentType().getValue();
        String[] contentTypeValues = contentType.split(";");
        for (String data : contentTypeValues) {
          String filterdata = data.trim();
          if (filterdata.toLowerCase().startsWith("charset=")) {
            charset = filterdata.substring(8);
          }
        }
      } catch (Exception e) {

      }

      // An unknown charset name throws UnsupportedEncodingException, an IOException, which the
      // outer catch rethrows to the caller.
      InputStreamReader isr = charset.length() > 0 ? new InputStreamReader(bom, charset)
                                                   : new InputStreamReader(bom);
      BufferedReader br = new BufferedReader(isr);
      String str;
      bom.skipBom();
      // Line breaks are dropped, so a two-line body a and b becomes "ab".
      while ((str = br.readLine()) != null) {
        sb.append(str);
      }
      br.close();
      isr.close();
      } finally {
        // Closes the entity stream on every path, including failed reads.
        bom.close();
      }

      result = sb.toString();

    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    catch (Exception e) {

      e.printStackTrace();
    }
    return result;

  }

  /**
   * 오류 처리
   * 
   * @param errorRespose
   *          오류
   */
  protected void handleFailure (Throwable errorRespose) {
    errorRespose.printStackTrace();

    // Connect timeouts map to 9996 and socket read timeouts to 9998, and every other throwable
    // becomes 9997. Each is wrapped in an HttpResponseException that carries the matching message.
    if (errorRespose instanceof ConnectTimeoutException) {

      onFailure(9996,
                new HttpResponseException(9996,
                                          ErrorMessages.networkConnectionError));

    } else if (errorRespose instanceof SocketTimeoutException) {
      onFailure(9998,
                new HttpResponseException(9998,
                                          ErrorMessages.networkTimeout));

    } else {
      onFailure(9997,
                new HttpResponseException(9997,
                                          ErrorMessages.networkError));
    }

  }

  protected void dispatchResponse (HttpResponse paramHttpResponse) {

    int sdkVersion = Build.VERSION.SDK_INT;

    StatusLine status = paramHttpResponse.getStatusLine();
    paramHttpResponse.setStatusCode(status.getStatusCode());
    // Exposes the status as a status_code header, so onSuccess finds it among the headers from
    // getAllHeaders.
    paramHttpResponse.addHeader("status_code", "" + status.getStatusCode());

    // 301, 302 and 307 are handled like a 200 and their body goes to onSuccess. A 404, for
    // example, goes to the next branch.
    if (status.getStatusCode() == 302 || status.getStatusCode() == 307
        || status.getStatusCode() == 301) {

      // executeOnExecutor exists from API 11 and runs the read in the thread pool rather than the
      // serial executor.
      if (sdkVersion >= 11) {
        new SuccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new HttpResponse[] { paramHttpResponse, null, null });
      } else {
        new SuccessTask().execute(new HttpResponse[] { paramHttpResponse, null, null });
      }
    } else if (status.getStatusCode() >= 300) {
      // Failure is reported first without a body, and ErrorBodyTask then reads the body and
      // reports it again. For example, a 500 gives onFailure(500, ...) followed by
      // onFailureWithBody(500, ..., body).
      onFailure(status.getStatusCode(),
                new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
      new ErrorBodyTask().execute(new HttpResponse[] { paramHttpResponse, null, null });

    } else {
      if (sdkVersion >= 11) {
        new SuccessTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new HttpResponse[] { paramHttpResponse, null, null });
      } else {
        new SuccessTask().execute(new HttpResponse[] { paramHttpResponse, null, null });
      }
    }
  }

  private class SuccessTask
      extends AsyncTask<HttpResponse, Void, Void> {
    protected Void doInBackground (HttpResponse... params) {
      try {
        Header[] headers = params[0].getAllHeaders();
        // Runs on the task's background thread. A body read failure becomes onFailure with 9997
        // instead of onSuccess.
        onSuccess(headers, readBody(params[0]));

      } catch (IOException e) {
        onFailure(9997, e);

      }
      return null;
    }
  }

  private class ErrorBodyTask
      extends AsyncTask<HttpResponse, Void, Void> {
    protected Void doInBackground (HttpResponse... params) {
      try {
        if (params != null) {
          StatusLine status = params[0].getStatusLine();
          onFailureWithBody(status.getStatusCode(),
                            new HttpResponseException(status.getStatusCode(),
                                                      status.getReasonPhrase()),
                            readBody(params[0]));
        }
      } catch (IOException e) {
        onFailure(9997, e);
      }
      return null;
    }
  }

  @Override
  public void handleMessage (Message msg) {
    // Codes match the post methods: 0 is a response, 1 an error, 2 start and 3 finish. Other codes
    // are ignored.
    switch (msg.what) {
    case 0:
      dispatchResponse((HttpResponse) msg.obj);
      break;
    case 1:
      Throwable localThrowable = (Throwable) msg.obj;
      handleFailure(localThrowable);
      break;
    case 2:
      onStart();
      break;
    case 3:
      onFinish();
    }
  }

  public void postError (Throwable paramThrowable) {
    // Logs only the cause, which may be null even when the throwable has a message.
    Logger.d("", "ErrorMessage:" + paramThrowable.getCause());
    Message localMessage = obtainMessage(1, paramThrowable);
    sendMessage(localMessage);
  }

  public void postFinish () {
    Message localMessage = obtainMessage(3);
    sendMessage(localMessage);
  }

  public void postResponse (HttpResponse paramHttpResponse) {
    Message localMessage = obtainMessage(0, paramHttpResponse);
    sendMessage(localMessage);
  }

  public void postStart () {
    Message localMessage = obtainMessage(2);
    sendMessage(localMessage);
  }

  public void onFailureWithBody (int statusCode, Throwable error, String data) {
  }
}
