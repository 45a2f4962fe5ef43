/*
 * Application subclass that adds nothing to the default startup.
 */
package calsadex.android.NimbusEngineer;

import android.app.Application;

/**
 * Nimbus Engineer Application.
 */
public class NimbusEngineerApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
