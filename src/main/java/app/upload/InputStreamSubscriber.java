/*
 * RxJava Observer for the download stream. onNext expects InputStream items and throws
 * ClassCastException for anything else, and the other callbacks take no action.
 */
package app.upload;

import java.io.InputStream;

public class InputStreamSubscriber implements io.reactivex.Observer {

    public InputStreamSubscriber(DownloadClient client) {
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable d) {

    }

    @Override
    public void onNext(Object object) {
        InputStream inputStream = (InputStream)object;


    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void onComplete() {

    }
}
