/*
 * Shows or hides a "no internet" warning layout in the activity that receives connectivity
 * broadcasts, and can retry one remote request when the network comes back. The registering
 * activity chooses which retry runs by setting calling_activity_index to one of the constants
 * below. It arms the retry with setLaunch_requested(true) and, for the price-range case, supplies
 * context_parameter. onReceive clears the flag before retrying, so each arming produces at most
 * one retry.
 */
package com.app.multideal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.app.multideal_informations.NotificationActivity;
import com.app.multideal_informations.PartnershipActivity;
import com.app.multideal_settings.GeneralSettings;
import com.app.multideal_settings.SelectCity;
import com.app.multideal_settings.SelectPartners;

public class ConnectionController extends BroadcastReceiver {
	
	/**
	 * Selector codes stored in calling_activity_index; each value picks one branch of the switch
	 * in onReceive, and a value with no branch, such as the initial 0, retries nothing.
	 */
	public final int MAIN_ACTIVITY = 1;
	public final int DEAL_DETAILS_ACTIVITY = 2;
	public final int NOTIFICATION_ACTIVITY_GET = 3;
	public final int NOTIFICATION_ACTIVITY_SET = 4;
	public final int PARTNERSHIP_ACTIVITY = 5;
	public final int GENERAL_SETTINGS_GET = 6;
	public final int GENERAL_SETTINGS_SET = 7;
	public final int SELECT_CITY = 8;
	public final int SELECT_CITY_PRICE_RANGE = 9;
	public final int SELECT_PARTNERS = 10;
	public final int MAP_ACTIVITY = 11;
	
	/**
	 * Armed by callers, consumed by the first broadcast that finds the device online.
	 */
	private boolean launch_requested = false;
	private int calling_activity_index = 0;
	/**
	 * Read only by the SELECT_CITY_PRICE_RANGE branch, where it is passed to
	 * LaunchPriceRangeLimit.
	 */
	private String context_parameter;
	
	/**
	 * The context argument is ignored, so a new controller has no retry armed and index 0.
	 */
	public ConnectionController(Context context) {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The cast below assumes the receiver was registered by an activity whose layout contains
		// warning_internet_layout.
		if (isOnline(context)) {
			((Activity)context).findViewById(R.id.warning_internet_layout).setVisibility(View.GONE);
			if (isLaunch_requested()) {
				// Cleared before the retry runs, so a retry that fails, or a second broadcast,
				// does not call the same request again.
				setLaunch_requested(false);
				try {
					// Relaunch the pending remote request of the activity that registered this receiver
					switch (calling_activity_index) {

						case MAIN_ACTIVITY:
							DealListFragment deal_list_fragment = (DealListFragment)((MainActivity)context).getSupportFragmentManager().findFragmentById(R.id.deals_list_fragment);
							deal_list_fragment.LaunchRemoteDealsRequest();
							break;
						case DEAL_DETAILS_ACTIVITY:
							DealDetailsFragment deal_details_fragment = (DealDetailsFragment)((DealDetailsActivity)context).getSupportFragmentManager().findFragmentById(R.id.deal_details_fragment);
							deal_details_fragment.LaunchRemoteDealsDetails();
							break;
						case NOTIFICATION_ACTIVITY_GET:
							((NotificationActivity)context).getRemoteNotificationsSettings();
							break;
						case NOTIFICATION_ACTIVITY_SET:
							((NotificationActivity)context).SendUpdateNotificationsSettings();
							break;
						case PARTNERSHIP_ACTIVITY:
							((PartnershipActivity)context).LaunchRemotePartnersRequest();
							break;
						case GENERAL_SETTINGS_GET:
							((GeneralSettings)context).RetriveUserSettings();
							break;
						case GENERAL_SETTINGS_SET:
							((GeneralSettings)context).UpdateUserSettings();
							break;
						case SELECT_CITY:
							((SelectCity)context).new RemoteCityList().execute();
							break;
						case SELECT_CITY_PRICE_RANGE:
							((SelectCity)context).LaunchPriceRangeLimit(context_parameter);
							break;
						case SELECT_PARTNERS:
							((SelectPartners)context).LaunchRemotePartnersRequest();
							break;
						case MAP_ACTIVITY:
							((MapActivity)context).LaunchRemoteDealsForMap();
							break;
						default: 
							break;
						}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		} else {
			((Activity)context).findViewById(R.id.warning_internet_layout).setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Returns true only when there is an active network and it reports connected; with no active
	 * network getActiveNetworkInfo returns null and the result is false.
	 */
	public boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}

	public boolean isLaunch_requested() {
		return launch_requested;
	}

	public void setLaunch_requested(boolean launch_requested) {
		this.launch_requested = launch_requested;
	}

	public int getCalling_activity_index() {
		return calling_activity_index;
	}

	public void setCalling_activity_index(int calling_activity_index) {
		this.calling_activity_index = calling_activity_index;
	}

	public String getContext_parameter() {
		return context_parameter;
	}

	public void setContext_parameter(String context_parameter) {
		this.context_parameter = context_parameter;
	}
	
}
