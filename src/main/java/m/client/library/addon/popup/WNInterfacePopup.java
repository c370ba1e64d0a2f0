package m.client.library.addon.popup;

import android.webkit.WebView;

import app.client.library.addon.popup.DateTimePickerHelper;
import client.android.library.core.control.NativeInterface;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup add-on. The page's WNRequestDatePicker(id, type, initDate, minDate, maxDate) reaches
 * wnRequestDatePicker; the choice (or the cancel) comes back through
 * WNResponseDatePicker(id, result) from DateTimePickerHelper.
 */
public class WNInterfacePopup extends NativeInterface {

	public WNInterfacePopup(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}

	/**
	 * Picker modes of DateTimePickerHelper: 1 = HM12 (hhmmAM/PM), 2 = HM24 (HHmm), 4 = YM (yyyyMM),
	 * 5 = MMYYYY, 6 = YYYY, 7 = MM, 8 = DD, 9 = DMY (ddMMyyyy), 0 = YMD (yyyyMMdd).
	 */
	private int toPickerMode(String type) {
		if ("HM12".equals(type)) {
			return 1;
		} else if ("HM24".equals(type)) {
			return 2;
		} else if ("YM".equals(type)) {
			return 4;
		} else if ("MMYYYY".equals(type)) {
			return 5;
		} else if ("YYYY".equals(type)) {
			return 6;
		} else if ("MM".equals(type)) {
			return 7;
		} else if ("DD".equals(type)) {
			return 8;
		} else if ("DMY".equals(type)) {
			return 9;
		}
		return 0;
	}

	public String wnRequestDatePicker(final String id, String type, final String initDate, final String minDate, final String maxDate) {
		final int mode = toPickerMode(type);
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DateTimePickerHelper.showPickerFragment(callerObject, id, mode, initDate,
						minDate == null ? "" : minDate, maxDate == null ? "" : maxDate,
						webView, true, 0, 0, "");
			}
		});

		JSONObject result = new JSONObject();
		try {
			result.put("status", "PROCESSING");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}
}
