/*
 * Runs one HTTP request on a worker thread and reports progress to a ResponseHandler, which turns
 * each report into a message on the main looper. The handler first receives start, then finish
 * followed by either the response or the error.
 */
package app.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * 이 쓰레드는 서버 연결 처리 합니다.
 */
public class RequestRunnable implements Runnable {
  private HttpClient client;
  private HttpContext context;
  private HttpUriRequest request;
  private ResponseHandler handler;

  /**
   * 생성자
   * 
   * @param paramHttpClient
   * @param paramHttpContext
   * @param paramHttpUriRequest
   * @param paramResponseHandler
   */
  public RequestRunnable(HttpClient paramHttpClient,
                         HttpContext paramHttpContext,
                         HttpUriRequest paramHttpUriRequest,
                         ResponseHandler paramResponseHandler) {
    this.client = paramHttpClient;
    this.context = paramHttpContext;
    this.request = paramHttpUriRequest;
    this.handler = paramResponseHandler;
  }

  /**
   * 쓰레드 실행
   */
  public void run() {
    try {
      // With a null handler the request still runs, but nobody is notified of it.
      if (this.handler != null) {
        this.handler.postStart();
      }
      // Blocks this thread until the response arrives. The entity is read later by the handler.
      HttpResponse httpResponse = this.client.execute(this.request, this.context);
      if (this.handler != null) {
        // Finish is posted before the response, so onFinish runs before dispatchResponse.
        this.handler.postFinish();
        this.handler.postResponse(httpResponse);
      }
    } catch (IOException localIOException) {
      // Only IOException, IllegalStateException and IllegalArgumentException become errors. Any
      // other runtime exception propagates out of run without a finish or error message.
      if (this.handler != null) {
        this.handler.postFinish();
        this.handler.postError(localIOException);
      }
    } catch (IllegalStateException e) {
      if (this.handler != null) {
        this.handler.postFinish();
        this.handler.postError(e);
      }
    } catch (IllegalArgumentException e) {
      if (this.handler != null) {
        this.handler.postFinish();
        this.handler.postError(e);
      }
    }
  }
}
