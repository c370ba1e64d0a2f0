package app.client.library.addon.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month and day spinners in one row, used by DatePickerDialog through the layout
 * addon_popup_date_picker_dialog (id picker). Months are 0-based as in Calendar. setType shows
 * only the parts whose flag is set: 1 = year, 2 = month, 4 = day. Every change is kept within
 * the limits held by DatePickerDialog (adjustMinDate / adjustMaxDate) and then reported to the
 * OnDateChangedListener.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    public interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final NumberPicker yearSpinner;
    private final NumberPicker monthSpinner;
    private final NumberPicker daySpinner;
    private OnDateChangedListener listener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        yearSpinner = addSpinner(context);
        monthSpinner = addSpinner(context);
        daySpinner = addSpinner(context);

        // The year range follows the limits of the dialog being built (1901..2037 by default).
        yearSpinner.setMinValue(Math.max(1, DatePickerDialog.minYear));
        yearSpinner.setMaxValue(Math.max(yearSpinner.getMinValue(), DatePickerDialog.maxYear));
        monthSpinner.setMinValue(0);
        monthSpinner.setMaxValue(11);
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = String.format("%02d", i + 1);
        }
        monthSpinner.setDisplayedValues(months);
        daySpinner.setMinValue(1);
        daySpinner.setMaxValue(31);
    }

    private NumberPicker addSpinner(Context context) {
        NumberPicker spinner = new NumberPicker(context);
        spinner.setOnValueChangedListener(this);
        spinner.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    public void setType(int flags) {
        yearSpinner.setVisibility((flags & 1) != 0 ? VISIBLE : GONE);
        monthSpinner.setVisibility((flags & 2) != 0 ? VISIBLE : GONE);
        daySpinner.setVisibility((flags & 4) != 0 ? VISIBLE : GONE);
    }

    public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
        setDate(year, monthOfYear, dayOfMonth);
        listener = onDateChangedListener;
    }

    public void updateDate(int year, int month, int dayOfMonth) {
        setDate(year, month, dayOfMonth);
        notifyDateChanged();
    }

    public int getYear() {
        return yearSpinner.getValue();
    }

    public int getMonth() {
        return monthSpinner.getValue();
    }

    public int getDayOfMonth() {
        return daySpinner.getValue();
    }

    /**
     * Moves the focus to one part: 1 = year, 2 = month, 4 = day. Other values are ignored.
     */
    public void setFocus(int focusType) {
        NumberPicker target = null;
        if (focusType == 1) {
            target = yearSpinner;
        } else if (focusType == 2) {
            target = monthSpinner;
        } else if (focusType == 4) {
            target = daySpinner;
        }
        if (target != null && target.getVisibility() == VISIBLE) {
            target.setFocusableInTouchMode(true);
            target.requestFocus();
        }
    }

    @Override
    public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
        setDate(getYear(), getMonth(), getDayOfMonth());
        // The adjust methods move the picker (and report the change) when the date is outside
        // the limits; only a date inside them is reported here.
        if (DatePickerDialog.adjustMinDate(getYear(), getMonth(), getDayOfMonth())
                && DatePickerDialog.adjustMaxDate(getYear(), getMonth(), getDayOfMonth())) {
            notifyDateChanged();
        }
    }

    private void setDate(int year, int month, int day) {
        if (year < yearSpinner.getMinValue()) {
            yearSpinner.setMinValue(year);
        }
        if (year > yearSpinner.getMaxValue()) {
            yearSpinner.setMaxValue(year);
        }
        yearSpinner.setValue(year);
        monthSpinner.setValue(Math.min(Math.max(month, 0), 11));

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthSpinner.getValue(), 1);
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        daySpinner.setMaxValue(lastDay);
        daySpinner.setValue(Math.min(Math.max(day, 1), lastDay));
    }

    private void notifyDateChanged() {
        if (listener != null) {
            listener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
        }
    }
}
