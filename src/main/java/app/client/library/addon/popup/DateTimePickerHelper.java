/*
 * Opens date and time pickers for a web page and reports the choice back by loading a
 * javascript:WNResponseDatePicker(callbackId, jsonString) URL into the given web view on the UI
 * thread. The pickers come either as fragments added through the activity's fragment manager or as
 * dialogs shown directly. showPickerFragment and showPickerDialog normalize the interval and quote
 * the callback ID, then send modes 1 and 2 to the time creators and other modes to the date
 * creators; the creators parse the start, min and max strings into picker bounds and attach
 * listeners that build the JSON result. A single static pickerOpen flag is shared by all creators
 * and listeners. Each creator returns null while the flag is true and sets it just before
 * returning a picker, and the set, cancel and dismiss listeners clear it through markClosed. A
 * cancel is reported only when respond is true, while a selection is always reported and carries a
 * SUCCESS status only when respond is true.
 */
package app.client.library.addon.popup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.TimePicker;

import java.util.Calendar;

import m.client.android.library.core.utils.DebugLog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the date and time pickers and reports the selection to the web view
 * through WNResponseDatePicker.
 */
public class DateTimePickerHelper {

	/**
	 * Whether picker is open or not
	 */
	private static boolean pickerOpen;

	/**
	 * Respond on cancel.
	 * 
	 * @param callbackId
	 *            the callback ID
	 * @param activity
	 *            the activity
	 * @param webView
	 *            the web view
	 * @param respond
	 *            the respond
	 */
	private static void respondCancel(String callbackId, Activity activity, WebView webView, boolean respond) {
		// Returns before building any script when no response was asked for. With respond false a
		// cancel is therefore silent, while a successful selection is still reported, only without
		// its status field.
		if (!respond) {
			return;
		}
		
		StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("status", "FAIL");
			jsonObject.put("error", "cancel.");
		} catch (JSONException e) {
			Logger.e(e);
		}
		// The show methods have already quoted the callback ID, so it lands as a JavaScript string
		// literal; a null ID is appended as the word null. The JSON is quoted again, so the page
		// receives it as one string argument, e.g. WNResponseDatePicker("id",
		// "{\"status\":\"FAIL\",\"error\":\"cancel.\"}").
		callback.append(callbackId).append(", ").append(JSONObject.quote(jsonObject.toString())).append(")");
		final StringBuffer f_callback = callback;
		// WebView methods must run on the UI thread, so the load is posted through the activity
		// instead of being run directly.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(f_callback.toString());
			}
		});
	}

	/**
	 * Change status after cancel or OK button pressed
	 */
	private static void markClosed() {
		// Every set, cancel and dismiss path clears this flag. Until it is cleared, each of the
		// four creators returns null, so a new picker can open only after the old one has
		// reported.
		pickerOpen = false;
	}

	/**
	 * Create a date picker fragment and return it.
	 * 
	 * @param callbackId
	 *            callbackId passed to WNResponseDatePicker
	 * @param activity
	 *            activity to show the dialog in
	 * @param startDate
	 *            display date on open (Format:yyyyMMdd)
	 * @param minDate
	 *            min date to select (Format:yyyyMMdd)
	 * @param maxDate
	 *            max date to select (Format:yyyyMMdd)
	 * @param mode
	 *            the mode
	 * @param webView
	 *            the webView, to execute the response javascript
	 * @param respond
	 *            the respond
	 * @param focusType
	 *            Focus item of picker
	 * @param langCode
	 *            The lang code about display.
	 * @return the dialog
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static synchronized DatePickerFragment createDatePickerFragment(final String callbackId, final Activity activity, String startDate, String minDate, String maxDate, int mode, final WebView webView, final boolean respond, int focusType, String langCode) {
		// Refuses to build a second picker while one is open; the caller then gets null and logs a
		// duplicate. The method is synchronized on the class, as is createDatePickerDialog, so two
		// calls to these two methods cannot both pass this check at once.
		if (pickerOpen) {
			return null;
		}

		// The defaults are today's date, with the month zero-based as Calendar reports it (March
		// is 2). The mode branches below overwrite them only when an input string has the length
		// expected for that mode.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DAY_OF_MONTH);

		// Wide starting bounds that each mode branch replaces, either with parsed values or with a
		// fallback range from 1901 to 2037.
		int minYear = 1;
		int minMonth = 1;
		int minDay = 1;
		int maxYear = 9999;
		int maxMonth = 12;
		int maxDay = 31;

		// Records the branch taken (1 for yyyy, 2 for MM, 4 for dd, 3 for year and month, 7 for a
		// full date) and is handed to the picker together with reverseFlag.
		int pickerType = 0;

		DatePickerDialog.OnDateSetListener onDateStListener = null;

		boolean reverseFlag = false;
		// The mode picks the input format: 6 yyyy, 7 MM, 8 dd, 4 yyyyMM, 5 MMyyyy, 9 ddMMyyyy, and
		// any other value yyyyMMdd. A string of another length is ignored and keeps the default. A
		// string of the right length with non-digits makes Integer.parseInt throw
		// NumberFormatException, which nothing here catches.
		switch (mode) {
			case 6: {// yyyy
				pickerType = 1;
				// Only a four-character string is taken as the start year; for example "2024"
				// opens on 2024 and keeps today's month and day.
				if (startDate.length() == 4) {
					year = Integer.parseInt(startDate);
				}
				if (minDate.length() == 4) {
					minYear = Integer.parseInt(minDate);
				}
				else {
					// Without a four-digit bound, the year range falls back to 1901 on the low
					// side and 2037 on the high side.
					minYear = 1901;
				}
				if (maxDate.length() == 4) {
					maxYear = Integer.parseInt(maxDate);
				}
				else {
					maxYear = 2037;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						// The flag is cleared first on both paths. The listener can also report a
						// cancel through its canceled argument; that path sends the FAIL result
						// and returns without building a selection.
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}

						String yyyy = String.valueOf(year);

						// With respond true the year result reads
						// {"dateInfo":{"status":"SUCCESS","yyyy":"2024"}}; with respond false the
						// status key is left out.
						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							dateInfo.put("yyyy", yyyy);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				break;
			}
			case 7: {// MM
				pickerType = 2;
				if (startDate.length() == 2) {
					// The input month is one-based and Calendar months are zero-based, so "03"
					// becomes 2.
					month = Integer.parseInt(startDate) - 1;
				}

				if (minDate.length() == 2) {
					minMonth = Integer.parseInt(minDate) - 1;
					// Month bounds are pinned to the current year, so a range from "03" to "09"
					// spans March to September of this year.
					minYear = year;
				}
				else {
					minYear = 1901;
					minMonth = 1;
				}

				if (maxDate.length() == 2) {
					maxMonth = Integer.parseInt(maxDate) - 1;
					maxYear = year;
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String MM = null;
						// Back to one-based and zero-padded to two digits, so picker month 0 is
						// sent as "01" and month 11 as "12".
						monthOfYear = monthOfYear + 1;
						if (monthOfYear > 9) {
							MM = String.valueOf(monthOfYear);
						}
						else {
							MM = "0" + String.valueOf(monthOfYear);
						}

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							dateInfo.put("MM", MM);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				break;
			}
			case 8: {// DD
				pickerType = 4;
				if (startDate.length() == 2) {
					// A two-digit start day also forces the month to January (0). January has 31
					// days, so any day from 01 to 31 fits it.
					date = Integer.parseInt(startDate);
					month = 0;
				}

				if (minDate.length() == 2) {
					// The day bounds reuse year and month as set above. They follow the January
					// choice when a start day was given and today's month otherwise.
					minDay = Integer.parseInt(minDate);
					minYear = year;
					minMonth = month;
				}
				else {
					minYear = 1901;
					minMonth = 1;
					minDay = 1;
				}

				if (maxDate.length() == 2) {
					maxDay = Integer.parseInt(maxDate);
					maxYear = year;
					maxMonth = month;
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
					maxDay = 31;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String dd = null;
						// Pads to two digits, so 5 becomes "05" and 15 stays "15".
						if (dayOfMonth > 9) {
							dd = String.valueOf(dayOfMonth);
						}
						else {
							dd = "0" + dayOfMonth;
						}

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							dateInfo.put("dd", dd);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				break;
			}
			// This case has no break and falls into the default branch with reverseFlag set. It
			// therefore shares the parsing below, with input read as ddMMyyyy.
			case 9: {// 逆向模式
				pickerType = 7;
				reverseFlag = true;
			}
			default: {// 默认模式
				// An eight-character start date is split by position; any other length keeps
				// today's date.
				if (startDate.length() == 8) {
					if (reverseFlag == false) {
						// Forward order yyyyMMdd: "20240315" gives year 2024, month 3 stored as 2,
						// and day 15.
						int year2 = Integer.parseInt(startDate.substring(0, 4));
						int month2 = Integer.parseInt(startDate.substring(4, 6));
						int date2 = Integer.parseInt(startDate.substring(6, 8));

						// Only the ranges 1 to 12 and 1 to 31 are checked, not the month's length.
						// A start value outside them leaves today's date in place.
						if ((month2 <= 12) && (month2 >= 1) && (date2 <= 31) && (date2 >= 1)) {
							month = month2 - 1;
							date = date2;
							year = year2;
						}
					}
					else {
						// Reverse order ddMMyyyy: "15032024" gives day 15, month 3 stored as 2,
						// and year 2024.
						int year2 = Integer.parseInt(startDate.substring(4, 8));
						int month2 = Integer.parseInt(startDate.substring(2, 4));
						int date2 = Integer.parseInt(startDate.substring(0, 2));

						if ((month2 <= 12) && (month2 >= 1) && (date2 <= 31) && (date2 >= 1)) {
							month = month2 - 1;
							date = date2;
							year = year2;
						}
					}
				}

				// Bounds are split the same way. When the month or day is out of range, the whole
				// bound is replaced by the fallback, instead of leaving the earlier value as the
				// start date does.
				if (minDate.length() == 8) {
					if (reverseFlag == false) {
						minYear = Integer.parseInt(minDate.substring(0, 4));
						minMonth = Integer.parseInt(minDate.substring(4, 6));
						minDay = Integer.parseInt(minDate.substring(6, 8));

						if ((minMonth <= 12) && (minMonth >= 1) && (minDay <= 31) && (minDay >= 1)) {
							// The month is made zero-based only when it passed the range check;
							// the fallback values are assigned as written.
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
							minDay = 1;
						}
					}
					else {
						minYear = Integer.parseInt(minDate.substring(4, 8));
						minMonth = Integer.parseInt(minDate.substring(2, 4));
						minDay = Integer.parseInt(minDate.substring(0, 2));

						if ((minMonth <= 12) && (minMonth >= 1) && (minDay <= 31) && (minDay >= 1)) {
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
							minDay = 1;
						}
					}
				}
				else {
					minYear = 1901;
					minMonth = 1;
					minDay = 1;
				}

				// The upper bound follows the same rules, with a fallback of 2037, 12 and 31.
				if (maxDate.length() == 8) {
					if (reverseFlag == false) {
						maxYear = Integer.parseInt(maxDate.substring(0, 4));
						maxMonth = Integer.parseInt(maxDate.substring(4, 6));
						maxDay = Integer.parseInt(maxDate.substring(6, 8));

						if ((maxMonth <= 12) && (maxMonth >= 1) && (maxDay <= 31) && (maxDay >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
							maxDay = 31;
						}
					}
					else {
						maxYear = Integer.parseInt(maxDate.substring(4, 8));
						maxMonth = Integer.parseInt(maxDate.substring(2, 4));
						maxDay = Integer.parseInt(maxDate.substring(0, 2));

						if ((maxMonth <= 12) && (maxMonth >= 1) && (maxDay <= 31) && (maxDay >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
							maxDay = 31;
						}
					}
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
					maxDay = 31;
				}

				// The full-date listener pads month and day to two digits, e.g. year 2024, month 2
				// and day 5 give "2024", "03" and "05".
				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String yyyy = String.valueOf(year);
						String MM = null;
						monthOfYear = monthOfYear + 1;
						if (monthOfYear > 9) {
							MM = String.valueOf(monthOfYear);
						}
						else {
							MM = "0" + monthOfYear;
						}
						String dd = null;
						if (dayOfMonth > 9) {
							dd = String.valueOf(dayOfMonth);
						}
						else {
							dd = "0" + dayOfMonth;
						}

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							// User Select Week
							if (dayOfWeek >= 0 && 6 >= dayOfWeek) {
								// "week" is written only when the picker hands over a dayOfWeek
								// from 0 to 6, e.g. {"yyyy":"2024","MM":"03","dd":"15","week":5};
								// any other value leaves the key out.
								dateInfo.put("yyyy", yyyy).put("MM", MM).put("dd", dd).put("week", dayOfWeek);
							}
							else {
								dateInfo.put("yyyy", yyyy).put("MM", MM).put("dd", dd);
							}
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				// Set after the listener, so both the fall-through from mode 9 and a direct
				// default match end with type 7.
				pickerType = 7;
				break;
			}

			// case 5: mode = MMYYYY 逆向模式
			case 5: {
				// Mode 5 has no break and falls into mode 4, so the year-and-month parsing below
				// runs with input read as MMyyyy. The default branch ends in its own break, so it
				// never runs into these cases.
				reverseFlag = true;
			}
			// case 4: mode = YYYYMM 正向模式
			case 4: {
				pickerType = 3;

				// Six characters are expected: the forward "202403" and the reverse "032024" both
				// give year 2024 and month 2, and the day stays today's.
				if (startDate.length() == 6) {
					if (reverseFlag == false) {
						int year2 = Integer.parseInt(startDate.substring(0, 4));
						int month2 = Integer.parseInt(startDate.substring(4, 6));
						if ((month2 <= 12) && (month2 >= 1)) {
							month = month2 - 1;
							year = year2;
						}
					}
					else {
						int month2 = Integer.parseInt(startDate.substring(0, 2));
						int year2 = Integer.parseInt(startDate.substring(2, 6));
						if ((month2 <= 12) && (month2 >= 1)) {
							month = month2 - 1;
							year = year2;
						}
					}
				}

				// An invalid month resets both year and month of the bound to the fallback; a
				// bound of another length uses the fallback directly.
				if (minDate.length() == 6) {
					if (reverseFlag == false) {
						minYear = Integer.parseInt(minDate.substring(0, 4));
						minMonth = Integer.parseInt(minDate.substring(4, 6));
						if ((minMonth <= 12) && (minMonth >= 1)) {
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
						}
					}
					else {
						minMonth = Integer.parseInt(minDate.substring(0, 2));
						minYear = Integer.parseInt(minDate.substring(2, 6));
						if ((minMonth <= 12) && (minMonth >= 1)) {
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
						}
					}
				}
				else {
					minYear = 1901;
					minMonth = 1;
				}

				if (maxDate.length() == 6) {
					if (reverseFlag == false) {
						maxYear = Integer.parseInt(maxDate.substring(0, 4));
						maxMonth = Integer.parseInt(maxDate.substring(4, 6));
						if ((maxMonth <= 12) && (maxMonth >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
						}
					}
					else {
						maxMonth = Integer.parseInt(maxDate.substring(0, 2));
						maxYear = Integer.parseInt(maxDate.substring(2, 6));
						if ((maxMonth <= 12) && (maxMonth >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
						}
					}
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String yyyy = String.valueOf(year);
						String MM = null;
						monthOfYear = monthOfYear + 1;
						if (monthOfYear > 9) {
							MM = String.valueOf(monthOfYear);
						}
						else {
							MM = "0" + monthOfYear;
						}

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							// The year-and-month result carries only those two keys, e.g.
							// {"yyyy":"2024","MM":"03"}, plus status when respond is true.
							dateInfo.put("yyyy", yyyy).put("MM", MM);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};

				break;
			}
		}

		// A light dialog theme is layered onto the web view's context: Holo on API 11 and later,
		// the older light theme otherwise.
		Context displayContext = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}
		else {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Light_NoTitleBar);
		}

		// The picker's values travel as Bundle arguments under the keys below. The themed context
		// and the result listener are handed over through setters.
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		datePickerFragment.setContext(displayContext);
		datePickerFragment.setListener(onDateStListener);

		Bundle bundle = new Bundle();
		// mm, low_mm and max_mm carry the months exactly as computed above, and the day keys carry
		// one-based days.
		bundle.putInt("yy", year);
		bundle.putInt("mm", month);
		bundle.putInt("dd", date);
		bundle.putInt("low_yy", minYear);
		bundle.putInt("low_mm", minMonth);
		bundle.putInt("low_dd", minDay);
		bundle.putInt("max_yy", maxYear);
		bundle.putInt("max_mm", maxMonth);
		bundle.putInt("max_dd", maxDay);
		bundle.putInt("pickerType", pickerType);
		bundle.putBoolean("reverseFlag", reverseFlag);
		bundle.putInt("focusType", focusType);
		// Add params langCode
		bundle.putString("langSet", langCode);
		datePickerFragment.setArguments(bundle);
		// A cancel of the dialog itself frees the flag and sends the FAIL result. This covers
		// cancels that do not come through the listener's canceled argument.
		datePickerFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				markClosed();
				respondCancel(callbackId, activity, webView, respond);
			}
		});

		// The flag is set only after the picker is fully built, so the early null return above
		// never leaves it set.
		pickerOpen = true;
		return datePickerFragment;
	}

	/**
	 * Create a date picker dialog and return
	 * 
	 * @param callbackId
	 *            callbackId passed to WNResponseDatePicker
	 * @param activity
	 *            activity to show the dialog in
	 * @param startDate
	 *            display date on open (Format:yyyyMMdd)
	 * @param minDate
	 *            min date to select (Format:yyyyMMdd)
	 * @param maxDate
	 *            max date to select (Format:yyyyMMdd)
	 * @param mode
	 *            the mode
	 * @param webView
	 *            the web view, to execute the response javascript
	 * @param respond
	 *            the respond
	 * @param focusType
	 *            Focus item of picker
	 * @param langCode
	 *            The lang code about display.
	 * @return the date picker dialog
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static synchronized android.app.AlertDialog createDatePickerDialog(final String callbackId, final Activity activity, String startDate, String minDate, String maxDate, int mode, final WebView webView, boolean respond, int focusType, String langCode) {
		// Same parsing, bounds and listeners as createDatePickerFragment. The values go straight
		// into the DatePickerDialog constructor, and the dialog is returned for the caller to
		// show.
		if (pickerOpen) {
			return null;
		}

		// These start at today and end as the initial selection handed to the dialog.
		Calendar calendar = Calendar.getInstance();
		int current_yy = calendar.get(Calendar.YEAR);
		int current_mm = calendar.get(Calendar.MONTH);
		int current_dd = calendar.get(Calendar.DAY_OF_MONTH);

		int minYear = 1;
		int minMonth = 1;
		int minDay = 1;
		int maxYear = 9999;
		int maxMonth = 12;
		int maxDay = 31;

		int pickerType = 0;

		DatePickerDialog.OnDateSetListener onDateStListener = null;

		boolean reverseFlag = false;

		// Mode numbers and formats match createDatePickerFragment, including the fall-through from
		// 9 into default and from 5 into 4.
		switch (mode) {
			case 6: { // yyyy 年选取
				pickerType = 1;
				if (startDate.length() == 4) {
					current_yy = Integer.parseInt(startDate);
				}
				if (minDate.length() == 4) {
					minYear = Integer.parseInt(minDate);
				}
				else {
					minYear = 1901;
				}
				if (maxDate.length() == 4) {
					maxYear = Integer.parseInt(maxDate);
				}
				else {
					maxYear = 2037;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String yyyy = String.valueOf(year);

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							dateInfo.put("yyyy", yyyy);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				break;
			}
			case 7: { // MM 月选取
				pickerType = 2;
				if (startDate.length() == 2) {
					// For example "12" becomes 11, which is December in Calendar numbering.
					current_mm = Integer.parseInt(startDate) - 1;
				}

				if (minDate.length() == 2) {
					minMonth = Integer.parseInt(minDate) - 1;
					minYear = current_yy;
				}
				else {
					minYear = 1901;
					minMonth = 1;
				}

				if (maxDate.length() == 2) {
					maxMonth = Integer.parseInt(maxDate) - 1;
					maxYear = current_yy;
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String MM = null;
						monthOfYear = monthOfYear + 1;
						if (monthOfYear > 9) {
							MM = String.valueOf(monthOfYear);
						}
						else {
							MM = "0" + String.valueOf(monthOfYear);
						}

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							dateInfo.put("MM", MM);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				break;
			}
			case 8: { // DD 日选取
				pickerType = 4;
				if (startDate.length() == 2) {
					current_dd = Integer.parseInt(startDate);
					// A given start day forces January here as well, and the day bounds below then
					// use month 0.
					current_mm = 0;
				}

				if (minDate.length() == 2) {
					minDay = Integer.parseInt(minDate);
					minYear = current_yy;
					minMonth = current_mm;
				}
				else {
					minYear = 1901;
					minMonth = 1;
					minDay = 1;
				}

				if (maxDate.length() == 2) {
					maxDay = Integer.parseInt(maxDate);
					maxYear = current_yy;
					maxMonth = current_mm;
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
					maxDay = 31;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String dd = null;

						if (dayOfMonth > 9) {
							dd = String.valueOf(dayOfMonth);
						}
						else {
							dd = "0" + dayOfMonth;
						}
						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							dateInfo.put("dd", dd);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				break;
			}
			case 9: {// 逆向模式
				pickerType = 7;
				reverseFlag = true;
			}
			default: {// 默认模式
				// For example "20231201" opens the dialog on 1 December 2023, stored with month
				// 11.
				if (startDate.length() == 8) {
					if (reverseFlag == false) {
						int current_yy2 = Integer.parseInt(startDate.substring(0, 4));
						int current_mm2 = Integer.parseInt(startDate.substring(4, 6));
						int current_dd2 = Integer.parseInt(startDate.substring(6, 8));

						if ((current_mm2 <= 12) && (current_mm2 >= 1) && (current_dd2 <= 31) && (current_dd2 >= 1)) {
							current_dd = current_dd2;
							current_yy = current_yy2;
							current_mm = current_mm2 - 1;
						}
					}
					else {
						int current_yy2 = Integer.parseInt(startDate.substring(4, 8));
						int current_mm2 = Integer.parseInt(startDate.substring(2, 4));
						int current_dd2 = Integer.parseInt(startDate.substring(0, 2));

						if ((current_mm2 <= 12) && (current_mm2 >= 1) && (current_dd2 <= 31) && (current_dd2 >= 1)) {
							current_dd = current_dd2;
							current_mm = current_mm2 - 1;
							current_yy = current_yy2;
						}
					}
				}

				if (minDate.length() == 8) {
					if (reverseFlag == false) {
						minYear = Integer.parseInt(minDate.substring(0, 4));
						minMonth = Integer.parseInt(minDate.substring(4, 6));
						minDay = Integer.parseInt(minDate.substring(6, 8));

						if ((minMonth <= 12) && (minMonth >= 1) && (minDay <= 31) && (minDay >= 1)) {
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
							minDay = 1;
						}
					}
					else {
						minYear = Integer.parseInt(minDate.substring(4, 8));
						minMonth = Integer.parseInt(minDate.substring(2, 4));
						minDay = Integer.parseInt(minDate.substring(0, 2));

						if ((minMonth <= 12) && (minMonth >= 1) && (minDay <= 31) && (minDay >= 1)) {
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
							minDay = 1;
						}
					}
				}
				else {
					minYear = 1901;
					minMonth = 1;
					minDay = 1;
				}

				if (maxDate.length() == 8) {
					if (reverseFlag == false) {
						maxYear = Integer.parseInt(maxDate.substring(0, 4));
						maxMonth = Integer.parseInt(maxDate.substring(4, 6));
						maxDay = Integer.parseInt(maxDate.substring(6, 8));

						if ((maxMonth <= 12) && (maxMonth >= 1) && (maxDay <= 31) && (maxDay >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
							maxDay = 31;
						}
					}
					else {
						maxYear = Integer.parseInt(maxDate.substring(4, 8));
						maxMonth = Integer.parseInt(maxDate.substring(2, 4));
						maxDay = Integer.parseInt(maxDate.substring(0, 2));

						if ((maxMonth <= 12) && (maxMonth >= 1) && (maxDay <= 31) && (maxDay >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
							maxDay = 31;
						}
					}
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
					maxDay = 31;
				}

				// The result format matches the fragment version, including the optional "week"
				// key.
				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String yyyy = String.valueOf(year);
						String MM = null;
						String dd = null;
						monthOfYear = monthOfYear + 1;
						if (monthOfYear > 9) {
							MM = String.valueOf(monthOfYear);
						}
						else {
							MM = "0" + monthOfYear;
						}

						if (dayOfMonth > 9) {
							dd = String.valueOf(dayOfMonth);
						}
						else {
							dd = "0" + dayOfMonth;
						}

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							// User Select Week
							if (dayOfWeek >= 0 && 6 >= dayOfWeek) {
								dateInfo.put("yyyy", yyyy).put("MM", MM).put("dd", dd).put("week", dayOfWeek);
							}
							else {
								dateInfo.put("yyyy", yyyy).put("MM", MM).put("dd", dd);
							}
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				// Type 7 is set for both mode 9 and a plain default match.
				pickerType = 7;
				break;
			}
			// case 5: mode = MMYYYY 逆向模式
			case 5: {
				reverseFlag = true;
			}
			// case 4: mode = YYYYMM 正向模式
			case 4: {
				// Reached directly for mode 4 and by fall-through from mode 5 with reverseFlag
				// set.
				pickerType = 3;
				if (startDate.length() == 6) {
					if (reverseFlag == false) {
						int current_yy2 = Integer.parseInt(startDate.substring(0, 4));
						int current_mm2 = Integer.parseInt(startDate.substring(4, 6));
						if ((current_mm2 <= 12) && (current_mm2 >= 1)) {
							current_mm = current_mm2 - 1;
							current_yy = current_yy2;
						}
					}
					else {
						int current_mm2 = Integer.parseInt(startDate.substring(0, 2));
						int current_yy2 = Integer.parseInt(startDate.substring(2, 6));
						if ((current_mm2 <= 12) && (current_mm2 >= 1)) {
							current_mm = current_mm2 - 1;
							current_yy = current_yy2;
						}
					}
				}

				if (minDate.length() == 6) {
					if (reverseFlag == false) {
						minYear = Integer.parseInt(minDate.substring(0, 4));
						minMonth = Integer.parseInt(minDate.substring(4, 6));
						if ((minMonth <= 12) && (minMonth >= 1)) {
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
						}
					}
					else {
						minMonth = Integer.parseInt(minDate.substring(0, 2));
						minYear = Integer.parseInt(minDate.substring(2, 6));
						if ((minMonth <= 12) && (minMonth >= 1)) {
							minMonth = minMonth - 1;
						}
						else {
							minYear = 1901;
							minMonth = 1;
						}
					}
				}
				else {
					minYear = 1901;
					minMonth = 1;
				}

				if (maxDate.length() == 6) {
					if (reverseFlag == false) {
						maxYear = Integer.parseInt(maxDate.substring(0, 4));
						maxMonth = Integer.parseInt(maxDate.substring(4, 6));
						if ((maxMonth <= 12) && (maxMonth >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
						}
					}
					else {
						maxMonth = Integer.parseInt(maxDate.substring(0, 2));
						maxYear = Integer.parseInt(maxDate.substring(2, 6));
						if ((maxMonth <= 12) && (maxMonth >= 1)) {
							maxMonth = maxMonth - 1;
						}
						else {
							maxYear = 2037;
							maxMonth = 12;
						}
					}
				}
				else {
					maxYear = 2037;
					maxMonth = 12;
				}

				onDateStListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, int dayOfWeek, boolean canceled) {
						markClosed();
						if (canceled) {
							respondCancel(callbackId, activity, webView, respond);
							return;
						}
						String yyyy = String.valueOf(year);
						String MM = null;
						monthOfYear = monthOfYear + 1;
						if (monthOfYear > 9) {
							MM = String.valueOf(monthOfYear);
						}
						else {
							MM = "0" + monthOfYear;
						}

						JSONObject dateInfo = new JSONObject();
						try {
							if (respond) {
								dateInfo.put("status", "SUCCESS");
							}
							dateInfo.put("yyyy", yyyy).put("MM", MM);
						} catch (JSONException e) {
							Logger.e(e);
						}

						JSONObject result = new JSONObject();
						try {
							result.put("dateInfo", dateInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
						callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
						final StringBuffer f_callback = callback;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(f_callback.toString());
							}
						});
					}
				};
				break;
			}
		}

		Context displayContext = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}
		else {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Light_NoTitleBar);
		}

		// The bounds and initial selection are passed by position, so the order of year, month and
		// day and then the min and max triples must match the DatePickerDialog constructor.
		android.app.AlertDialog alertDialog = new DatePickerDialog(displayContext, // parent
				onDateStListener, pickerType, // pickerOption
				current_yy, current_mm, current_dd, minYear, minMonth, minDay, maxYear, maxMonth, maxDay, reverseFlag, focusType, langCode);
		// A cancel of the dialog frees the flag and sends the FAIL result when respond is true.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				markClosed();
				respondCancel(callbackId, activity, webView, respond);
			}
		});

		// The flag is set only when a dialog is returned, so a later call returns null until one
		// of the listeners clears it.
		pickerOpen = true;
		return alertDialog;
	}

	/**
	 * Create a TimePicker fragment and return.
	 *
	 * @param callbackId
	 *            callbackId passed to WNResponseDatePicker
	 * @param activity
	 *            activity to show the dialog in
	 * @param startTime
	 *            display time on open (Format:HHmm)
	 * @param is24Hour
	 *            the is 24 hour
	 * @param webView
	 *            the web view, to execute the response javascript
	 * @param respond
	 *            the respond
	 * @param inteval
	 *            the inteval
	 * @return the time picker fragment
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static TimePickerFragment createTimePickerFragment(final String callbackId, final Activity activity, String startTime, final boolean is24Hour, final WebView webView, final boolean respond, final int inteval) {
		// Shares the pickerOpen guard with the date creators, so no time picker opens while any
		// picker created here is still open. This method is not synchronized.
		if (pickerOpen) {
			return null;
		}

		// 1.Initialize the parameters
		int current_hh = -1;
		// -1 marks a missing start time and is passed on unchanged when startTime has the wrong
		// length for the chosen clock.
		int current_mm = -1;
		if (is24Hour) {
			// 24-hour input is HHmm: "0930" gives 9:30. An hour above 23 or a minute above 59
			// falls back to the current time.
			if (startTime.length() == 4) {
				current_hh = Integer.parseInt(startTime.substring(0, 2));
				current_mm = Integer.parseInt(startTime.substring(2, 4));
				if (current_hh > 23 || current_hh < 0 || current_mm > 59 || current_mm < 0) {
					Calendar calendar = Calendar.getInstance();
					current_hh = calendar.get(Calendar.HOUR_OF_DAY);
					current_mm = calendar.get(Calendar.MINUTE);
				}
			}
		}
		else {
			// 12-hour input is hhmm followed by AM or PM: "0730PM" gives 19:30 and "1215AM" gives
			// 0:15. Any other suffix leaves the hour as written.
			if (startTime.length() == 6) {
				String ap = startTime.substring(4, 6);
				current_hh = Integer.parseInt(startTime.substring(0, 2));
				current_mm = Integer.parseInt(startTime.substring(2, 4));

				if (ap.equals("AM")) {
					if (current_hh == 12) {
						current_hh = 0;
					}
				}
				else if (ap.equals("PM")) {
					if (current_hh != 12) {
						current_hh = current_hh + 12;
					}
				}
				// Checked after conversion, so "1330PM" becomes 25 and is replaced by the current
				// time.
				if (current_hh > 23 || current_hh < 0 || current_mm > 59 || current_mm < 0) {
					Calendar calendar = Calendar.getInstance();
					current_hh = calendar.get(Calendar.HOUR_OF_DAY);
					current_mm = calendar.get(Calendar.MINUTE);
				}
			}
		}

		// if inteval larger than 0, round the minute down to a step
		if (inteval > 0 && current_mm % inteval != 0) {
			// Integer division rounds down to a step, so minute 37 with interval 15 becomes 30. A
			// missing minute of -1 becomes 0 here, because -1 % 15 is -1 and -1 / 15 is 0.
			current_mm = (current_mm / inteval) * inteval;
		}

		Context displayContext = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}
		else {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Light_NoTitleBar);
		}

		TimePickerFragment timePickerFragment = new TimePickerFragment();
		timePickerFragment.setContext(displayContext);
		timePickerFragment.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// A set that arrives after the picker has already been closed is ignored, so one
				// picker does not report twice.
				if (!pickerOpen) {
					return;
				}
				// Clearing before anything else means the dismiss listener, which runs when the
				// dialog closes after a set, finds the flag false and sends no cancel.
				markClosed();// Put in front of the other code.

				String HH = null;
				String mm = null;
				String part = null;
				if (is24Hour) {
					if (hourOfDay > 9) {
						HH = String.valueOf(hourOfDay);
					}
					else {
						HH = "0" + hourOfDay;
					}

					if (minute > 9) {
						mm = String.valueOf(minute);
					}
					else {
						mm = "0" + minute;
					}
				}
				else {
					// The quotient is 1 for hours 12 to 23 and 0 for 0 to 11. Thus 13 gives "01"
					// PM, 12 gives "12" PM, 0 gives "12" AM and 9 gives "09" AM.
					int hourPartFlag = hourOfDay / 12;
					if (hourPartFlag > 0) {
						// 12 stays 12
						if (hourOfDay != 12) {
							hourOfDay = hourOfDay % 12;
						}
						if (hourOfDay > 9) {
							HH = String.valueOf(hourOfDay);
						}
						else {
							HH = "0" + hourOfDay;
						}
						part = "PM";
					}
					else {
						// 0 is shown as 12
						if (hourOfDay != 0) {
							hourOfDay = hourOfDay % 12;
						}
						else {
							hourOfDay = 12;
						}
						if (hourOfDay > 9) {
							HH = String.valueOf(hourOfDay);
						}
						else {
							HH = "0" + hourOfDay;
						}
						part = "AM";
					}

					if (minute > 9) {
						mm = String.valueOf(minute);
					}
					else {
						mm = "0" + minute;
					}
				}

				JSONObject dateInfo = new JSONObject();
				try {
					if (respond) {
						dateInfo.put("status", "SUCCESS");
					}
					// The 12-hour result adds "part", e.g. {"HH":"07","mm":"05","part":"PM"}; the
					// 24-hour result sends only HH and mm.
					if (is24Hour) {
						dateInfo.put("HH", HH).put("mm", mm);
					}
					else {
						dateInfo.put("HH", HH).put("mm", mm).put("part", part);
					}
				} catch (JSONException e) {
					Logger.e(e);
				}

				JSONObject result = new JSONObject();
				try {
					result.put("dateInfo", dateInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
				callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
				// The result is posted through the web view's own context, which must be an
				// Activity for this cast to work. The cancel path posts through the activity
				// argument instead.
				final StringBuffer f_callback = callback;
				((Activity) webView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(f_callback.toString());
					}
				});
			}
		});

		// hh and mm hold the start time in 24-hour form or -1, interval holds the minute step, and
		// touches outside the picker are set not to cancel it.
		Bundle bundle = new Bundle();
		bundle.putInt("hh", current_hh);
		bundle.putInt("mm", current_mm);
		bundle.putBoolean("is24Hour", is24Hour);
		bundle.putInt("interval", inteval);
		// Default setting isCancelbleOnTouchOutside
		bundle.putInt("mm", current_mm);
		bundle.putBoolean("isCanceledOnTouchOutside", false);
		timePickerFragment.setArguments(bundle);
		// Dismiss fires after a set as well as after a cancel. Only when the set listener has not
		// already cleared the flag is the dismiss treated as a cancel and answered with FAIL; the
		// flag is cleared in both cases.
		timePickerFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (pickerOpen) {
					respondCancel(callbackId, activity, webView, respond);
				}
				markClosed();
			}
		});

		// The flag is set only once the fragment and its listeners are in place.
		pickerOpen = true;
		return timePickerFragment;
	}

	/**
	 * Create a TimePicker dialog and return.
	 * 
	 * @param callbackId
	 *            callbackId passed to WNResponseDatePicker
	 * @param activity
	 *            activity to show the dialog in
	 * @param startTime
	 *            display time on open (Format:HHmm)
	 * @param is24Hour
	 *            the is 24 hour
	 * @param webView
	 *            the web view, to execute the response javascript
	 * @param respond
	 *            the respond
	 * @param interval
	 *            the inteval
	 * @return the alert dialog
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static android.app.AlertDialog createTimePickerDialog(final String callbackId, final Activity activity, String startTime, final boolean is24Hour, final WebView webView, final boolean respond, final int interval) {
		if (pickerOpen) {
			return null;
		}

		// Start-time parsing, the current-time fallback and rounding to the interval are the same
		// as in createTimePickerFragment.
		int current_hh = -1;
		int current_mm = -1;
		if (is24Hour) {
			if (startTime.length() == 4) {
				current_hh = Integer.parseInt(startTime.substring(0, 2));
				current_mm = Integer.parseInt(startTime.substring(2, 4));
				if (current_hh > 23 || current_hh < 0 || current_mm > 59 || current_mm < 0) {
					Calendar calendar = Calendar.getInstance();
					current_hh = calendar.get(Calendar.HOUR_OF_DAY);
					current_mm = calendar.get(Calendar.MINUTE);
				}
			}
		}
		else {
			if (startTime.length() == 6) {
				String ap = startTime.substring(4, 6);
				current_hh = Integer.parseInt(startTime.substring(0, 2));
				current_mm = Integer.parseInt(startTime.substring(2, 4));

				if (ap.equals("AM")) {
					if (current_hh == 12) {
						current_hh = 0;
					}
				}
				else if (ap.equals("PM")) {
					if (current_hh != 12) {
						current_hh = current_hh + 12;
					}
				}
				if (current_hh > 23 || current_hh < 0 || current_mm > 59 || current_mm < 0) {
					Calendar calendar = Calendar.getInstance();
					current_hh = calendar.get(Calendar.HOUR_OF_DAY);
					current_mm = calendar.get(Calendar.MINUTE);
				}
			}
		}

		if (interval > 0 && current_mm % interval != 0) {
			// round the minute down to a step
			current_mm = (current_mm / interval) * interval;
		}

		Context displayContext;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}
		else {
			displayContext = new ContextThemeWrapper(webView.getContext(), android.R.style.Theme_Light_NoTitleBar);
		}

		// Formats the chosen time exactly like the fragment listener and likewise clears the flag
		// first, so the following dismiss sends nothing.
		TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (!pickerOpen) {
					return;
				}
				markClosed();// Put in front of the other code.

				String HH = null;
				String mm = null;
				String part = null;
				if (is24Hour) {
					if (hourOfDay > 9) {
						HH = String.valueOf(hourOfDay);
					}
					else {
						HH = "0" + hourOfDay;
					}

					if (minute > 9) {
						mm = String.valueOf(minute);
					}
					else {
						mm = "0" + minute;
					}
				}
				else {
					int hourPartFlag = hourOfDay / 12;
					if (hourPartFlag > 0) {
						// 12 stays 12
						if (hourOfDay != 12) {
							hourOfDay = hourOfDay % 12;
						}
						if (hourOfDay > 9) {
							HH = String.valueOf(hourOfDay);
						}
						else {
							HH = "0" + hourOfDay;
						}
						part = "PM";
					}
					else {
						// 0 is shown as 12
						if (hourOfDay != 0) {
							hourOfDay = hourOfDay % 12;
						}
						else {
							hourOfDay = 12;
						}
						if (hourOfDay > 9) {
							HH = String.valueOf(hourOfDay);
						}
						else {
							HH = "0" + hourOfDay;
						}
						part = "AM";
					}

					if (minute > 9) {
						mm = String.valueOf(minute);
					}
					else {
						mm = "0" + minute;
					}
				}

				JSONObject dateInfo = new JSONObject();
				try {
					if (respond) {
						dateInfo.put("status", "SUCCESS");
					}
					if (is24Hour) {
						dateInfo.put("HH", HH).put("mm", mm);
					}
					else {
						dateInfo.put("HH", HH).put("mm", mm).put("part", part);
					}
				} catch (JSONException e) {
					Logger.e(e);
				}

				JSONObject result = new JSONObject();
				try {
					result.put("dateInfo", dateInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				StringBuffer callback = new StringBuffer("javascript:WNResponseDatePicker(");
				callback.append(callbackId).append(", ").append(JSONObject.quote(result.toString())).append(")");
				final StringBuffer f_callback = callback;
				((Activity) webView.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(f_callback.toString());
					}
				});
			}
		};

		android.app.AlertDialog timepickerDialog;
		// API 11 and later use MinuteStepTimePickerDialog. Older versions use StepTimePickerDialog
		// and also get the starting minute through setLastMinute. Both receive the interval as
		// their step and are not cancelled by touches outside.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			timepickerDialog = new MinuteStepTimePickerDialog(displayContext, onTimeSetListener, current_hh, current_mm, is24Hour);
			MinuteStepTimePickerDialog minuteStepTimePickerDialog = (MinuteStepTimePickerDialog) timepickerDialog;
			minuteStepTimePickerDialog.setStep(interval);
			minuteStepTimePickerDialog.setCanceledOnTouchOutside(false);
		}
		else {
			timepickerDialog = new StepTimePickerDialog(displayContext, onTimeSetListener, current_hh, current_mm, is24Hour);
			StepTimePickerDialog stepTimePickerDialog = (StepTimePickerDialog) timepickerDialog;
			stepTimePickerDialog.setStep(interval);
			stepTimePickerDialog.setLastMinute(current_mm);
			stepTimePickerDialog.setCanceledOnTouchOutside(false);
		}

		// As in the fragment version, a dismiss that finds the flag still set counts as a cancel.
		timepickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (pickerOpen) {
					respondCancel(callbackId, activity, webView, respond);
				}
				markClosed();
			}
		});
		// The dialog is returned unshown; showPickerDialog calls show on it.
		pickerOpen = true;
		return timepickerDialog;
	}

	/**
	 * Show Picker Fragment. Display a calendar depending on the mode (yyyy,
	 * MM, dd, yyyyMM, yyyyMMdd) or a time picker
	 * 
	 * @param activity
	 *            the activity
	 * @param callbackId
	 *            the callback ID
	 * @param mode
	 *            the mode
	 * @param startDate
	 *            the start date
	 * @param minDate
	 *            the min date
	 * @param maxDate
	 *            the max date
	 * @param webView
	 *            the web view
	 * @param respond
	 *            the respond
	 * @param focusType
	 *            Focus item of picker
	 * @param interval
	 *            the interval
	 * @param langCode
	 *            The lang code about display.
	 */
	public static void showPickerFragment(AbstractActivity activity, String callbackId, int mode, String startDate, String minDate, String maxDate, WebView webView, boolean respond, int focusType, int interval, String langCode) {
		// An interval that does not divide 60 evenly is dropped to 0, so 15 is kept and 7 becomes
		// 0. Zero and negative intervals pass through unchanged, and the creators do no rounding
		// for them.
		if (interval > 0) {
			if (!(60 % interval == 0)) {
				interval = 0;
			}
		}

		if (callbackId != null) {
			// Quoting turns the ID into a JavaScript string literal with escapes, so abc becomes
			// "abc" before it is spliced into every callback URL.
			callbackId = JSONObject.quote(callbackId);
		}

		android.app.DialogFragment fragment;
		// Without a start date, every mode, 1 and 2 included, opens a date picker with empty
		// strings, so today's date and the 1901 to 2037 range apply. With a start date, the date
		// modes read the length of minDate and maxDate, so those two must be non-null.
		if (startDate != null) {
			switch (mode) {
				case 1: {// 12-hour clock
					fragment = createTimePickerFragment(callbackId, activity, startDate, false, webView, respond, interval);
					break;
				}
				case 2: {// 24-hour clock
					fragment = createTimePickerFragment(callbackId, activity, startDate, true, webView, respond, interval);
					break;
				}
				default: {
					// Any mode other than 1 and 2 goes to the date picker, which reads the mode
					// itself.
					fragment = createDatePickerFragment(callbackId, activity, startDate, minDate, maxDate, mode, webView, respond, focusType, langCode);
				}
			}
		}
		else {
			fragment = createDatePickerFragment(callbackId, activity, "", "", "", mode, webView, respond, focusType, langCode);
		}

		// A null fragment means a picker is already open, so nothing is added.
		if (fragment == null) {
			DebugLog.d("Duplicate picker!");
		}
		else {
			android.app.FragmentManager fm = activity.getFragmentManager();
			android.app.FragmentTransaction ft = fm.beginTransaction();

			// The fragment still tagged "dialog" is removed in the same transaction that adds the
			// new one. addToBackStack lets the back key reverse the transaction.
			android.app.Fragment prev = fm.findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// To avoid IllegalStateException
			ft.add(fragment, "dialog");
			// The commit also goes through after the activity has saved its state, and the
			// transaction may then be lost when the activity is restored.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Display a calendar depending on the mode (yyyy, MM, dd, yyyyMM,
	 * yyyyMMdd) or a time picker
	 * 
	 * @param activity
	 *            Activity to show the dialog in
	 * @param callbackId
	 *            callbackId passed to WNResponseDatePicker
	 * @param mode
	 *            calendar you want to display
	 * @param startDate
	 *            initial value of the calendar
	 * @param minDate
	 *            the min date
	 * @param maxDate
	 *            the max date
	 * @param webView
	 *            the web view
	 * @param respond
	 *            the respond
	 * @param focusType
	 *            Focus item of picker
	 * @param interval
	 *            the interval
	 * @param langCode
	 *            The lang code about display.
	 * @return the picker dialog
	 */
	public static android.app.AlertDialog showPickerDialog(Activity activity, String callbackId, int mode, String startDate, String minDate, String maxDate, WebView webView, boolean respond, int focusType, int interval, String langCode) {
		// Interval and callback ID are normalized exactly as in showPickerFragment.
		if (interval > 0) {
			if (!(60 % interval == 0)) {
				interval = 0;
			}
		}

		if (callbackId != null) {
			callbackId = JSONObject.quote(callbackId);
		}

		android.app.AlertDialog dialog;
		// The routing is the same as in showPickerFragment: modes 1 and 2 give time dialogs, and a
		// null start date gives a date dialog for any mode.
		if (startDate != null) {
			switch (mode) {
				case 1: {// 12-hour clock
					dialog = createTimePickerDialog(callbackId, activity, startDate, false, webView, respond, interval);
					break;
				}
				case 2: {// 24-hour clock
					dialog = createTimePickerDialog(callbackId, activity, startDate, true, webView, respond, interval);
					break;
				}
				default: {
					dialog = createDatePickerDialog(callbackId, activity, startDate, minDate, maxDate, mode, webView, respond, focusType, langCode);
				}
			}
		}
		else {
			dialog = createDatePickerDialog(callbackId, activity, "", "", "", mode, webView, respond, focusType, langCode);
		}
		// A null dialog means another picker is open and is returned as null so the caller can
		// tell. A built dialog is shown here before it is returned.
		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}
}
