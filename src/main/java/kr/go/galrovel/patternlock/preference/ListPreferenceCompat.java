/*
 * A ListPreference whose setValue makes sure listeners hear about a real change on every API
 * level. On API 19 and up it relies on the platform setValue alone. Below 19 it compares the old
 * and new values and calls notifyChanged itself when they differ. The constructors only forward to
 * ListPreference.
 */
package kr.go.galrovel.patternlock.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreferenceCompat extends ListPreference {
    @TargetApi(21)
    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(21)
    public ListPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceCompat(Context context) {
        super(context);
    }

    @Override
    public void setValue(String value) {
        if (Build.VERSION.SDK_INT >= 19) {
            super.setValue(value);
        } else {
            // Older platforms do not notify listeners when the value changes
            String origValue = getValue();
            super.setValue(value);
            // TextUtils.equals treats two nulls as equal, so changing null to null or "a" to "a"
            // sends no notification, while "a" to "b" does.
            if (!TextUtils.equals(value, origValue)) {
                notifyChanged();
            }
        }
        
    }
}
