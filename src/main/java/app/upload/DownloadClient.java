package app.upload;

import android.content.Context;

import java.io.IOException;

import n.c0;
import n.d0;
import n.u;
import n.v;
import n.x;

import q.n_2;
import q.s.w;

/**
 * Builds its own service whose response bodies are wrapped for progress. Reading a body then
 * reports through the listener and can dismiss the dialog.
 */
public class DownloadClient {

    public ProgressListener listener;
    public DownloadApi service;

    public Context context;
    public String fileName;

    /**
     * The url argument is not stored. The base address is fixed, and each file address is passed
     * to downloadFile per call.
     */
    public DownloadClient(Context context, String url, String fileName, ProgressListener listener) {

        this.context =  context;
        this.fileName = fileName;
        this.listener = listener;

        x.b_2 httpClient = new x.b_2();
        httpClient.e(true);
        // Every response passes through this interceptor, so bodies are wrapped before any caller
        // reads them.
        httpClient.a(new ProgressInterceptor(listener));

        x client = httpClient.b();

        n_2.b_2 builder = new n_2.b_2();
        builder.c("https://files.example/");
        builder.g(client);

        builder.a(q.q.a.h_2.d());
        builder.b(q.r.a.a_2.d());

        n_2 retrofit = builder.e();

        service = retrofit.d(DownloadApi.class);
    }


    /**
     * Replaces each response body with a ProgressResponseBody that carries this listener.
     */
    public class ProgressInterceptor implements u {
        public ProgressListener listener;

        public ProgressInterceptor (ProgressListener listener){
            this.listener =listener;

        }

        @Override
        public c0 a(u.a_2 chain) throws IOException {
            c0 originalResponse = chain.d(chain.e());
            c0.a_2 builder = originalResponse.F();
            builder.b(new ProgressResponseBody(originalResponse.d(), listener));
            return builder.c();
        }
    }

    /**
     * Type and length are forwarded unchanged from the wrapped body; only reads are intercepted.
     */
    public static class ProgressResponseBody extends d0 {

        public final d0 body;
        public final ProgressListener progressListener;
        public o.e_2 source;

        public ProgressResponseBody(d0 body, ProgressListener progressListener) {
            this.body = body;
            this.progressListener = progressListener;
        }

        @Override
        public v A() {
            return body.A();
        }

        @Override
        public long z() {
            return body.z();
        }

        @Override
        public o.e_2 D() {
            // Created once and cached, so repeated calls share one ProgressSource and its
            // bytesRead total.
            if (source == null) {
                source = o.l_2.b(new ProgressSource(this, body.D()));
            }
            return source;
        }
    }




    public interface DownloadApi {
        @w
        @q.s.f_2
        e.a.e_2<d0> downloadFile (
                @q.s.x String s);
    }

    public interface ProgressListener {
    }
}
