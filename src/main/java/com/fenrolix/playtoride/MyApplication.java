/*
 * Application subclass that adds nothing beyond the default startup.
 */
package com.fenrolix.playtoride;

import android.app.Application;

public class MyApplication extends Application {
	
	
	public void onCreate() {
		super.onCreate();
	}

}
