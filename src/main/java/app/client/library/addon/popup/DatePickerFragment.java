/*
 * Wraps DatePickerDialog in a DialogFragment. Callers set the context and listeners and pass the
 * initial date, bounds and display options through setArguments. onCreateDialog then builds the
 * dialog from those fields, and onCancel passes cancellation on to the optional cancel listener.
 */
package app.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class DatePickerFragment extends DialogFragment {

    /**
     * 7 sets all three display bits (1 year, 2 month, 4 day).
     */
    private int pickerType = 7;
    Context context;
    DatePickerDialog.OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    /**
     * Default bounds, used only when setArguments is never called.
     */
    private int minYear = 1901;
    private int minMonth = 1;
    private int minDay = 1;
    private int maxYear = 2037;
    private int maxMonth = 12;
    private int maxDay = 31;
    private int focusType;
    private boolean reverseFlag = false;
    private String langSet = "";
    DialogInterface.OnCancelListener cancelListener;

    /**
     * Should be called before the dialog is created, because onCreateDialog builds the dialog from
     * this context, or from the host activity when none is set.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the default cancel handling first, then notifies the caller's listener if one is set.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog;
        // Falls back to the host activity when setContext was not called.
        dialog = new DatePickerDialog(
                context != null ? context : getActivity(),
                listener, pickerType,
                year,
                month,
                day,
                minYear, minMonth, minDay, maxYear, maxMonth, maxDay,
                reverseFlag, focusType, langSet);
        return dialog;
    }

    @Override
    public void setArguments(Bundle bundle) {
        // Each key replaces its default; Bundle.getInt gives 0 and getBoolean gives false for a
        // missing key, so a bundle without "low_yy" sets minYear to 0 rather than keeping 1901. A
        // missing "langSet" leaves null.
        super.setArguments(bundle);
        year = bundle.getInt("yy");
        month = bundle.getInt("mm");
        day = bundle.getInt("dd");
        minYear = bundle.getInt("low_yy");
        minMonth = bundle.getInt("low_mm");
        minDay = bundle.getInt("low_dd");
        maxYear = bundle.getInt("max_yy");
        maxMonth = bundle.getInt("max_mm");
        maxDay = bundle.getInt("max_dd");
        pickerType = bundle.getInt("pickerType");
        focusType = bundle.getInt("focusType");
        reverseFlag = bundle.getBoolean("reverseFlag");
        langSet = bundle.getString("langSet");
    }
}
