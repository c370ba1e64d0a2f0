package app.upload;

import java.util.concurrent.TimeUnit;

import n.x;

import q.n_2;

public class ApiClient {

    public static n_2 retrofit = null;

    public static x httpClient;
    /**
     * Built lazily on the first call and cached. httpClient is only assigned here, so it stays
     * null until this has run once.
     */
    public static n_2 getRetrofit() {
        if (retrofit==null) {
            x.b_2 logging = new x()
                    .t();
            logging.c(60L, TimeUnit.SECONDS);
            logging.d(60L, TimeUnit.SECONDS);
            logging.f(60L, TimeUnit.SECONDS);
            httpClient = logging.b();

            n_2.b_2 builder = new n_2.b_2();
            builder.g(httpClient);
            builder.c("https://file.io");
            builder.b(q.r.a.a_2.d());

            retrofit = builder.e();
        }
        return retrofit;
    }
}
