/*
 * Snaps a time picker's minute to multiples of step by watching each change and pushing the picker
 * to the next multiple in the direction the user moved. It is built instead of
 * MinuteStepTimePickerDialog on platform versions before Honeycomb.
 */
package app.client.library.addon.popup;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class StepTimePickerDialog extends TimePickerDialog {
    private int step = 0;
    /**
     * -1 until setLastMinute is called; it is compared with the new minute to tell up from down.
     */
    private int lastMinute = -1;
    private boolean updating = false;

    public StepTimePickerDialog(Context context,
                                OnTimeSetListener listener,
                                int hourOfDay, int minute, boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
    }

    public void setLastMinute(int minute) {
        lastMinute = minute;
    }

    public void setStep(int step) {
        this.step = step;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);

        // A step of 0 or 1 turns snapping off.
        if (step <= 1) {
            return;
        } else if (updating) {
            return;
        } else {
            if (minute % step != 0) {
                // Treats a wrap from 0 back to 59 as moving down from 60.
                if (lastMinute == 0 && minute == 59) {
                    lastMinute = 60;
                }

                // With step 5 and a last minute of 10, a change to 9 snaps down to 9 + 1 - 5 = 5,
                // and a change to 11 snaps up to 11 - 1 + 5 = 15.
                if (lastMinute > minute) {
                    minute = minute + 1 - step;
                } else {
                    minute = minute - 1 + step;
                }

                // Snapping up from 55 to 56 gives 60, which rolls over to minute 0 of the next
                // hour, with 23 going to 0.
                if (minute == 60) {
                    minute = 0;
                    hourOfDay = (hourOfDay + 1) % 24;
                }

                updating = true;
                view.setCurrentHour(hourOfDay);
                view.setCurrentMinute(minute);
                lastMinute = minute;
                updating = false;
            }
        }
    }
}
