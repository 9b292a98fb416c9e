package com.app.multideal;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Base of the settings and information screens. Subclasses register the connection controller;
 * it is unregistered here in onStop.
 */
public class MDSherlockActivity extends SherlockActivity {
	
	private ConnectionController connection_controller;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connection_controller = new ConnectionController(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		try {
			// Throws when the screen never registered it.
			unregisterReceiver(connection_controller);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public ConnectionController getConnection_controller() {
		return connection_controller;
	}
}
