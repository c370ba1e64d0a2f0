package app.upload;

import okhttp3.ResponseBody;

public class BodyMapper implements io.reactivex.functions.Function {
    @Override
    public Object apply(Object obj) {
        // The input must be a ResponseBody; anything else throws ClassCastException.
        ResponseBody body = (ResponseBody) obj;
        return body.byteStream();
    }

    public BodyMapper(DownloadClient client) {
    }
}
