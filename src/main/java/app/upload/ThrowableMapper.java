/*
 * RxJava function for error items: it casts the input to Throwable and returns null.
 */
package app.upload;

public class ThrowableMapper implements io.reactivex.functions.Function {

    public ThrowableMapper(DownloadClient client) {
    }

    @Override
    public Object apply(Object obj) {
        Throwable throwable = (Throwable) obj;
        return null;
    }
}
