/*
 * Saves boolean flags to the private "location.pref" preferences file through an application
 * context kept in a static field that every instance shares.
 */
package m.client.library.plugin.location;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationPrefs {
	static Context context;

	public LocationPrefs(Context context) {
		this.context = context.getApplicationContext();
	}

	public void saveFlag(String checkString, boolean isChecked) {
		SharedPreferences preferences = context.getSharedPreferences("location.pref", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(checkString, isChecked);
		// commit() writes synchronously, and its result is ignored.
		editor.commit();
	}
}
