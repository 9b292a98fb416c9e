package com.app.multideal_informations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.ConnectionController;
import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.MainActivity;
import com.app.multideal.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the user's notification frequency and favourite category. The settings are loaded
 * from the server on entry and sent back only when they differ from what was loaded.
 */
public class NotificationActivity extends MDSherlockActivity {

	private ActionBar action_bar;
	
	//get the saved remote notifications settings
	private String notification_frequency;
	private String favourite_category;
	
	//to check if there's been a change on notification settings
	private String initial_notification_frequency;
	/**
	 * Both initial values stay null until a load succeeds. They are set together with the current
	 * values, so the two pairs are filled at the same moment.
	 */
	private String initial_favourite_category;
	
	private ConnectionController connection_controller;
	
	//Json object fields for response to register user
	private final String FREQUENCY = "frequency";
	private final String CATEGORY = "category";
	/**
	 * Key read from the update response. Only the exact, case-sensitive string POSITIVE_ACK counts
	 * as success.
	 */
	private final String UPDATE_RESULT = "update_result";
	private static final String POSITIVE_ACK ="ACK";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.notification);
		
		//app state has been lost: close this activity
		if( MainActivity.connection_controller == null){
			
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that case is caught here.
			try{
				unregisterReceiver(connection_controller);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			finish();
			return;
		} 
		
		action_bar = getSupportActionBar();
		
		// Must be assigned before the registerReceiver and isOnline calls below, which use this
		// field.
		connection_controller = super.getConnection_controller();
				
		// Check if Google Play APK is installed
		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(NotificationActivity.this);
		
		// Without Play Services the only way out is the OK dialog, which closes the screen. No
		// listeners, receiver or load are set up in this branch.
		if(result != ConnectionResult.SUCCESS){
			
			// Prepare dialog box for no Google Play Service
			final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(NotificationActivity.this);
			dlgAlert.setTitle(getString(R.string.error_generic_title));
			dlgAlert.setMessage(getString(R.string.notifications_service_not_available));
			
			dlgAlert.setNeutralButton(getString(R.string.ok_label),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
							overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_right);
						}
					});
			// prepare the alert box & show it
			dlgAlert.create().show();
			
		}
		else{
			
			// Confirm works before the settings have loaded. Until a load succeeds the values are
			// null, so pressing it just closes the screen.
			setConfirmButtonListener();
			
			// register the connectivity receiver to launch this activity when connection returns if it does not work
			registerReceiver(connection_controller , new IntentFilter(
					android.net.ConnectivityManager.CONNECTIVITY_ACTION));
			
			//make reload listener just for this activity
			setReloadListener();
			
			// When offline, the controller is told to relaunch this screen with index
			// NOTIFICATION_ACTIVITY_GET once connectivity returns.
			if( connection_controller.isOnline(NotificationActivity.this) ){
				
				getRemoteNotificationsSettings();
				
			}
			else{
				
				//notify controller that call restart needed
				connection_controller.setLaunch_requested(true);
				//save this activity index to intent for next call
				connection_controller.setCalling_activity_index(connection_controller.NOTIFICATION_ACTIVITY_GET);
			}
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// register the connectivity receiver to launch this activity when connection returns if it does not work
		registerReceiver(connection_controller , new IntentFilter(
				android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		
		// NOTIFICATION_ACTIVITY_GET is the value used on the loading paths (onCreate, reload); the
		// confirm path uses NOTIFICATION_ACTIVITY_SET.
		connection_controller.setCalling_activity_index(connection_controller.NOTIFICATION_ACTIVITY_GET);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The title TextView exists only after setCustomView inflates act_bar_text, so the lookup
		// below must come after this call.
		action_bar.setCustomView(R.layout.act_bar_text);
		
		TextView tv_bar_title = (TextView) findViewById(R.id.text_actionbar_title);
	    tv_bar_title.setText(R.string.notifications_action_bar_title);

		return true;
	}
	
	/**
	 * Each row stores its database label as the chosen frequency and refreshes the check marks.
	 * These label strings are the values later sent as the frequency parameter.
	 */
	private void setFrequencyOptionListener(){
		
		findViewById(R.id.daily_row)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setNotification_frequency(getString(R.string.daily_label_database));
						setCheckFrequencyImageVisibility();
					}
				});
		
		findViewById(R.id.weekly_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotification_frequency(getString(R.string.weekly_label_database));
				setCheckFrequencyImageVisibility();
			}
		});
		
		findViewById(R.id.monthly_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotification_frequency(getString(R.string.monthly_label_database));
				setCheckFrequencyImageVisibility();
			}
		});
		
		findViewById(R.id.none_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotification_frequency(getString(R.string.none_label_database));
				setCheckFrequencyImageVisibility();
			}
		});
		
	}
	
	/**
	 * Same pattern for categories.
	 */
	private void setFavouriteCategoryOptionListener(){
		
		findViewById(R.id.all_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavourite_category(getString(R.string.all_label_database));
				setCheckFavouriteCategoryImageVisibility();
			}
		});
		
		findViewById(R.id.restaurants_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavourite_category(getString(R.string.restaurants_label_database));
				setCheckFavouriteCategoryImageVisibility();
			}
		});
		
		findViewById(R.id.wellness_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavourite_category(getString(R.string.wellness_label_database));
				setCheckFavouriteCategoryImageVisibility();
			}
		});
		
		findViewById(R.id.getaways_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavourite_category(getString(R.string.getaways_label_database));
				setCheckFavouriteCategoryImageVisibility();
			}
		});
		
		findViewById(R.id.electronics_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavourite_category(getString(R.string.electronics_label_database));
				setCheckFavouriteCategoryImageVisibility();
			}
		});
		
		findViewById(R.id.clothing_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavourite_category(getString(R.string.clothing_label_database));
				setCheckFavouriteCategoryImageVisibility();
			}
		});
		
		findViewById(R.id.other_row)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFavourite_category(getString(R.string.other_label_database));
				setCheckFavouriteCategoryImageVisibility();
			}
		});
		
	}
	
	/**
	 * At most one frequency mark is shown: the one whose label equals the current value. A null
	 * value changes nothing, and an unknown value hides all four marks. Choosing none hides the
	 * whole category section; any other value shows it again, e.g. none to weekly shows
	 * weekly_image and the category block.
	 */
	private void setCheckFrequencyImageVisibility(){
		
		String setted_frequency = getNotification_frequency();
		
		if(setted_frequency != null ){
			
			//DAILYS IMAGES MANAGEMENT
			if(setted_frequency.equals(getString(R.string.daily_label_database)))
				//labels are equals so you are done
				findViewById(R.id.daily_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.daily_image).setVisibility(View.INVISIBLE);
			
			//WEEKLY IMAGES MANAGEMENT
			if(setted_frequency.equals(getString(R.string.weekly_label_database)))
				//labels are equals so you are done
				findViewById(R.id.weekly_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.weekly_image).setVisibility(View.INVISIBLE);
			
			//MONTHLY IMAGES MANAGEMENT
			if(setted_frequency.equals(getString(R.string.monthly_label_database)))
				//labels are equals so you are done
				findViewById(R.id.monthly_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.monthly_image).setVisibility(View.INVISIBLE);
			
			//NONE IMAGES MANAGEMENT
			if(setted_frequency.equals(getString(R.string.none_label_database))){
				//labels are equals so you are done
				findViewById(R.id.none_image).setVisibility(View.VISIBLE);
				findViewById(R.id.favourite_category_layout).setVisibility(View.GONE);
			}
			else{
				findViewById(R.id.none_image).setVisibility(View.INVISIBLE);
				findViewById(R.id.favourite_category_layout).setVisibility(View.VISIBLE);
			}
				
		}
		
	}
	
	/**
	 * Same logic for the seven categories. A server value that matches no label leaves every
	 * category mark invisible.
	 */
	private void setCheckFavouriteCategoryImageVisibility(){
		
		String setted_category = getFavourite_category();
		
		if(setted_category != null ){
			
			//ALL IMAGES MANAGEMENT
			if(setted_category.equals(getString(R.string.all_label_database)))
				//labels are equals so you are done
				findViewById(R.id.all_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.all_image).setVisibility(View.INVISIBLE);
			
			//RESTAURATNS IMAGES MANAGEMENT
			if(setted_category.equals(getString(R.string.restaurants_label_database)))
				//labels are equals so you are done
				findViewById(R.id.restaurants_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.restaurants_image).setVisibility(View.INVISIBLE);
			
			//WELLNESS IMAGES MANAGEMENT
			if(setted_category.equals(getString(R.string.wellness_label_database)))
				//labels are equals so you are done
				findViewById(R.id.wellness_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.wellness_image).setVisibility(View.INVISIBLE);
			
			//GETAWAYS IMAGES MANAGEMENT
			if(setted_category.equals(getString(R.string.getaways_label_database)))
				//labels are equals so you are done
				findViewById(R.id.getaways_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.getaways_image).setVisibility(View.INVISIBLE);
			
			//ELECTRONICS IMAGES MANAGEMENT
			if(setted_category.equals(getString(R.string.electronics_label_database)))
				//labels are equals so you are done
				findViewById(R.id.electronics_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.electronics_image).setVisibility(View.INVISIBLE);
			
			//CLOTHING IMAGES MANAGEMENT
			if(setted_category.equals(getString(R.string.clothing_label_database)))
				//labels are equals so you are done
				findViewById(R.id.clothing_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.clothing_image).setVisibility(View.INVISIBLE);
			
			//OTHER IMAGES MANAGEMENT
			if(setted_category.equals(getString(R.string.other_label_database)))
				//labels are equals so you are done
				findViewById(R.id.other_image).setVisibility(View.VISIBLE);
			else
				findViewById(R.id.other_image).setVisibility(View.INVISIBLE);
			
		}
		
	}
	
	/*
	 * Method that get from server the remote user's notifications settings
	 */
	public void getRemoteNotificationsSettings(){
		
		//first make reload not visible
		findViewById(R.id.reload_layout).setVisibility(View.GONE);
		
		/**
		 * Define an AsyncTask class for getting the remote notifications settings
		 */
		AsyncTask<Void, Void, Boolean> get_remote_notifications_settings = new AsyncTask<Void, Void, Boolean>() {

			JSONObject json_notifications_response_object;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				// Stays null, not false, on any failure; onPostExecute treats null and false
				// alike.
				Boolean success = null;
				
				/*****************************put sending request*****************************/
				String notifications_settings_response = SendNotificationsSettingsRequest();
				
				try {
					// A failed request (null) or unparsable text throws and lands in the catch with
					// success still null.
					json_notifications_response_object = new JSONObject(notifications_settings_response);

					if(json_notifications_response_object != null)
						if( parseNotificationsSettingsJsonResult(json_notifications_response_object) )
							success = true;
					
				} catch (Exception e) {
					e.printStackTrace();
				}				
				
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				
				// Option listeners are attached only after a successful load, so rows cannot be
				// picked before values exist. Each later successful reload replaces them.
				if( result != null && result){
					//configure all options layouts
					setCheckFrequencyImageVisibility();
					setCheckFavouriteCategoryImageVisibility();
					setFrequencyOptionListener();
					setFavouriteCategoryOptionListener();
					
					// The loading layout is hidden only on success; on failure the reload layout
					// is shown.
					findViewById(R.id.loading_notifications_layout).setVisibility(View.GONE);
				}
				else{
					
					//just make visible reloading layout
					findViewById(R.id.reload_layout).setVisibility(View.VISIBLE);
				}
				
			}
			
			private String SendNotificationsSettingsRequest(){
				
				//create http get request
				String url = getString(R.string.server_link_prefix_json) + getString(R.string.json_link_get_notifications_settings);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uuid", MainActivity.user_settings.getUuid());
				HttpGet http_get_request = GenericHttpRequest.CreateHttpGetRequest(url,params);

				// ***************************SETTING TIMEOUT*****************************/
				int timeoutConnection = 10000;
				// Connection and socket timeouts for this read. The update and registration
				// requests pass 0 for both instead.
				int timeoutSocket = 12000;
				// **********************************************************************/

				return GenericHttpRequest
						.sendHttpGetRequest(http_get_request,timeoutConnection, timeoutSocket);
				
			}
			
			// The setters run on the worker thread; AsyncTask makes these writes visible to
			// onPostExecute on the UI thread. A missing frequency or category key throws
			// JSONException, which returns false and brings up the reload layout.
			private boolean parseNotificationsSettingsJsonResult(JSONObject json_settings_response_object) {
				
				boolean parsed = false;
				
				if (json_settings_response_object != null) {

					try {
						String frequency = json_settings_response_object
								.getString(FREQUENCY);
						String favourite_category = json_settings_response_object
								.getString(CATEGORY);
						
						//manage db not being ok
						
						if(!frequency.equals("") && !favourite_category.equals("")){
							// Initial and current values get the same strings, so the screen
							// starts with no pending change.
							setInitial_notification_frequency(frequency);
							setInitial_favourite_category(favourite_category);
							
							setNotification_frequency(frequency);
							setFavourite_category(favourite_category);
						}
						else{
							//set the default values
							setInitial_notification_frequency(getString(R.string.daily_label_database));
							setInitial_favourite_category(getString(R.string.all_label_database));
							
							setNotification_frequency(getString(R.string.daily_label_database));
							setFavourite_category(getString(R.string.all_label_database));
						}
							
						parsed = true;

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
				return parsed;
				
			}
			
		};
		
		// execute the task we have just defined
		get_remote_notifications_settings.execute();
	}
	
	private void setConfirmButtonListener(){
		
		findViewById(R.id.confirm_notifications_button)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With no change, the screen closes without any request.
				if(CheckNotificationsSettingsChange() == false){
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
				else{
					
					//set button unclickable to avoid spamming requests
					findViewById(R.id.confirm_notifications_button).setClickable(false);
					// The button was just made unclickable. Only a failed update in onPostExecute
					// makes it clickable again.
					if( connection_controller.isOnline(NotificationActivity.this) )
						SendUpdateNotificationsSettings();
					else{
						//notify controller that call restart needed
						connection_controller.setLaunch_requested(true);
						//save this activity index to intent for next call
						connection_controller.setCalling_activity_index(connection_controller.NOTIFICATION_ACTIVITY_SET);
					}
				}
				
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		
		// Back with pending changes saves instead of leaving. Offline, the changes are dropped
		// once the user acknowledges the dialog.
		if(CheckNotificationsSettingsChange() == false){
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
		else{
			
			//set button unclickable to avoid spamming requests
			findViewById(R.id.confirm_notifications_button).setClickable(false);
			if( connection_controller.isOnline(NotificationActivity.this) )
				SendUpdateNotificationsSettings();
			else{
				
				final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(NotificationActivity.this);
				dlgAlert.setTitle(getString(R.string.error_generic_title));
				dlgAlert.setMessage(getString(R.string.error_user_settings_update));

				dlgAlert.setNeutralButton(getString(R.string.ok_label),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//dismiss dialog box and close this activity
								dialog.cancel();
								finish();
								overridePendingTransition(R.anim.slide_in_left,
										R.anim.slide_out_right);
							}
						});
				// prepare the alert box
				// & show it
				dlgAlert.create().show();
				
			}
		}
		
	}
	
	/**
	 * Returns true only when both pairs are present and at least one value differs. A null current
	 * value makes equals throw; the catch leaves false, so a screen whose load never succeeded
	 * counts as unchanged.
	 */
	protected boolean CheckNotificationsSettingsChange(){
		
		boolean is_changed = false;
		
		try{
			
			if(getNotification_frequency().equals(getInitial_notification_frequency())
					&& getFavourite_category().equals(getInitial_favourite_category()) )
				is_changed =  false;
			else
				is_changed = true;
			
		}catch(Exception e){
			//do nothing (just a check to prevent nullPointerException null values
		}
			
		
		return is_changed;
	}
	
	/**
	 * Sends the current pair with the stored notification id. On ACK the screen closes; otherwise
	 * an error dialog is shown and confirm is made clickable again.
	 */
	public void SendUpdateNotificationsSettings(){		
		
		/**
		 * Define an AsyncTask class for notifications settings update
		 */
		AsyncTask<Void, Void, Boolean> update_user_settings = new AsyncTask<Void, Void, Boolean>() {

			JSONObject Json_update_response_object;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				/*****************************put sending request*****************************/
				String update_settings_response = SendUpdateSettingsRequest();
				
				try {
					Json_update_response_object = new JSONObject(update_settings_response);

					if(Json_update_response_object != null)
						return parseUpdateSettingsJsonResult(Json_update_response_object);

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Every failure path returns false, never null, which the result == true unboxing
				// in onPostExecute relies on.
				return false;
			}
			
			private String SendUpdateSettingsRequest(){
				
				//create http get request
				String notifications_service_id = getSharedPreferences(getString(R.string.preferences_key), MODE_PRIVATE).getString(getString(R.string.notification_id_key), null);
				
				String url = getString(R.string.server_link_prefix_json) + getString(R.string.json_link_update_notifications_settings);
				// ns_id is the id saved by NotificationRegistration.storeRegistrationId, or null
				// if none was ever stored.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uuid", MainActivity.user_settings.getUuid());
				params.put("ns_id", notifications_service_id);
				params.put("frequency", getNotification_frequency());
				params.put("category", getFavourite_category());
				HttpGet http_get_request = GenericHttpRequest.CreateHttpGetRequest(url,params);

				// ***************************SETTING TIMEOUT*****************************/
				int timeoutConnection = 0;
				int timeoutSocket = 0;
				// **********************************************************************/

				return GenericHttpRequest
						.sendHttpGetRequest(http_get_request,timeoutConnection, timeoutSocket);
				
			}
			
			private boolean parseUpdateSettingsJsonResult(JSONObject json_update_response_object) {
				
				try {
					String update_result = json_update_response_object
							.getString(UPDATE_RESULT);
					
					if(update_result.equals(POSITIVE_ACK))
						return true;	

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				
				if( result == true){
					/**IF ALL WENT WELL CLOSE THIS ACTIVITY*/
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
				else//ELSE SHOW AN ERROR
				{
					final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
							NotificationActivity.this);
					dlgAlert.setTitle(getString(R.string.error_generic_title));
					dlgAlert.setMessage(getString(R.string.error_user_registration));

					dlgAlert.setNeutralButton(getString(R.string.ok_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									//just dismiss dialog box
									dialog.cancel();
								}
							});
					// prepare the alert box
					// & show it
					try{
						// Showing the dialog throws if the activity's window is already gone; the
						// catch absorbs that. In that case the button is not re-enabled.
						dlgAlert.create().show();
						
						//make button clickable again
						findViewById(R.id.confirm_notifications_button).setClickable(true);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
			}
			
		};
		
		// execute the task we have just defined
		update_user_settings.execute();
	}
	
	//what to do when the reload button is clicked (different from main ones)
	private void setReloadListener() {
	
		findViewById(R.id.reload_layout)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same offline handling as onCreate, with index NOTIFICATION_ACTIVITY_GET.
						if (connection_controller.isOnline(NotificationActivity.this))
							getRemoteNotificationsSettings();
						else {
							// notify controller that call restart needed
							connection_controller.setLaunch_requested(true);
							// save this activity index to intent for next call
							connection_controller
									.setCalling_activity_index(connection_controller.NOTIFICATION_ACTIVITY_GET);
						}
					}
				});
	
	}
	
	/**
	 * Takes a View so it can act as a click handler; runs the same save-or-leave logic as Back.
	 */
	public void CallOnBackPressed(View view){
		onBackPressed();
	}

	public String getNotification_frequency() {
		return notification_frequency;
	}

	public void setNotification_frequency(String notification_frequency) {
		this.notification_frequency = notification_frequency;
	}

	public String getFavourite_category() {
		return favourite_category;
	}

	public void setFavourite_category(String favourite_category) {
		this.favourite_category = favourite_category;
	}

	public String getInitial_notification_frequency() {
		return initial_notification_frequency;
	}

	public void setInitial_notification_frequency(
			String initial_notification_frequency) {
		this.initial_notification_frequency = initial_notification_frequency;
	}

	public String getInitial_favourite_category() {
		return initial_favourite_category;
	}

	public void setInitial_favourite_category(String initial_favourite_category) {
		this.initial_favourite_category = initial_favourite_category;
	}
}
