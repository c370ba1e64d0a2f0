/*
 * Acts as a settings dialog entry that deletes the saved unlock pattern hash through
 * PatternLockUtils.clearPattern and shows a short toast. It does this only when the dialog closes
 * with a positive result; cancelling leaves the pattern in place. Each constructor passes straight
 * through to DialogPreference, and two of them are marked as needing API 21.
 */
package kr.go.galrovel.patternlock.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import kr.go.galrovel.patternlock.util.PatternLockUtils;
import kr.go.galrovel.patternlock.util.ToastUtils;

public class ClearPatternPreference extends DialogPreference {
    @TargetApi(21)
    public ClearPatternPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public ClearPatternPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClearPatternPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(21)
    public ClearPatternPreference(Context context) {
        super(context);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // positiveResult is true only when the dialog's positive button closed it; any other
        // dismissal skips the clear and the toast.
        if (positiveResult) {
            Context context = getContext();
            PatternLockUtils.clearPattern(context);
            ToastUtils.showShortToast("Unlock pattern has been cleared", context);
        }
    }
}
