/*
 * Shows a date-picker dialog whose title spells out the chosen date, and reports the user's choice
 * to an OnDateSetListener. The constructor stores the bounds and display options, builds the
 * title, inflates the layout looked up by name, and starts the picker with this dialog as its
 * change listener, so each change re-runs updateTitle. The bounds, the display flags, the
 * day-first order and the current picker are static, so the most recently built or started dialog
 * decides what adjustMinDate and adjustMaxDate compare against and clamp. onStart and onStop hand
 * the static picker over between dialogs, while each dialog saves and restores its own picker.
 */
package app.client.library.addon.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import m.client.android.library.core.utils.ResourceUtils;

public class DatePickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back.
     */
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    private Context context;

    private final OnDateSetListener listener;
    private final Calendar calendar;
    /**
     * Shared by every instance: the static adjust methods and the button handler use it, and
     * onStart and onStop set it to this dialog's picker or clear it.
     */
    private static DatePicker picker;
    /**
     * This dialog's own picker, used for state saving so that another instance cannot replace it.
     */
    private DatePicker ownPicker;
    // Bit flags: 1 = year, 2 = month, 4 = day
    private static int displayFlags;
    /**
     * Resolved by name in loadResourceIds; they stay 0 until then.
     */
    private int layoutId = 0;
    private int pickerId = 0;
    private int focusType = 0;

    private int initialYear;
    private int initialMonth;
    private int initialDay;
    /**
     * Static, so each constructor overwrites the bounds and the order for every open instance.
     */
    static boolean dayFirst;
    static int minYear;
    static int minMonth;
    static int minDay;
    static int maxYear;
    static int maxMonth;
    static int maxDay;

    /**
     * Returns true when the date is on or after the minimum. If the date is in the minimum year
     * but too early, it moves the shared picker up to the minimum and returns false; for example,
     * with a minimum of month 3 day 10, the date (minYear, 2, 20) becomes (minYear, 3, 10). A year
     * before minYear returns false and leaves the picker alone.
     */
    public static boolean adjustMinDate(int pYear, int pMonth, int pDay) {
        if (minYear < pYear) {
            return true;
        } else if (minYear == pYear) {
            if (minMonth > pMonth) {
                picker.updateDate(pYear, minMonth, minDay);
            } else if (minMonth == pMonth) {
                if (minDay > pDay) {
                    picker.updateDate(pYear, pMonth, minDay);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of adjustMinDate: returns true when the date is on or before the maximum, and inside
     * maxYear it clamps a later month or day down to the maximum. A year past maxYear returns
     * false with no update.
     */
    public static boolean adjustMaxDate(int pYear, int pMonth, int pDay) {
        if (maxYear > pYear) {
            return true;
        } else if (maxYear == pYear) {
            if (maxMonth < pMonth) {
                picker.updateDate(pYear, maxMonth, maxDay);
            } else if (maxMonth == pMonth) {
                if (maxDay < pDay) {
                    picker.updateDate(pYear, pMonth, maxDay);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private void loadResourceIds(Context context) {
        Resources resources = context.getResources();
        // Resources.getIdentifier returns 0 when no resource has that name.
        layoutId = resources.getIdentifier("addon_popup_date_picker_dialog",
                "layout", context.getPackageName());
        pickerId = resources.getIdentifier("picker", "id", context.getPackageName());
    }

    public static interface OnDateSetListener {
        void onDateSet(
                DatePicker pDatePicker,
                int pYear,
                int pMonthOfYear,
                int pDayOfMonth,
                int pDayOfWeek,
                boolean pIsCanceled);
    }

    public DatePickerDialog(
            Context context, OnDateSetListener pCallBack, int pDisplayFlags,
            int pInitialYear, int pInitialMonth, int pInitialDay,
            int pMinYear, int pMinMonth, int pMinDay,
            int pMaxYear, int pMaxMonth, int pMaxDay,
            boolean pDayFirst, int pFocusType, String langSet) {
        // Delegates with the Theme_Panel style, then stores the focus type, which only show()
        // reads.
        this(context, android.R.style.Theme_Panel, pCallBack, pDisplayFlags,
                pInitialYear, pInitialMonth, pInitialDay,
                pMinYear, pMinMonth, pMinDay,
                pMaxYear, pMaxMonth, pMaxDay,
                pDayFirst);
        focusType = pFocusType;
    }

    private void updateTitle(int year, int month, int day) {
        // Calendar.MONTH counts from zero, so month index 1 formats as "02" under the "MM" pattern
        // below.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        StringBuffer sb = new StringBuffer();
        // Builds day, month, year when dayFirst is set and year, month, day otherwise, adding only
        // the parts whose flag bits are set and separating them with spaces. Each number is
        // followed by its localized unit word.
        if (dayFirst) {
            if ((displayFlags & 4) != 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
                sb.append(dateFormat.format(calendar.getTime())).append(" ");
                sb.append(ResourceUtils.getString(context, "mp_addon_popup_day"));
            }
            if ((displayFlags & 2) != 0) {
                if (sb.length() != 0)
                    sb.append(" ");
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM");
                sb.append(dateFormat.format(calendar.getTime())).append(" ");
                sb.append(ResourceUtils.getString(context, "mp_addon_popup_month"));
            }
            if ((displayFlags & 1) != 0) {
                if (sb.length() != 0)
                    sb.append(" ");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
                sb.append(dateFormat.format(calendar.getTime())).append(" ");
                sb.append(ResourceUtils.getString(context, "mp_addon_popup_year"));
            }
        } else {
            if ((displayFlags & 1) != 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
                sb.append(dateFormat.format(calendar.getTime())).append(" ");
                sb.append(ResourceUtils.getString(context, "mp_addon_popup_year"));
            }
            if ((displayFlags & 2) != 0) {
                if (sb.length() != 0)
                    sb.append(" ");
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM");
                sb.append(dateFormat.format(calendar.getTime())).append(" ");
                sb.append(ResourceUtils.getString(context, "mp_addon_popup_month"));
            }
            if ((displayFlags & 4) != 0) {
                if (sb.length() != 0)
                    sb.append(" ");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
                sb.append(dateFormat.format(calendar.getTime())).append(" ");
                sb.append(ResourceUtils.getString(context, "mp_addon_popup_day"));
            }
        }
        // Adds the weekday name only when both the day and the month are shown; getDay() reads the
        // calendar that was just set, so the weekday matches the title.
        if ((displayFlags & 4) != 0
                && (displayFlags & 2) != 0) {
            setTitle(sb.toString() + " " + getWeekdayName(calendar.getTime().getDay()));
        } else {
            setTitle(sb.toString());
        }
    }

    public DatePickerDialog(
            Context pContext, int pTheme, OnDateSetListener pCallBack,
            int pDisplayFlags, int pInitialYear, int pInitialMonth, int pInitialDay,
            int pMinYear, int pMinMonth, int pMinDay,
            int pMaxYear, int pMaxMonth, int pMaxDay,
            boolean pDayFirst) {
        super(pContext, pTheme);
        // Must run before the inflate below, which needs layoutId and pickerId.
        loadResourceIds(pContext);
        this.context = pContext;
        listener = pCallBack;
        initialYear = pInitialYear;
        initialMonth = pInitialMonth;
        initialDay = pInitialDay;
        // The static fields are set before updateTitle, because it reads dayFirst and
        // displayFlags.
        dayFirst = pDayFirst;
        minYear = pMinYear;
        minMonth = pMinMonth;
        minDay = pMinDay;
        maxYear = pMaxYear;
        maxMonth = pMaxMonth;
        maxDay = pMaxDay;
        displayFlags = pDisplayFlags;

        // Created before the first updateTitle call, which writes into it.
        calendar = Calendar.getInstance();
        updateTitle(initialYear, initialMonth, initialDay);
        setButton(ResourceUtils.getString(this.context, "mp_ok"), this);
        setButton2(ResourceUtils.getString(this.context, "mp_cancel"), this);
        LayoutInflater inflater =
                (LayoutInflater) pContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);
        setView(view);
        // Sets both fields, so this newest dialog takes over the shared picker.
        picker = ownPicker = (DatePicker) view.findViewById(pickerId);
        picker.setType(displayFlags);
        // Passing this as the listener routes each picker change to onDateChanged and so to
        // updateTitle.
        picker.init(initialYear, initialMonth, initialDay, this);
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year,
            int month,
            int day) {
        updateTitle(year, month, day);
    }

    // pWeekday follows Date.getDay(): 0 = Sunday ... 6 = Saturday
    public String getWeekdayName(int pWeekday) {
        // Any value outside 0 to 6 yields an empty string.
        switch (pWeekday) {
            case 0:
                return ResourceUtils.getString(context, "mp_addon_popup_sunday");
            case 1:
                return ResourceUtils.getString(context, "mp_addon_popup_monday");
            case 2:
                return ResourceUtils.getString(context, "mp_addon_popup_tuesday");
            case 3:
                return ResourceUtils.getString(context, "mp_addon_popup_wednesday");
            case 4:
                return ResourceUtils.getString(context, "mp_addon_popup_thursday");
            case 5:
                return ResourceUtils.getString(context, "mp_addon_popup_friday");
            case 6:
                return ResourceUtils.getString(context, "mp_addon_popup_saturday");
            default:
                return "";
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonType) {
        // Without a listener, the buttons only close the dialog.
        if (listener != null) {
            // BUTTON1 is the positive (OK) button. The weekday comes from the calendar that
            // updateTitle last set, and -1 is sent when the day is not displayed.
            if (buttonType == BUTTON1) {
                picker.clearFocus();
                if ((displayFlags & 4) != 0) {
                    listener.onDateSet(picker, picker.getYear(),
                            picker.getMonth(), picker.getDayOfMonth(),
                            calendar.getTime().getDay(), false);
                } else {
                    listener.onDateSet(picker, picker.getYear(),
                            picker.getMonth(), picker.getDayOfMonth(),
                            -1, false);
                }
            } else {
                // Every other button is reported as canceled, with the current picker values and
                // weekday -1.
                listener.onDateSet(picker, picker.getYear(),
                        picker.getMonth(), picker.getDayOfMonth(),
                        -1, true);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt(YEAR);
        int month = savedInstanceState.getInt(MONTH);
        int day = savedInstanceState.getInt(DAY);
        // Re-initializes this dialog's own picker with the values from onSaveInstanceState and
        // refreshes the title to match.
        ownPicker.init(year, month, day, this);
        updateTitle(year, month, day);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Reads ownPicker rather than the static picker, so the saved values belong to this
        // dialog.
        bundle.putInt(YEAR, ownPicker.getYear());
        bundle.putInt(MONTH, ownPicker.getMonth());
        bundle.putInt(DAY, ownPicker.getDayOfMonth());
        return bundle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Takes back the shared picker only if no other dialog holds it.
        if (picker == null) {
            picker = ownPicker;
        }
    }

    @Override
    protected void onStop() {
        // Clears the shared reference only while it still points at this dialog's picker, so
        // another dialog's picker is left in place.
        if (picker == ownPicker) {
            picker = null;
        }
        super.onStop();
    }

    @Override
    public void show() {
        super.show();
        if (focusType > 0) {
            // Runs after super.show(), so the view already exists when focus is set.
            picker.setFocus(focusType);
        }
    }
}
