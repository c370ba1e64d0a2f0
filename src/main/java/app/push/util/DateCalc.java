package app.push.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date texts for the registration date checks. The dates are compared as numbers, so the default
 * format is yyyyMMdd.
 */
public class DateCalc {

    /** Now as yyyyMMddHHmmss; its first 8 characters are today's yyyyMMdd. */
    public String getCurrentDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /** Today moved by the given number of days, in the given format (yyyyMMdd when empty). */
    public String getShiftedDate(int days, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat(TextUtils.isEmpty(format) ? "yyyyMMdd" : format, Locale.US).format(calendar.getTime());
    }

    /** Same as getShiftedDate. */
    public String getDate(int days, String format) {
        return getShiftedDate(days, format);
    }
}
