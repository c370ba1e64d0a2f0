/*
 * Sets up a Retrofit service for streaming downloads. Its OkHttp client follows redirects and
 * wraps each response body so that all reads pass through ProgressSource. Because downloadFile
 * takes its target through @Url, a full URL passed there overrides the base URL. Elsewhere,
 * BodyMapper turns a ResponseBody into its byte stream, and FileSaver writes that stream using
 * this client's context and fileName. The listener given here reaches ProgressSource through each
 * wrapped body.
 */
package app.upload;

import android.content.Context;

import java.io.IOException;

import io.reactivex.Observable;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class DownloadClient {

    public ProgressListener listener;
    public DownloadApi service;

    public Context context;
    public String fileName;

    public DownloadClient(Context context, String url, String fileName, ProgressListener listener) {

        this.context =  context;
        this.fileName = fileName;
        this.listener = listener;

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.followRedirects(true);
        // As an application interceptor it runs once per call and sees the final response after
        // redirects.
        httpClient.addInterceptor(new ProgressInterceptor(listener));

        OkHttpClient client = httpClient.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://files.example/");
        builder.client(client);

        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        service = retrofit.create(DownloadApi.class);
    }


    public class ProgressInterceptor implements Interceptor {
        public ProgressListener listener;

        public ProgressInterceptor (ProgressListener listener){
            this.listener =listener;

        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // proceed performs the request. Only the body is swapped, so the status and headers
            // pass through unchanged.
            Response originalResponse = chain.proceed(chain.request());
            Response.Builder builder = originalResponse.newBuilder();
            builder.body(new ProgressResponseBody(originalResponse.body(), listener));
            return builder.build();
        }
    }

    /**
     * Delegates the type and length to the wrapped body but reads through a single ProgressSource.
     * That source is created on the first source() call and then reused, so the byte count
     * accumulates across reads.
     */
    public static class ProgressResponseBody extends ResponseBody {

        public final ResponseBody body;
        public final ProgressListener progressListener;
        public BufferedSource source;

        public ProgressResponseBody(ResponseBody body, ProgressListener progressListener) {
            this.body = body;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ProgressSource(this, body.source()));
            }
            return source;
        }
    }




    public interface DownloadApi {
        @Streaming
        @GET
        Observable<ResponseBody> downloadFile (
                @Url String s);
    }

    /**
     * Has no methods. ProgressSource casts it to ViewRef, so the listener passed to DownloadClient
     * must be a ViewRef.
     */
    public interface ProgressListener {
    }
}
