/*
 * Shows Toast messages; showShortToast fixes the duration at Toast.LENGTH_SHORT.
 */
package kr.go.galrovel.patternlock.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(CharSequence text, int length, Context context) {
        Toast.makeText(context, text, length).show();
    }

    public static void showShortToast(CharSequence text, Context context) {
        showToast(text, Toast.LENGTH_SHORT, context);
    }
}
