/*
 * Shows and edits the user's deal preferences (sort order, price range, city, partners, national
 * deals), held in the UserSettings object shared with MainActivity. If those settings are not
 * loaded yet, a background GET fetches them and copies the JSON into user_settings. Once they are
 * loaded, their starting values are saved to SharedPreferences, the views are filled and the row
 * listeners are attached. On confirm or back, the current values are compared with that snapshot,
 * and any change is sent to the server as a GET; the screen closes only when the server answers
 * "ACK". While offline, the request is instead flagged as pending on the ConnectionController.
 */
package com.app.multideal_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.ConnectionController;
import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.MainActivity;
import com.app.multideal.R;
import com.app.multideal.UserSettings;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettings extends MDSherlockActivity {
	
	/**
	 * JSON keys read from the fetch response; all but the partner and per-scope price keys are
	 * also sent as query parameter names in the update request.
	 */
	private final String COUNTRY_CODE = "country_code";
	private final String CITY = "city";
	private final String ORDER_BY = "order_by";
	private final String MIN_PRICE = "min_price";
	private final String MAX_PRICE = "max_price";
	private final String CITY_MIN_PRICE = "city_min_price";
	private final String CITY_MAX_PRICE = "city_max_price";
	private final String NATIONAL_MIN_PRICE = "national_min_price";
	private final String NATIONAL_MAX_PRICE = "national_max_price";
	private final String INCLUDE_NATIONAL_DEALS = "include_national_deals";
	private final String PARTNERS_CODE_LIST = "partners_list";
	private final String PARTNERS_NAME_LIST = "program_name_list";
	
	/**
	 * The update response key, and the only value of it that counts as success.
	 */
	private final String UPDATE_RESULT = "update_result";
	private final String POSITIVE_ACK = "ACK";
	
	private ActionBar action_bar;
	
	/**
	 * Holds the snapshot of settings taken when the screen became usable; the editor is created
	 * once in onCreate and reused by SaveInitialSettingsValues.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Result codes given to setResult: onCreate sets 0, and confirm or back set 1 as soon as a
	 * change is detected, before the update has been sent.
	 */
	private final int no_settings_changed = 0;
	private final int settings_changed = 1;
	
	/**
	 * The same reference as MainActivity.user_settings, not a copy, so every edit made here is
	 * seen by MainActivity and redrawn by onResume.
	 */
	private UserSettings user_settings;
	
	/**
	 * Cleared while an update is pending and during back handling; every listener checks it so no
	 * second update can start and no sub-screen can open meanwhile.
	 */
	private boolean is_clickable = true;
	
	/**
	 * Registered as a connectivity broadcast receiver in onStart; when offline, its launch flag
	 * and calling index record that a request is pending and which one.
	 */
	ConnectionController connection_controller;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.general_settings);
		
        // Get the action bar, customized in onCreateOptionsMenu
        action_bar = getSupportActionBar();
         
        // Preferences and user_settings must be set before either branch below runs, because both
        // the snapshot and the fetch read them.
        preferences = this.getSharedPreferences(this.getString(R.string.preferences_key), Context.MODE_PRIVATE);
		editor = preferences.edit();
		
		user_settings = MainActivity.user_settings;
		
		connection_controller = super.getConnection_controller();
		
		// associate reload interface options
		setReloadListener();
		
		if (user_settings == null)
		{
			finish();
			overridePendingTransition(R.anim.stay, R.anim.dock_top_exit);
		}
		
		try
		{
			// Not loaded yet: the fetch runs asynchronously and attaches the listeners in
			// onPostExecute, so the rows stay inert until data arrives. Already loaded: snapshot,
			// fill and attach immediately.
			if (!user_settings.isParameters_setted())
			{
				if (connection_controller.isOnline(this))
					RetriveUserSettings();
				else {
					// Offline: the retrieval is flagged with index GENERAL_SETTINGS_GET, the same
					// index set in onStart and the reload listener. The update request uses
					// GENERAL_SETTINGS_SET instead.
					connection_controller.setLaunch_requested(true);
					// index of this activity for the connection controller
					connection_controller.setCalling_activity_index(connection_controller.GENERAL_SETTINGS_GET);
				}
			}
			else
			{
				// The snapshot has to be taken before any edit, or CheckUserSettingsChange would
				// compare against already edited values.
				SaveInitialSettingsValues();

				setValuesSettings();

				setSettingsOptionListener();
				
				setConfirmSettingsListener();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Default result; the confirm and back handlers overwrite it with settings_changed.
		setResult(no_settings_changed);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Index is set back to GENERAL_SETTINGS_GET on every start because a pending update may
		// have left it at GENERAL_SETTINGS_SET.
		registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		connection_controller.setCalling_activity_index(connection_controller.GENERAL_SETTINGS_GET);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Redraws each time the screen returns to the front, so values edited while it was hidden
		// are shown; skipped before the first successful fetch, when there is nothing to show.
		if (user_settings.isParameters_setted())
			setValuesSettings();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the action bar with a custom layout; the title TextView is then looked up
		// inside that layout.
		action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        action_bar.setCustomView(R.layout.act_bar_text);

		((TextView) findViewById(R.id.text_actionbar_title)).setText(R.string.settings_action_bar_title);
		
		return true;
	}

	
	/**
	 * Hides the reload panel and runs the fetch off the main thread; onPostExecute then does the
	 * snapshot, the drawing and the listener setup on the main thread. On failure the reload panel
	 * comes back, and tapping it calls this method again.
	 */
	public void RetriveUserSettings()
	{
		findViewById(R.id.reload_layout).setVisibility(View.GONE);
		
		new AsyncTask<Void, Void, Boolean>() {
			
			JSONObject Json_response_object;
			
			@Override
			protected Boolean doInBackground(Void... params)
			{
				// A malformed body (JSONException) or any NullPointerException during parsing
				// counts as a failed fetch rather than crashing the task.
				Boolean result = null;
				
				String settings_response = SendSettingsRequest();
	
				try
				{
					Json_response_object = new JSONObject(settings_response);
					
					if (Json_response_object == null)
						result = false;
					else
						result = parseJsonResult(Json_response_object);
				}
				catch (JSONException e) {
					e.printStackTrace();
					result = false;
				}
				catch (NullPointerException e) {
					e.printStackTrace();
					result = false;
				}
				
				return result;
			}
			
			@Override
		     protected void onPostExecute(Boolean result)
			{		        
				// Only a true result proceeds; any other value shows the reload panel so the user
				// can retry.
				if (result != null && result)
				{
					SaveInitialSettingsValues();
					
					// Marked as loaded only after a full parse, so onResume and the reload
					// listener keep treating the screen as unloaded until then.
					user_settings.setParameters_setted(true);
					
					setValuesSettings();
					
					setSettingsOptionListener();
					
					setConfirmSettingsListener();
				}
				else
					(findViewById(R.id.reload_layout)).setVisibility(View.VISIBLE);
			}
		}.execute();
	}
	
	/**
	 * Stores the six values that CheckUserSettingsChange compares under the initial_* keys. commit
	 * writes synchronously, so the snapshot exists before any listener reads it. Country code, the
	 * city and national price limits and the partner names are not stored, so they play no part in
	 * change detection.
	 */
	protected void SaveInitialSettingsValues()
	{
		editor.putString(getString(R.string.initial_order_key), user_settings.getOrder_by());
		editor.putInt(getString(R.string.initial_min_price_key), user_settings.getMin_price());
		editor.putInt(getString(R.string.initial_max_price_key), user_settings.getMax_price());
		editor.putString(getString(R.string.initial_city_key), user_settings.getCity());
		editor.putString(getString(R.string.initial_partners_key), user_settings.getPartners_code_list());
		editor.putBoolean(getString(R.string.initial_national_deal_key), user_settings.isInclude_national_deals());
		editor.commit();
	}
	
	// Send HTTP request for user settings retrieve
	private String SendSettingsRequest()
	{
		// Get user settings URL
		String url = getString(R.string.server_link_prefix_json) + getString(R.string.json_link_get_user_settings);
		
		// Set up parameters
		HashMap<String, String> params = new HashMap<String, String>();
		// The fetch sends only the device uuid; it runs inside doInBackground, never on the main
		// thread.
		params.put("uuid", user_settings.getUuid());
			
        // Create HTTP GET REQUEST
        HttpGet httpGet = GenericHttpRequest.CreateHttpGetRequest(url, params);
        
        // The two values are passed to GenericHttpRequest as the connection and socket timeouts.
        int timeoutConnection = 10000;
        int timeoutSocket = 12000;
        
        return GenericHttpRequest.sendHttpGetRequest(httpGet, timeoutConnection, timeoutSocket);
	}
	
	/**
	 * Copies twelve fields into user_settings and returns true only if every key was present with
	 * the right type. Fields are written in order, so if MIN_PRICE is missing, the fields before
	 * it are already overwritten while the result is still false. The national flag arrives as an
	 * int: 1 means true and any other value means false.
	 */
	private boolean parseJsonResult(JSONObject Json_response_object)
	{			
		boolean result = false;
		
		if (Json_response_object != null)
		{
			try {
				user_settings.setCountry_code(Json_response_object.getString(COUNTRY_CODE));
				user_settings.setCity(Json_response_object.getString(CITY));
				user_settings.setOrder_by(Json_response_object.getString(ORDER_BY));
				user_settings.setCity_min_price(Json_response_object.getInt(CITY_MIN_PRICE));
				user_settings.setCity_max_price(Json_response_object.getInt(CITY_MAX_PRICE));
				user_settings.setNational_min_price(Json_response_object.getInt(NATIONAL_MIN_PRICE));
				user_settings.setNational_max_price(Json_response_object.getInt(NATIONAL_MAX_PRICE));
				user_settings.setInclude_national_deals((Json_response_object.getInt(INCLUDE_NATIONAL_DEALS) == 1));
				user_settings.setMin_price(Json_response_object.getInt(MIN_PRICE));
				user_settings.setMax_price(Json_response_object.getInt(MAX_PRICE));
				user_settings.setPartners_code_list(Json_response_object.getString(PARTNERS_CODE_LIST));
				user_settings.setPartners_name_list(Json_response_object.getString(PARTNERS_NAME_LIST));
				
				result = true;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Maps the stored order code to its label; any code not matched above falls through to the
	 * discount label. Nothing is drawn while the order is null. The price range uses the default
	 * locale's currency symbol, so min 10 and max 50 with "€" show "10€ - 50€".
	 */
	private void setValuesSettings()
	{
		String saved_order = user_settings.getOrder_by();
		
		if (saved_order != null)
		{
			if (saved_order.equals(getString(R.string.popularity_database_value)))
		        ((TextView) findViewById(R.id.order_by_value)).setText(getString(R.string.popularity_label));
			else if (saved_order.equals(getString(R.string.expiry_database_value)))
				((TextView) findViewById(R.id.order_by_value)).setText(getString(R.string.expiry_date_label));
			else if (saved_order.equals(getString(R.string.insertion_database_value)))
				((TextView) findViewById(R.id.order_by_value)).setText(getString(R.string.insertion_date_label));
			else if (saved_order.equals(getString(R.string.price_asc_database_value)))
				((TextView) findViewById(R.id.order_by_value)).setText(getString(R.string.ascendant_price_label));
			else if (saved_order.equals(getString(R.string.price_desc_database_value)))
				((TextView) findViewById(R.id.order_by_value)).setText(getString(R.string.descendant_price_label));
			else
				((TextView) findViewById(R.id.order_by_value)).setText(getString(R.string.discount_label));
			
			int saved_min_price = user_settings.getMin_price();
			int saved_max_price = user_settings.getMax_price();
			String currency_symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
			String price_range = saved_min_price + currency_symbol + " - " + saved_max_price + currency_symbol;
			((TextView) findViewById(R.id.price_range_value)).setText(price_range);
			
			String saved_city = user_settings.getCity();
			((TextView) findViewById(R.id.city_value)).setText(saved_city);
			
			((CheckBox) findViewById(R.id.national_deals_checkbox)).setChecked(user_settings.isInclude_national_deals());
			
	        String partners_name_list = user_settings.getPartners_name_list();
	        // The all-partners database value is shown as a readable label; any other list of
	        // names is shown as it is.
	        if (partners_name_list.equals(getString(R.string.all_partners_database)))
	        	((TextView) findViewById(R.id.partners_value)).setText(getString(R.string.all_partners_label));
	        else 
	        	((TextView) findViewById(R.id.partners_value)).setText(partners_name_list);
			
			// Hiding the loading overlay marks the screen as filled in; onBackPressed sends an
			// update only while this overlay is hidden.
			findViewById(R.id.loading_general_settings_layout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Can run more than once (onCreate, fetch success, reload tap); each setOnClickListener call
	 * replaces the earlier listener, so no duplicates build up. The four rows open their selection
	 * screens with a slide transition.
	 */
	private void setSettingsOptionListener()
	{
		// associate clickListener to "order_by_row"
		(findViewById(R.id.order_by_row)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	
				if (is_clickable)
				{
					// open new activity in which the user choose how to order deals
					Intent select_order_intent = new Intent(GeneralSettings.this, SelectOrder.class);
					
					startActivity(select_order_intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		// associate clickListener to "price_range_row"
		(findViewById(R.id.price_range_row)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (is_clickable)
				{
					// open new activity in which the user insert price range
					Intent select_price_range_intent = new Intent(GeneralSettings.this, SelectPriceRange.class);
					
					startActivity(select_price_range_intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		// associate clickListener to "partners_row"
		(findViewById(R.id.partners_row)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (is_clickable)
				{
					// open new activity in which the user choose partners
					Intent select_partners_intent = new Intent(GeneralSettings.this, SelectPartners.class);
					
					startActivity(select_partners_intent);			
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		// associate clickListener to "city_row"
		(findViewById(R.id.city_row)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (is_clickable)
				{
					// open new activity in which the user select a city
					Intent select_city_intent = new Intent(GeneralSettings.this, SelectCity.class);
					
					startActivity(select_city_intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		(findViewById(R.id.info_national_deal)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (is_clickable)
				{
					// Opens the explanation overlay; its confirm button, a tap on its background,
					// or the back key close it again.
					findViewById(R.id.hint_national_deal).setVisibility(View.VISIBLE);
				}
			}
		});
		
		(findViewById(R.id.hint_national_deal_confirm)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (is_clickable)
					findViewById(R.id.hint_national_deal).setVisibility(View.GONE);
			}
		});
		
		(findViewById(R.id.hint_national_deal_background)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (is_clickable)
					findViewById(R.id.hint_national_deal).setVisibility(View.GONE);
			}
		});
		
		((CheckBox) findViewById(R.id.national_deals_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Ticking or unticking changes only user_settings in memory and widens or narrows
				// the price range; nothing is sent until confirm or back.
				if (is_clickable)
				{
					if (isChecked)
					{
						// Lowers the minimum when the national minimum is below it or no minimum
						// is set (0), taking the smaller of the city and national minimums; city 0
						// is ignored. Example: min 20, city 15, national 5 gives 5; with city 3 it
						// gives 3.
						if (user_settings.getNational_min_price() < user_settings.getMin_price() || user_settings.getMin_price() == 0)
						{
							if (user_settings.getCity_min_price() < user_settings.getNational_min_price() &&
									user_settings.getCity_min_price() > 0)
								user_settings.setMin_price(user_settings.getCity_min_price());
							else
								user_settings.setMin_price(user_settings.getNational_min_price());
						}
						
						// Raises the maximum to the larger of the city and national maximums when
						// the national one exceeds it. Example: max 100, national 200, city 150
						// gives 200.
						if (user_settings.getNational_max_price() > user_settings.getMax_price())
						{
							if (user_settings.getCity_max_price() > user_settings.getNational_max_price())
								user_settings.setMax_price(user_settings.getCity_max_price());
							else
								user_settings.setMax_price(user_settings.getNational_max_price());
						}
						
						int saved_min_price = user_settings.getMin_price();
						int saved_max_price = user_settings.getMax_price();
						String currency_symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
						String price_range = saved_min_price + currency_symbol + " - " + saved_max_price + currency_symbol;
						((TextView) findViewById(R.id.price_range_value)).setText(price_range);
						
						user_settings.setInclude_national_deals(true);
					}
					else
					{
						// When unticking, a bound outside the city limits resets both bounds to
						// the city range. Example: min 5 with city 15–150 gives 15–150, not 15 and
						// the old max.
						if (user_settings.getMin_price() < user_settings.getCity_min_price())
						{
							user_settings.setMin_price(user_settings.getCity_min_price());
							user_settings.setMax_price(user_settings.getCity_max_price());
						}

						if (user_settings.getMax_price() > user_settings.getCity_max_price())
						{
							user_settings.setMax_price(user_settings.getCity_max_price());
							user_settings.setMin_price(user_settings.getCity_min_price());
						}
						
						int saved_min_price = user_settings.getMin_price();
						int saved_max_price = user_settings.getMax_price();
						String currency_symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
						String price_range = saved_min_price + currency_symbol + " - " + saved_max_price + currency_symbol;
						((TextView) findViewById(R.id.price_range_value)).setText(price_range);
						
						user_settings.setInclude_national_deals(false);
					}
				}
			}
		});
	}
	
	private void setConfirmSettingsListener()
	{
		// associate clickListener to "confirm_settings_button"
		(findViewById(R.id.confirm_settings_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (is_clickable)
				{
					// With nothing changed the screen just closes and the result stays
					// no_settings_changed.
					if (!CheckUserSettingsChange())
					{
						finish();
						overridePendingTransition(R.anim.stay, R.anim.dock_top_exit);
					}
					else
					{
						// Blocks further taps until the update ends; UpdateUserSettings re-enables
						// them only on failure, since success closes the screen.
						is_clickable = false;
						setResult(settings_changed);
						if (connection_controller.isOnline(GeneralSettings.this))
						{
							UpdateUserSettings();
						}
						else
						{
							// Offline: records a pending update on the controller, shows an error
							// and re-enables taps, keeping the unsent edits on screen.
							connection_controller.setLaunch_requested(true);
							// index of the settings update for the connection controller
							connection_controller.setCalling_activity_index(connection_controller.GENERAL_SETTINGS_SET);
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(GeneralSettings.this);
					        dlgAlert.setTitle(GeneralSettings.this.getString(R.string.error_generic_title));
					        dlgAlert.setMessage(GeneralSettings.this.getString(R.string.error_user_registration));
					        dlgAlert.setNeutralButton(GeneralSettings.this.getString(R.string.ok_label), new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
					        	});
					        dlgAlert.create().show();
							
							is_clickable = true;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Takes a View so it has the form of a layout click handler; it just runs the same back logic
	 * as the hardware key.
	 */
	public void CallOnBackPressed(View v)
	{
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		
		// An open hint is closed first, and the screen stays.
		if (findViewById(R.id.hint_national_deal).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.hint_national_deal).setVisibility(View.GONE);
		}
		else if (is_clickable)
		{
			// Cleared before deciding, so a repeated back press can't start a second update while
			// one is running.
			is_clickable = false;
			// Sends only when something changed and the values have been drawn; while the overlay
			// is still loading there is nothing to save, so the screen just closes.
			if (CheckUserSettingsChange() && findViewById(R.id.loading_general_settings_layout).getVisibility() != View.VISIBLE)
			{
				setResult(settings_changed);
				if (connection_controller.isOnline(GeneralSettings.this))
				{
					UpdateUserSettings();
				}
				else
				{
					// Offline back reverts the shared settings to the snapshot, so MainActivity
					// does not keep unsent edits, then closes once the dialog is acknowledged.
					RestoreInitialValues();
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			        dlgAlert.setTitle(getString(R.string.error_generic_title));
			        dlgAlert.setMessage(getString(R.string.error_user_settings_update));
			        dlgAlert.setNeutralButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
								overridePendingTransition(R.anim.stay, R.anim.dock_top_exit);
							}
			        	});
			        // Only OK closes it, and with it the screen.
			        dlgAlert.setCancelable(false);
			        dlgAlert.create().show();
				}
			}
			else
			{
				finish();
				overridePendingTransition(R.anim.stay, R.anim.dock_top_exit);
			}
		}
	}
	
	/**
	 * Reverts order, price range, city, partner codes and the national flag from the snapshot. The
	 * defaults match those used in CheckUserSettingsChange.
	 */
	private void RestoreInitialValues()
	{
		// Partner names, country code and the price limits are not in the snapshot, so they keep
		// whatever they hold now.
		user_settings.setOrder_by(preferences.getString(getString(R.string.initial_order_key), ""));
		user_settings.setInclude_national_deals(preferences.getBoolean(getString(R.string.initial_national_deal_key), true));
	    user_settings.setMin_price(preferences.getInt(getString(R.string.initial_min_price_key), 0));
	    user_settings.setMax_price(preferences.getInt(getString(R.string.initial_max_price_key), 0));
	    user_settings.setCity(preferences.getString(getString(R.string.initial_city_key), ""));
	    user_settings.setPartners_code_list(preferences.getString(getString(R.string.initial_partners_key), ""));
	}
	
	private boolean CheckUserSettingsChange()
	{
		// Returns true if any of the six snapshot values differs from the current one. equals is
		// called on the snapshot string, so a null current value counts as a change instead of
		// throwing. Example: snapshot min 10, current min 5 gives true.
		if (!preferences.getString(getString(R.string.initial_order_key), "").equals(user_settings.getOrder_by()) ||
				preferences.getInt(getString(R.string.initial_min_price_key), 0) != user_settings.getMin_price() ||
				preferences.getInt(getString(R.string.initial_max_price_key), 0) != user_settings.getMax_price() ||
				preferences.getBoolean(getString(R.string.initial_national_deal_key), true) != user_settings.isInclude_national_deals() ||
				!preferences.getString(getString(R.string.initial_city_key), "").equals(user_settings.getCity()) ||
				!preferences.getString(getString(R.string.initial_partners_key), "").equals(user_settings.getPartners_code_list()))
			return true;
		else
			return false;
	}
	
	public void UpdateUserSettings()
	{
		// Sends every current value as query parameters of a GET in the background. On "ACK" the
		// screen closes; otherwise an error dialog appears and taps are re-enabled so the user can
		// try again or go back.
		new AsyncTask<Void, Void, Boolean>() {
			
			JSONObject Json_update_response_object;
			
			@Override
			protected Boolean doInBackground(Void... params)
			{					
	            boolean result = false;
	            String update_settings_response = SendUpdateSettingsRequest();
				
				try
		        {
			        // Any exception from sending or parsing, including a null body, leaves the
			        // result false.
			        Json_update_response_object = new JSONObject(update_settings_response);
			        
			        if (Json_update_response_object == null)
			        	return result;
			        else
			        	result = parseUpdateSettingsJsonResult(Json_update_response_object);
		        }
				catch (Exception e) {
					e.printStackTrace();
				}
				
				return result;
			}
			
			// Send HTTP request for user settings update
			private String SendUpdateSettingsRequest()
			{
				// Get update user settings URL
				String url = getString(R.string.server_link_prefix_json) + getString(R.string.json_link_update_user_settings);
				
				// Set up parameters
				HashMap<String, String> params = new HashMap<String, String>();
				// The national flag goes out as the text "true" or "false", although the fetch
				// returns it as 0 or 1, and partner codes go under the key "partners".
				params.put("uuid", user_settings.getUuid());
				params.put(COUNTRY_CODE, user_settings.getCountry_code());
				params.put(CITY, user_settings.getCity());
				params.put(ORDER_BY, user_settings.getOrder_by());
				params.put(MIN_PRICE, Integer.toString(user_settings.getMin_price()));
				params.put(MAX_PRICE, Integer.toString(user_settings.getMax_price()));
				params.put(INCLUDE_NATIONAL_DEALS, Boolean.toString(user_settings.isInclude_national_deals()));
				params.put("partners", user_settings.getPartners_code_list());
					
		        // Create HTTP GET REQUEST
		        HttpGet httpGet = GenericHttpRequest.CreateHttpGetRequest(url, params);
		        
		        int timeoutConnection = 10000;
		        int timeoutSocket = 12000;
		        
		        return GenericHttpRequest.sendHttpGetRequest(httpGet, timeoutConnection, timeoutSocket);
			}
			
			private boolean parseUpdateSettingsJsonResult(JSONObject Json_update_response_object)
			{
				boolean result = false;
				if (Json_update_response_object != null)
				{
					try
					{
						String update_result_description = Json_update_response_object.getString(UPDATE_RESULT);
						// Only an exact, case-sensitive "ACK" counts as success; any other value,
						// or a missing key, is a failure.
						if (update_result_description.equals(POSITIVE_ACK))
							result = true;
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				return result;
			}
			
			@Override
		     protected void onPostExecute(Boolean result)
			{		        
				// On success the result stays settings_changed, set before the request, so the
				// caller can reload.
				if (result)
				{
					finish();
					overridePendingTransition(R.anim.stay, R.anim.dock_top_exit);
				}
				else
				{
		            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(GeneralSettings.this);
		            dlgAlert.setTitle(GeneralSettings.this.getString(R.string.error_generic_title));
		            dlgAlert.setMessage(GeneralSettings.this.getString(R.string.error_user_settings_update));
		            dlgAlert.setNeutralButton(GeneralSettings.this.getString(R.string.ok_label), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
		            	});
		            // A failure to show the dialog is only logged; taps are re-enabled either way.
		            try {
		            	dlgAlert.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
		            is_clickable = true;
				}
			}
		}.execute();
	}
	
	private void setReloadListener()
	{
		(findViewById(R.id.reload_layout)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Not loaded yet: the fetch is retried if online, or flagged on the controller if
				// offline.
				if (!user_settings.isParameters_setted())
				{
					if (connection_controller.isOnline(GeneralSettings.this))
						RetriveUserSettings();
					else {
						connection_controller.setLaunch_requested(true);
						connection_controller.setCalling_activity_index(connection_controller.GENERAL_SETTINGS_GET);
					}
				}
				else
				{
					// Already loaded: retakes the snapshot and reattaches the listeners without
					// redrawing the values.
					SaveInitialSettingsValues();

					setSettingsOptionListener();
					
					setConfirmSettingsListener();
					}
			}
		});
	}

}
