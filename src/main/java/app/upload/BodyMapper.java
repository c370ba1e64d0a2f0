package app.upload;

import n.d0;

public class BodyMapper implements e.a.m.d_2 {
    @Override
    public Object apply(Object obj) {
        // The input must be a d0; anything else throws ClassCastException.
        d0 body = (d0) obj;
        return body.d();
    }

    public BodyMapper(DownloadClient client) {
    }
}
