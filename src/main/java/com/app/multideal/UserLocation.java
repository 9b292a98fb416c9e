package com.app.multideal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;

import com.app.multideal_settings.SelectCity;

import java.util.List;
import java.util.Locale;

/**
 * This class retrieve user location: it firstly try to access to the latitude
 * and longitude from provider; after it gets the class
 * information(province,city) reversing the coordinates via Geocoder
 * 
 * This functions runs in BACKGROUND in order to not BLOCK the UI
 */
public class UserLocation extends AsyncTask<SelectCity, Void, Void> {

	ConnectionController connection_controller;
	Context context;

	/** PREFERENCES **/
	private SharedPreferences preferences;
	// first access
	private final String first_access = "first_access";
	private SharedPreferences.Editor editor;

	private String user_country;
	private String user_country_code;
	private String user_province;
	private String user_city;

	private SelectCity select_city_reference;

	public UserLocation(Context c, ConnectionController cc) {
		context = c;
		connection_controller = cc;

		preferences = context.getSharedPreferences(c.getString(R.string.preferences_key), Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	/** BACKGROUND TASK **/
	@Override
	protected Void doInBackground(SelectCity... select_city) {

		// Only the first argument is used, so execute must be called with at least one SelectCity.
		select_city_reference = select_city[0];

		// USING NETWORK
		String LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;

		LocationManager location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Uses only the last cached network fix and never requests a new one; null leaves city,
		// province and country code unchanged.
		Location location = location_manager.getLastKnownLocation(LOCATION_PROVIDER);

		if (location != null) {

			// if coordinates are avaible, set city, province and country
			setUserLocationFromCoordinates(location.getLatitude(), location.getLongitude());
		}
		return null;
	}

	/**
	 * retrieve user PROVINCE and CITY calling Geocoder stuff
	 * 
	 * @return always null
	 */
	public String setUserLocationFromCoordinates(double latitude, double longitude) {

		try {
			Geocoder geo = new Geocoder(context, Locale.getDefault());
			// At most one address is requested. Any geocoder exception is caught below and clears
			// city and province.
			List<Address> addresses = geo.getFromLocation(latitude, longitude, 1);

			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				setUser_city(address.getLocality());
				// sub-administrative-area == province
				setUser_province(address.getSubAdminArea());
				setUser_country_code(address.getCountryCode());

			} else {
				// Country code is not cleared here, so it keeps any earlier value.
				setUser_province(null);
				setUser_city(null);
			}
		} catch (Exception e) {
			setUser_province(null);
			setUser_city(null);

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * if online, REQUEST list of available cities to remote server
	 * 
	 * otherwise RE-LAUNCH the city selection when internet is restored
	 */
	@Override
	protected void onPostExecute(Void v) {

		// Runs on the UI thread, which is why the views below can be changed directly.
		if (connection_controller.isOnline(select_city_reference)) {

			select_city_reference.new RemoteCityList().execute();
		}

		// NETWORK NOT AVAILABLE
		else {
			// hide the image and progress-bar
			if (select_city_reference.findViewById(R.id.splash_screen_select_city).getVisibility() == View.VISIBLE) {
				select_city_reference.getSupportActionBar().show();
				select_city_reference.findViewById(R.id.splash_screen_select_city).setVisibility(View.GONE);
				select_city_reference.findViewById(R.id.loading_bar_select_city).setVisibility(View.GONE);
			}
			// Marks a pending relaunch so the controller can restart city selection once
			// connectivity returns.
			connection_controller.setLaunch_requested(true);
			// index of the city selection activity
			connection_controller.setCalling_activity_index(connection_controller.SELECT_CITY);
		}
	}

	/**
	 * check if first access
	 * 
	 */
	public boolean isFirstAccess() {
		// Reports true until setFirstAccess has stored false.
		return preferences.getBoolean(first_access, true);
	}

	public void setFirstAccess() {
		editor.putBoolean(first_access, false);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	// Getters/Setters

	public String getUser_country() {
		return user_country;
	}

	public void setUser_country(String user_country) {
		this.user_country = user_country;
	}

	public String getUser_country_code() {
		return user_country_code;
	}

	public void setUser_country_code(String user_country_code) {
		this.user_country_code = user_country_code;
	}

	public String getUser_province() {
		return user_province;
	}

	public void setUser_province(String user_province) {
		this.user_province = user_province;
	}

	public String getUser_city() {
		return user_city;
	}

	public void setUser_city(String user_city) {
		this.user_city = user_city;
	}

}
