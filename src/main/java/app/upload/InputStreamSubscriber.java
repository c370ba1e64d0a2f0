package app.upload;

import java.io.InputStream;

public class InputStreamSubscriber implements e.a.g_2 {

    public InputStreamSubscriber(DownloadClient client) {
    }

    @Override
    public void a(e.a.k.b_2 d) {

    }

    @Override
    public void c(Object object) {
        // The argument must be an InputStream; any other type throws ClassCastException.
        InputStream inputStream = (InputStream)object;


    }

    @Override
    public void b(Throwable t) {

    }

    @Override
    public void onComplete() {

    }
}
