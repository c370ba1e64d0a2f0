/*
 * Builds one shared Retrofit instance on first use and keeps its OkHttpClient in a static field,
 * so other code can cancel every queued or running call through its dispatcher. Later calls return
 * the same instance with the same 60-second timeouts and Gson converter.
 */
package app.upload;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static Retrofit retrofit = null;

    public static OkHttpClient httpClient;
    public static Retrofit getRetrofit() {
        if (retrofit==null) {
            OkHttpClient.Builder logging = new OkHttpClient()
                    .newBuilder();
            logging.connectTimeout(60L, TimeUnit.SECONDS);
            logging.readTimeout(60L, TimeUnit.SECONDS);
            logging.writeTimeout(60L, TimeUnit.SECONDS);
            // httpClient is set only here, so it stays null until getRetrofit has run once;
            // CancelTimer reads it.
            httpClient = logging.build();

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.client(httpClient);
            builder.baseUrl("https://file.io");
            builder.addConverterFactory(GsonConverterFactory.create());

            retrofit = builder.build();
        }
        return retrofit;
    }
}
