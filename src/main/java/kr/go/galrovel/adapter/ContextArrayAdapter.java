/*
 * ArrayAdapter base that keeps the Context passed to its constructor in its own field and returns
 * that object from getContext, so subclasses get back exactly the Context they supplied.
 */
package kr.go.galrovel.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter that keeps and returns the context it was created with.
 */
public abstract class ContextArrayAdapter<T> extends ArrayAdapter<T> {
    private Context context;

    public ContextArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }
}
