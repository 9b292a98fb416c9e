// Stand-in for Google Analytics: one instance that counts the activity starts and stops it is told of.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public int started;
	public int stopped;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(int config_res_id) {
		return new Tracker(config_res_id);
	}

	public void reportActivityStart(Activity activity) {
		started++;
	}

	public void reportActivityStop(Activity activity) {
		stopped++;
	}
}
