/*
 * Creates and registers a CrashHandler when the application starts and unregisters it on
 * terminate. A subclass that overrides onCreate must call super.onCreate, or no handler is
 * registered.
 */
package mobile.client.android.library.core.common;

import android.app.Application;

import internal.android.library.core.app.crash.handler.CrashHandler;

public abstract class MorpheusApplication extends Application {

	private CrashHandler crashHandler = null;

	@Override
	public void onCreate () {
		super.onCreate();
		crashHandler = new CrashHandler(this);
		crashHandler.register();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// This relies on onCreate having run first, because crashHandler is only assigned there.
		crashHandler.unregister();
	}

}
