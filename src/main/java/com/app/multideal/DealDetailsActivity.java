/*
 * Hosts the deal-details fragment and attaches connectivity monitoring to it. onCreate creates the
 * ConnectionController and the custom action bar. onStart registers the controller for
 * connectivity broadcasts and tags it with DEAL_DETAILS_ACTIVITY, so an armed retry calls the
 * fragment's LaunchRemoteDealsDetails. onStop and back navigation each unregister it. On tablets
 * the screen orientation follows the sensor.
 */
package com.app.multideal;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

public class DealDetailsActivity extends SherlockFragmentActivity
		implements DealDetailsFragment.OnFragmentAttachedListener {
	
	DealDetailsFragment deal_details_fragment;
	boolean opened_from_push;
	ConnectionController connection_controller;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_details);
		
		// Created before onStart runs, so registration in onStart finds a non-null controller.
		connection_controller = new ConnectionController(this);
		
		ActionBar action_bar = getSupportActionBar();
		action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action_bar.setCustomView(R.layout.act_bar_text);

		deal_details_fragment = (DealDetailsFragment)getSupportFragmentManager()
				.findFragmentById(R.id.deal_details_fragment);
		
		// Boolean resource chosen by device configuration; phones keep the default orientation.
		if (getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		if (connection_controller != null) {
			registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// The index is set on every start, so the controller's onReceive casts this activity
			// and looks up the details fragment.
			connection_controller.setCalling_activity_index(connection_controller.DEAL_DETAILS_ACTIVITY);
		}
	}

	/**
	 * Left empty; the fragment reference is already taken in onCreate.
	 */
	public void SaveAttachedFragment(DealDetailsFragment attached_fragment) {
		
	}

	/**
	 * Takes a View so it can serve as a click handler that behaves like the back key.
	 */
	public void CallOnBackPressed(View v) {
		onBackPressed();
	}
	
	public void onBackPressed() {
		try {
			// Back navigation and onStop can both unregister; the second call throws because the
			// receiver is no longer registered, and the catch absorbs it.
			unregisterReceiver(connection_controller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
		// Must follow finish to replace the default exit animation with the slide pair.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		try {
			unregisterReceiver(connection_controller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ConnectionController getConnection_controller() {
		return connection_controller;
	}

	public void setConnection_controller(ConnectionController connection_controller) {
		this.connection_controller = connection_controller;
	}
	
}
