/*
 * Wraps a stepped time-picker dialog in a DialogFragment, with the time, the step and the
 * outside-touch behavior taken from setArguments. onCreateDialog picks the dialog class by
 * platform version, and onDismiss logs and then passes dismissal on to an optional listener.
 */
package app.client.library.addon.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import m.client.android.library.core.utils.Logger;

public class TimePickerFragment extends DialogFragment {

    Context context;
    TimePickerDialog.OnTimeSetListener listener;
    private int hour;
    private int minute;
    private boolean is24Hour;
    private int interval;
    private boolean canceledOnTouchOutside;
    DialogInterface.OnDismissListener dismissListener;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialog dialog = null;
        // Stores the host activity when no context was set, so later calls reuse it.
        if (context == null) context = getActivity();

        // From Honeycomb on, the minute spinner itself is stepped; on older versions each minute
        // change is snapped after the fact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new MinuteStepTimePickerDialog(context, listener, hour,
                    minute, is24Hour);
            ((MinuteStepTimePickerDialog) dialog).setStep(interval);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        } else {
            dialog = new StepTimePickerDialog(context, listener, hour, minute,
                    is24Hour);
            ((StepTimePickerDialog) dialog).setLastMinute(minute);
            ((StepTimePickerDialog) dialog).setStep(interval);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Logger.log("TimePickerFragment", "TimePickerFragment onDismiss");
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // Missing keys give 0 or false from the Bundle getters.
        hour = bundle.getInt("hh");
        minute = bundle.getInt("mm");
        interval = bundle.getInt("interval");
        is24Hour = bundle.getBoolean("is24Hour");
        canceledOnTouchOutside = bundle.getBoolean("isCanceledOnTouchOutside");
    }
}
