/*
 * Holds time-picker dialogs whose minute spinner moves in fixed steps. The spinner stores an
 * index, and the code multiplies it by step to report real minutes: with step 15 the spinner runs
 * from 0 to 3, shows 00, 15, 30 and 45, and index 2 is reported as 30.
 */
package app.client.library.addon.popup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MinuteStepTimePickerDialog extends TimePickerDialog {

    private final OnTimeSetListener listener;
    private int step = 1;
    private int minute = 0;
    private TimePicker timePicker;

    public MinuteStepTimePickerDialog(Context context,
                                      OnTimeSetListener listener,
                                      int hour, int minute, boolean is24HourView) {
        super(context, listener, hour, minute, is24HourView);
        this.listener = listener;
        this.minute = minute;
    }

    public void setStep(int newStep) {
        // A step of 0 becomes 1, which keeps the 60 / step division below from dividing by zero.
        step = newStep != 0 ? newStep : 1;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Finds the platform's internal view ids by reflection. On any failure the spinner
            // keeps real minutes, so the step goes back to 1, and timePicker may stay null.
            Class<?> classForId = Class.forName("com.android.internal.R$id");
            Field timePickerField = classForId.getField("timePicker");
            timePicker = (TimePicker) findViewById(timePickerField.getInt(null));
            Field fMinuteField = classForId.getField("minute");

            NumberPicker fMinuteSpinner = (NumberPicker) timePicker
                    .findViewById(fMinuteField.getInt(null));
            fMinuteSpinner.setMinValue(0);
            // Spinner positions are indexes into the stepped list, not minutes.
            fMinuteSpinner.setMaxValue((60 / step) - 1);
            List<String> displayedValues = new ArrayList<String>();
            List<Integer> minuteList = new ArrayList<Integer>();
            for (int i = 0; i < 60; i += step) {
                displayedValues.add(String.format("%02d", i));
                minuteList.add(i);
            }
            fMinuteSpinner.setDisplayedValues(displayedValues
                    .toArray(new String[0]));
            // Selects the index of the initial minute; a minute that is not a multiple of step is
            // not in the list, so indexOf returns -1.
            fMinuteSpinner.setValue(displayedValues.indexOf(String
                    .format("%02d", minute)));
        } catch (Exception e) {
            step = 1;
            e.printStackTrace();
        }
    }

    // Deliberately does not call the default stop handling
    @Override
    protected void onStop() {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reports nothing when reflection failed and timePicker stayed null.
        if (listener != null && timePicker != null) {
            timePicker.clearFocus();
            // Only the positive button reports, converting the spinner index back to minutes.
            if (which == TimePickerDialog.BUTTON_POSITIVE) {
                listener.onTimeSet(timePicker, timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute() * step);
            }
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Converts the spinner index to minutes before the default handling sees it.
        super.onTimeChanged(view, hourOfDay, minute * step);
    }
}
