/*
 * Shows deals as pins on a Google map inside a sliding-menu activity and reloads them when the map
 * finishes loading, when the category changes, when the reload button is tapped, or when the
 * settings screen reports a change. Each of those triggers either calls LaunchRemoteDealsForMap
 * or, when offline, records a pending launch in the connection controller. LaunchRemoteDealsForMap
 * captures the visible bounds on the UI thread and starts RemoteMapDealsRequest. That task fills
 * deal_list from the local favourites database or from an HTTP JSON endpoint, and onPostExecute
 * redraws the markers and fits the camera around them. Each marker's title is the deal's product
 * id, which CustomMarker uses to find the deal, store it in selected_deal and fill a reused
 * info-window view that the click listener opens in detail.
 */
package com.app.multideal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal_informations.InformationsActivity;
import com.app.multideal_informations.NotificationActivity;
import com.app.multideal_informations.PartnershipActivity;
import com.app.multideal_informations.ReportProblemActivity;
import com.app.multideal_settings.GeneralSettings;
import com.app.multideal_sqlite.SqliteManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MapActivity extends SlidingFragmentActivity {
	
	/**
	 * Replaced wholesale by the background task and cleared on a category change. CustomMarker
	 * searches it by product id, so an info window only opens while it holds the deal behind that
	 * marker.
	 */
	public List<Deal> deal_list=null; //needed by custom marker
	/**
	 * Set each time an info window is built and read by the info-window click listener, so a click
	 * opens the deal whose window was drawn last. It is null when the marker title matched no
	 * deal.
	 */
	public Deal selected_deal = null;
	/**
	 * Set to true by each category row just before it clears deal_list; exposed through
	 * isStop_loading and setStop_loading.
	 */
	private boolean stop_loading = false;
	
	private UserSettings user_settings;
	GoogleMap map;
	ConnectionController connection_controller;
	/**
	 * Captured on the UI thread by LaunchRemoteDealsForMap and read by sendDealsRequest on the
	 * worker thread, so it must be set before the task starts.
	 */
	LatLngBounds bounds;
	private ActionBar action_bar;
	private SlidingMenu menu;
	/**
	 * Request code for the settings screen; onActivityResult reacts only to this code.
	 */
	private final int modified_options_code = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		((MDApplication) getApplication()).getTracker();
		setContentView(R.layout.map_deals_layout);
		// Starts empty so marker lookups and clear() work before the first request finishes.
		deal_list = new ArrayList<Deal>();
		
		//connection controller
		connection_controller= new ConnectionController(this);
		
		//get state of the application
		if(MainActivity.user_settings != null)
			user_settings = MainActivity.user_settings;
		else
		{
			// Reached only when MainActivity has no static settings. It relies on the JSON written
			// by onSaveInstanceState, so a saved-state bundle has to exist here.
			String user_settings_string = savedInstanceState.getString("user_settings");
			user_settings = (new Gson()).fromJson(user_settings_string, UserSettings.class);
		}
		
		//Set initial Action Bar
	    action_bar = getSupportActionBar();
	    // With DISPLAY_SHOW_CUSTOM as the only option, the default title and home views are
	    // hidden, leaving the custom layout whose actionbar_title shows the category label.
	    action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    action_bar.setCustomView(R.layout.act_bar_menu_list_settings);
	    ((TextView) findViewById(R.id.actionbar_title)).setText(user_settings.getCategory_label());
		
	    // initMap reads user_settings for its geocoding fallback, so settings must be resolved
	    // before this call.
	    initMap();
	    
	  //Set initial Sliding Menu
	    menu = getSlidingMenu();
	    // setSlidingMenu inflates the behind view before wiring its rows, then ticks the current
	    // category.
	    setSlidingMenu(menu);
	    
	  //setting orientation only for handset
	    if(!getResources().getBoolean(R.bool.isTablet))
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	}
	
	/**
	 * Serialises the settings to JSON so onCreate can rebuild them when MainActivity's static copy
	 * is gone.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		//saving user settings
		outState.putString("user_settings", (new Gson()).toJson(user_settings));
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Uses the menu callback only as a hook to wire the buttons of the custom action bar view.
	 * Nothing is added to the Menu, and returning true lets the menu count as shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		//open menu button
		ImageButton open_menu = (ImageButton) findViewById(R.id.open_menu);
		open_menu.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				toggle();
			}
		});
		
		//open settings button
		ImageButton open_settings = (ImageButton) findViewById(R.id.open_settings);
		open_settings.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {
				Intent general_setting_intent = new Intent(MapActivity.this,GeneralSettings.class);
				// Started for a result with request code 101 so onActivityResult can refresh the
				// map when the options change.
				startActivityForResult(general_setting_intent,modified_options_code);
				
				// The custom transition is applied only from API 11 up.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    	overridePendingTransition(R.anim.dock_top_enter, R.anim.stay);
			}
		});
		
		//show the list of deals
		ImageView show_list = (ImageView) findViewById(R.id.show_list);
		show_list.setOnClickListener(new OnClickListener() {	
			public void onClick(View v) {	
				
				Intent list_intent = new Intent(MapActivity.this,MainActivity.class);
				startActivity(list_intent);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				
				// Finishing removes the map from the back stack, so going back from the list does
				// not return here.
				finish();
				
			}
		});
		
		return true;
	}
	
	@Override
	  protected void onStart()
	  {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    // The receiver stays registered only while the activity is visible and is unregistered in
	    // onStop. The next line records MAP_ACTIVITY as the calling activity on the controller.
	    this.registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    connection_controller.setCalling_activity_index(connection_controller.MAP_ACTIVITY);
	  }
	
	/**
	 * Positions the camera at zoom 13 on the last known GPS fix, else the last network fix, else
	 * the first geocoding result for the settings city. If all three fail, the camera keeps its
	 * default position. The method then hooks map loading, the info-window adapter and info-window
	 * clicks.
	 */
	private void initMap() {
	
		// Get a handle to the Map Fragment
		
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.main_map)).getMap();
		
		//Position the Map

		LocationManager location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Last known fixes are cached values that need no location updates; either call may return
		// null.
		Location user_coordinates = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (user_coordinates == null)
			user_coordinates = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (user_coordinates != null) {
			LatLng latlng = new LatLng(user_coordinates.getLatitude(),user_coordinates.getLongitude());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 13f));
		} else {
			Geocoder geocoder = new Geocoder(this);
			try {
				// Geocoding blocks and may throw or return no match. Any exception is only
				// printed, and the camera stays where it is.
				List<Address> addresses = geocoder.getFromLocationName(user_settings.getCity(), 1);
				if (addresses.size() > 0) {
					LatLng latlng=new LatLng(addresses.get(0).getLatitude(),addresses.get(0).getLongitude());
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 13f));
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		map.setMyLocationEnabled(true);
		// Deals are requested only once the map has loaded, because LaunchRemoteDealsForMap builds
		// the request from the projection's visible region of the laid-out map.
		map.setOnMapLoadedCallback(new OnMapLoadedCallback() {		
			public void onMapLoaded() {
				
				//hide loading layout
				findViewById(R.id.map_loaded_layout).setVisibility(View.GONE);
				
				//send json
				if(connection_controller.isOnline(MapActivity.this))
				{
					LaunchRemoteDealsForMap();
				}
				else
				{
					// Offline, the request is recorded as pending on the connection controller,
					// and the settings button is disabled until LaunchRemoteDealsForMap re-enables
					// it. The same pattern repeats in setSelectedCategory, onActivityResult and
					// the reload button.
					connection_controller.setLaunch_requested(true);
					connection_controller.setCalling_activity_index(connection_controller.MAP_ACTIVITY);
					findViewById(R.id.open_settings).setClickable(false);
				}
				
			}
		});
		// CustomMarker supplies only the window contents; its getInfoWindow returns null, so the
		// map draws its default frame around them.
		map.setInfoWindowAdapter(new CustomMarker());
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener(){
			public void onInfoWindowClick(Marker marker) {
				// selected_deal was set when this marker's window contents were built. Null means
				// the marker matched no deal, and nothing opens.
				if(selected_deal != null)
				{
					Intent deal_intent = new Intent (MapActivity.this, DealDetailsActivity.class);
					deal_intent.putExtra(getString(R.string.product_id_key),selected_deal.getProduct_id());
					// Passes the product id, a fixed index of 0 and the product name as extras,
					// under keys read from string resources.
					deal_intent.putExtra(getString(R.string.deal_index_key),0);
					deal_intent.putExtra(getString(R.string.deal_name_key),selected_deal.getProduct_name());
					startActivity(deal_intent);
					
					//apply transition
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
				}
			}
		});

	}
	
	private void setSlidingMenu(SlidingMenu menu)
	{
	    // Must come before the listener setup below, because those findViewById calls look up rows
	    // inside this behind layout.
	    setBehindContentView(R.layout.categories_and_info_layout);
	    
	    menu.setMode(SlidingMenu.LEFT);
	    // touch mode limited to the margin
	    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
	    menu.setShadowDrawable(R.drawable.shadow);
	    // set the shadow width
	    menu.setShadowWidthRes(R.dimen.shadow_width);
	    // set the behind offset
	    if(getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
	    	menu.setBehindOffsetRes(R.dimen.slidingmenu_offset_tablet_land);
	    else
	    	menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	    menu.setSelectorEnabled(true);
	    setSlidingActionBarEnabled(true);
	    menu.setSelectedView(menu);
	    // set the fade degree
	    menu.setFadeDegree(0.5f);
	    
	    // setMenuItemListener declares Exception. A failure there is only printed, and the
	    // information and reload listeners are still wired.
	    try {
	    	setMenuItemListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    setInformationsMenuListener();
	    setReloadDealsListener();
	    
	    //setting initial status for category menu item
	    setCategoryCheck(user_settings.getCategory());
	    
	}
	
	/**
	 * Wires each category row with the same rule. Tapping the current category only closes the
	 * menu; any other row sets stop_loading, empties deal_list and switches category through
	 * setSelectedCategory. Each row passes a display label and a database key from string
	 * resources, e.g. Restaurants passes option_menu_restaurants and category_restaurants.
	 */
	private void setMenuItemListener() throws Exception
	{
		
		LinearLayout item = (LinearLayout) findViewById(R.id.All_deals_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_all)))
					toggle();
				else
				{
					setStop_loading(true);
					// Emptied before the new request, so info windows of the old markers find no
					// deal until the new list arrives.
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_all_deals),getString(R.string.category_all));
				}

			}
		});
		
		item = (LinearLayout) findViewById(R.id.Restaurants_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_restaurants)))
					toggle();
				else
				{
					setStop_loading(true);
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_restaurants),getString(R.string.category_restaurants));
				}

			}
		});
		
		
		//Wellness
		item = (LinearLayout) findViewById(R.id.Wellness_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_wellness)))
					toggle();
				else
				{
					setStop_loading(true);
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_wellness),getString(R.string.category_wellness));
				}

			}
		});
		
		//Getaways
		item = (LinearLayout) findViewById(R.id.Getaways_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_getaways)))
					toggle();
				else
				{
					setStop_loading(true);
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_getaways),getString(R.string.category_getaways));
				}

			}
		});
		
		//Clothing
		item = (LinearLayout) findViewById(R.id.Clothing_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_clothing)))
					toggle();
				else
				{
					setStop_loading(true);
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_clothing),getString(R.string.category_clothing));
				}

			}
		});
		
		//Electronics
		item = (LinearLayout) findViewById(R.id.Electronics_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_electronics)))
					toggle();
				else
				{
					setStop_loading(true);
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_electronics),getString(R.string.category_electronics));
				}

			}
		});
		
		//Other
		item = (LinearLayout) findViewById(R.id.Other_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_other)))
					toggle();
				else
				{
					setStop_loading(true);
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_other),getString(R.string.category_other));
				}

			}
		});
		
		//Favorites
		item = (LinearLayout) findViewById(R.id.Favorites_row);
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(user_settings.getCategory().equals(getString(R.string.category_favorites)))
					toggle();
				else
				{
					setStop_loading(true);
					deal_list.clear();
					setSelectedCategory(getString(R.string.option_menu_favorites),getString(R.string.category_favorites));
				}

			}
		});

	}
	
	/**
	 * Stores the key and label in the shared settings, updates the tick and the title, then
	 * requests deals or queues the request while offline. The toggle() call closes the menu in
	 * both cases.
	 */
	public void setSelectedCategory(String view_category, String database_category)
	{
		//User Settings
		user_settings.setCategory(database_category);
		user_settings.setCategory_label(view_category);
		
		//Check on category
		setCategoryCheck(database_category);
		((TextView) findViewById(R.id.actionbar_title)).setText(view_category);
		// The menu button stays unclickable until onPostExecute re-enables it, which blocks
		// another category switch while a request runs.
		findViewById(R.id.open_menu).setClickable(false);
		
		// deal request
		if(connection_controller.isOnline(this))
		{
			LaunchRemoteDealsForMap();
		}
		else
		{
			connection_controller.setLaunch_requested(true);
			connection_controller.setCalling_activity_index(connection_controller.MAP_ACTIVITY);
			findViewById(R.id.open_settings).setClickable(false);
		}
		
		//close the menu
		toggle();
	}
	
	//Launch deal request
	public void LaunchRemoteDealsForMap()
	{
		//Getting bounds
		bounds = map.getProjection().getVisibleRegion().latLngBounds;
		// Re-enabled here because the offline branches disable it while a launch is pending.
		findViewById(R.id.open_settings).setClickable(true);
		
		//Setting reload animation
		findViewById(R.id.reload_map_button).setClickable(false);
		// Spins indefinitely while the button is unclickable; onPostExecute cancels the animation
		// and makes the button clickable again.
		findViewById(R.id.reload_map_button).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely));
		
		// deal request
		new RemoteMapDealsRequest().execute();
	}

	/**
	 * Runs the deal load off the UI thread. doInBackground only replaces deal_list and reports
	 * success; onPostExecute, back on the UI thread, redraws the map from deal_list.
	 */
	public class RemoteMapDealsRequest extends AsyncTask<Void, Deal, Boolean> {

		/**
		 * The favourites branch reads favourites from SQLite, keeps only those with both
		 * coordinates and recomputes each countdown; otherwise sendDealsRequest is called. A null
		 * server result becomes an empty list plus false, so onPostExecute never reads a null
		 * list.
		 */
		@Override
		protected Boolean doInBackground(Void... unused) {
			
			//DEAL REQUEST
			//executes the request either on sqlite if the favorite option is selected, or on http otherwise
			if(user_settings.getCategory().equals(getString(R.string.category_favorites)))
			{
				// Favorites come from the local database, and their countdowns are recomputed
				// against the current time.
				// A favourite without coordinates has no place on the map.
				deal_list = new ArrayList<Deal>();
				for(Deal deal: (new SqliteManager(MapActivity.this)).getAllFavorites())
					if(deal.getLatitude() != null && deal.getLongitude() != null)
						deal_list.add(deal);
				for(Deal deal: deal_list)
					updateExpiryCountdown(deal);
				// deal_list was just assigned a new list, so this is true; an empty favourites
				// list reaches onPostExecute as a success with no deals and shows the zero-results
				// toast.
				return deal_list != null; 
			}
			else
			{
				deal_list = sendDealsRequest();
				if(deal_list != null)
					return true;
				else
				{
					deal_list = new ArrayList<Deal>();
					return false;
				}
			}

		}
		
		/**
		 * Writes an expired label or a days-hours-minutes countdown into the deal. It leaves the
		 * deal untouched when the end date is the not-available marker or fails to parse. Example:
		 * 90,061,000 ms left gives 1501 minutes, then days 1501/60/24 = 1, hours 1501/60 % 24 = 25
		 * % 24 = 1, minutes 1501 % 60 = 1.
		 */
		private void updateExpiryCountdown(Deal deal)
		{
			String valid_to_date = deal.getValid_to_date();
			if (!valid_to_date.equals(getString(R.string.deal_field_not_available))) {
				
				String date_format = getString(R.string.date_format);
				// Locale.ENGLISH keeps month and day names in the date format parseable whatever
				// the device language.
				SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.ENGLISH);
				Date expiry_time = null;
				try {
					expiry_time = sdf.parse(deal.getValid_to_date());
				} catch (ParseException e) {
					// An end date in another format keeps the countdown too.
					e.printStackTrace();
					return;
				}

				Calendar c = Calendar.getInstance();
				long current_time = c.getTimeInMillis();
				long time_difference = expiry_time.getTime() - current_time;
				// An end date in the past gives a negative difference and the expired label.
				if (time_difference < 0) {		
					deal.setExpiry_countdown(getString(R.string.expired_label));
				} else {
					long minutes = (time_difference / 1000) / 60;
					long days = minutes / 60 / 24;
					long hours = minutes / 60 % 24;
					minutes = minutes % 60;
					String time_difference_string = days + getString(R.string.days_left) + " " + hours + getString(R.string.hours_left) + " " + minutes + getString(R.string.minutes_left);
					deal.setExpiry_countdown(time_difference_string);
				}
			}
		}

		/**
		 * Sends the user id, the category and the north-east, centre and south-west corners of the
		 * visible region as GET parameters. It returns null on a non-200 status, on an
		 * empty-result header, or on any I/O or parse exception.
		 */
		public List<Deal> sendDealsRequest() {
			// Build the GET request with the visible map bounds
			String url = getString(R.string.server_link_prefix_json) + getString(R.string.json_link_get_deals_for_map);
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("uuid", user_settings.getUuid());
			params.put("category", user_settings.getCategory());
			params.put("north_latitude", String.valueOf(bounds.northeast.latitude));
			params.put("north_longitude", String.valueOf(bounds.northeast.longitude));
			params.put("center_latitude", String.valueOf(bounds.getCenter().latitude));
			params.put("center_longitude", String.valueOf(bounds.getCenter().longitude));
			params.put("south_latitude", String.valueOf(bounds.southwest.latitude));
			params.put("south_longitude", String.valueOf(bounds.southwest.longitude));
			HttpGet httpGet = GenericHttpRequest.CreateHttpGetRequest(url,params);
			
			// Configure timeouts and execute the request
			HttpParams httpParameters = new BasicHttpParams();
			// Gives up after 10 s waiting to connect or 12 s waiting for data; a timeout throws,
			// and the catch returns null.
			int timeoutConnection = 10000;
			int timeoutSocket = 12000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient client = new DefaultHttpClient(httpParameters);
			List<Deal> deal_list = new ArrayList<Deal>();
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					return null;
				}
				
				// Parse the JSON response
				Gson gson = new Gson();
				Type collectionType = new TypeToken<Collection<Deal>>(){}.getType();
				InputStream input_stream = response.getEntity().getContent();

				// The body is a JSON array. Its first element is a header parsed as
				// DealJsonResponse; each later element is parsed as a deal collection that
				// replaces deal_list, so the last one wins. Example: [{header}, [deal, deal]]
				// yields those two deals.
				JsonReader reader = new JsonReader(new InputStreamReader(input_stream, "UTF-8"));
				reader.beginArray();
				int i = 0;
				DealJsonResponse server_response = new DealJsonResponse();
				while (reader.hasNext()) {
				    if(i == 0)
				    {
				    	//reading the result type
				    	server_response = gson.fromJson(reader, DealJsonResponse.class);
				    	// An empty-result header stops parsing with null, which doInBackground
				    	// turns into false and the zero-results toast.
				    	if(server_response.getResult_type().equals(getString(R.string.deal_request_empty_response)))
				    		return null;
				    	// i only moves from 0 to 1, so only the first array element is read as the
				    	// header.
				    	i++;
				    }
				    else
				    {
				    	//reading deals' list
				    	deal_list = gson.fromJson(reader, collectionType);
				    }
				    
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			//cleaning deal fields
			JsonDealsParser json_parser = new JsonDealsParser(MapActivity.this);
			// With a header-only body, the list cleaned and returned here is the empty one created
			// above.
			json_parser.adjustDealsFields(deal_list);
			
			return deal_list;
		}

		/**
		 * Re-enables the menu and settings buttons and clears all markers. It then shows the
		 * zero-results toast on failure or an empty list, or draws one marker per deal and
		 * animates the camera to the box around them.
		 */
		@Override
		protected void onPostExecute(Boolean res) {
			
			//reset button settings
			findViewById(R.id.open_menu).setClickable(true);
			findViewById(R.id.open_settings).setClickable(true);
			
			// The integer extremes lie far outside latitude and longitude ranges, so the first
			// deal replaces all four values. E.g. deals at (45.0, 9.0) and (45.5, 9.3) give
			// south-west (45.0, 9.0) and north-east (45.5, 9.3).
			double max_lat = Integer.MIN_VALUE;
			double min_lat = Integer.MAX_VALUE;
			double max_lon = Integer.MIN_VALUE;
			double min_lon = Integer.MAX_VALUE;
			
			//clean map
			map.clear();
			
			// The clear above removes the previous markers in every case, so a failed reload
			// leaves an empty map.
			if (!res)
				Toast.makeText(MapActivity.this,getString(R.string.error_zero_results_on_map), Toast.LENGTH_LONG).show();
			else
			{
				if(deal_list.size() != 0)
				{
					
					for (Deal d : deal_list) {
						
						// Selecting the correct icon
						Bitmap deal_icon_bitmap; // according to the category
						// The favourite flag wins over the category. A category matching none of
						// the listed ones, including unknown values, gets the generic other pin.
						if(d.isFavorite())
							deal_icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.favorites_pin);
						else if(d.getProduct_category().equals(getString(R.string.category_restaurants)))
							deal_icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.restaurant_pin);
						else if(d.getProduct_category().equals(getString(R.string.category_wellness)))
							deal_icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wellness_pin);
						else if(d.getProduct_category().equals(getString(R.string.category_getaways)))
							deal_icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.getaways_pin);
						else if(d.getProduct_category().equals(getString(R.string.category_clothing)))
							deal_icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clothing_pin);
						else if(d.getProduct_category().equals(getString(R.string.category_electronics)))
							deal_icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.electronics_pin);
						else
							deal_icon_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.other_pin);
						
						// The marker title set below is the product id, the key CustomMarker uses
						// to find the deal again.
						BitmapDescriptor deal_icon_bitmap_descriptor= BitmapDescriptorFactory.fromBitmap(deal_icon_bitmap);
						
						// Adding the marker to the internal map
						map.addMarker(new MarkerOptions().title(d.getProduct_id()).position(new LatLng(d.getLatitude(), d.getLongitude())).icon(deal_icon_bitmap_descriptor));
	
						// * * * CREATING THE BOUNDS TO POSITION THE MAP * * *//
						max_lat = Math.max(d.getLatitude(), max_lat);
						min_lat = Math.min(d.getLatitude(), min_lat);
						max_lon = Math.max(d.getLongitude(), max_lon);
						min_lon = Math.min(d.getLongitude(), min_lon);
					}
					
					//position bounds
					LatLngBounds final_bounds = new LatLngBounds(new LatLng(min_lat, min_lon), new LatLng(max_lat, max_lon));
					// A 50 px padding keeps pins at the edge of the box inside the view.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(final_bounds, 50));
					
				}
				else
					Toast.makeText(MapActivity.this,getString(R.string.error_zero_results_on_map), Toast.LENGTH_LONG).show();
			}

			try
			{
				findViewById(R.id.reload_map_button).setClickable(true);
				// getAnimation() returns null when no animation is attached, which makes cancel()
				// throw; the catch keeps onPostExecute from failing in that case.
				findViewById(R.id.reload_map_button).getAnimation().cancel();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles only the settings request code. RESULT_OK (-1) and RESULT_CANCELED (0) are not
	 * positive, so only a positive result code set by the settings screen triggers a reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case modified_options_code:
				if(resultCode>0) //refresh only if the user modified the options
				{
					//send json
					if(connection_controller.isOnline(MapActivity.this))
					{
						LaunchRemoteDealsForMap();
					}
					else
					{
						connection_controller.setLaunch_requested(true);
						connection_controller.setCalling_activity_index(connection_controller.MAP_ACTIVITY);
						findViewById(R.id.open_settings).setClickable(false);
					}
				}
				
				break;
		}
	}
	
	/**
	 * Shows the tick beside the row whose key equals the given category and hides the other seven.
	 * A key matching no row hides all eight.
	 */
	private void setCategoryCheck(String category)
	{
		//All
		if(category.equals(getString(R.string.category_all)))
			findViewById(R.id.all_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.all_category_check).setVisibility(View.GONE);		
		//Restaurants
		if(category.equals(getString(R.string.category_restaurants)))
			findViewById(R.id.restaurants_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.restaurants_category_check).setVisibility(View.GONE);
		//Wellness
		if(category.equals(getString(R.string.category_wellness)))
			findViewById(R.id.wellness_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.wellness_category_check).setVisibility(View.GONE);
		//Getaways
		if(category.equals(getString(R.string.category_getaways)))
			findViewById(R.id.getaways_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.getaways_category_check).setVisibility(View.GONE);
		//Clothing
		if(category.equals(getString(R.string.category_clothing)))
			findViewById(R.id.clothing_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.clothing_category_check).setVisibility(View.GONE);
		//Electronics
		if(category.equals(getString(R.string.category_electronics)))
			findViewById(R.id.electronics_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.electronics_category_check).setVisibility(View.GONE);
		//Other
		if(category.equals(getString(R.string.category_other)))
			findViewById(R.id.other_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.other_category_check).setVisibility(View.GONE);
		//Favourites
		if(category.equals(getString(R.string.category_favorites)))
			findViewById(R.id.favourites_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.favourites_category_check).setVisibility(View.GONE);
		
	}
	
	/**
	 * Wires the information rows of the sliding menu; each opens its own screen or an external app
	 * and leaves the map and deal_list untouched.
	 */
	private void setInformationsMenuListener()
	{
		
		//Partnership
		LinearLayout partnership_menu_item = (LinearLayout) findViewById(R.id.partnership_row);
		partnership_menu_item.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent partnership_intent = new Intent (MapActivity.this, PartnershipActivity.class);
				startActivity(partnership_intent);
				
				//apply transition
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
			}
		});
		
		//Suggest the App to a Friend
		LinearLayout suggest_app_item = (LinearLayout) findViewById(R.id.suggest_app_row);
		suggest_app_item.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				String share_content = getString(R.string.google_play_app_link);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject));
				sendIntent.putExtra(Intent.EXTRA_TEXT, share_content);
				// The chooser lets the user pick the sharing app each time.
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_via)));
			}
		});
		
		//Report A Problem
		LinearLayout report_problem_item = (LinearLayout) findViewById(R.id.report_problem_row);
		report_problem_item.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent report_problem_intent = new Intent (MapActivity.this, ReportProblemActivity.class);
				// The report screen receives the user id under the uuid key.
				report_problem_intent.putExtra(getString(R.string.uuid_key), user_settings.getUuid());
				startActivity(report_problem_intent);
				
				//apply transition
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		
		//Contact Us
		LinearLayout contact_us_item = (LinearLayout) findViewById(R.id.contact_us_row);
		contact_us_item.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent info_deals_intent = new Intent(Intent.ACTION_SENDTO);
				String uriText = "mailto:" + Uri.encode(getString(R.string.info_contact_us_mail)) +
		                  "?subject=" + Uri.encode(getString(R.string.contact_us_subject));
				Uri uri = Uri.parse(uriText);
				info_deals_intent.setType("plain/text");
				info_deals_intent.setData(uri);
				// resolveActivity returns null when no app handles mailto links, so the tap then
				// does nothing instead of throwing ActivityNotFoundException.
				if (info_deals_intent.resolveActivity(getPackageManager()) != null) {
				    startActivity(info_deals_intent);
				}
			}
		});
		
		//Review this App
		LinearLayout review_item = (LinearLayout) findViewById(R.id.review_row);
		review_item.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.android_app_play_store_link));
				Intent go_to_market = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					startActivity(go_to_market);
				}
				catch(ActivityNotFoundException e)
				{
					// Falls back to the browser link when no app handles the store URI.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.android_app_browser_link))));
				}
			}
		});
		
		//Notification Options
		LinearLayout notifications_item = (LinearLayout) findViewById(R.id.notifications_row);
		notifications_item.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				Intent notification_intent = new Intent (MapActivity.this, NotificationActivity.class);
				startActivity(notification_intent);
				
				//apply transition
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
			}
		});
		
		//Information
		LinearLayout info_item = (LinearLayout) findViewById(R.id.info_row);
		info_item.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent informations_intent = new Intent (MapActivity.this, InformationsActivity.class);
				startActivity(informations_intent);
				
				//apply transition
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					
			}
		});

	}
	
	/**
	 * Uses the same online-or-queued launch as onMapLoaded. The button itself is disabled while a
	 * request runs; see LaunchRemoteDealsForMap.
	 */
	private void setReloadDealsListener()
	{
		ImageView reload_button = (ImageView) findViewById(R.id.reload_map_button);
		reload_button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				//Launch the request to reload deals on the map
				
				//send json
				if(connection_controller.isOnline(MapActivity.this))
				{
					LaunchRemoteDealsForMap();
				}
				else
				{
					connection_controller.setLaunch_requested(true);
					connection_controller.setCalling_activity_index(connection_controller.MAP_ACTIVITY);
					findViewById(R.id.open_settings).setClickable(false);
				}
					
			}
		});
	}
	
	/**
	 * Builds the info-window contents for a marker from the deal with the same product id, reusing
	 * one inflated view for every marker.
	 */
	private class CustomMarker implements InfoWindowAdapter
	{
		/**
		 * Inflated once and refilled on each call, so every field is set in both price branches
		 * below; otherwise values from the previous deal would remain.
		 */
		private final View custom_marker_view = getLayoutInflater().inflate(R.layout.custom_marker_map_layout, null);
		
		/**
		 * The map draws an info window as a snapshot, so an image that finishes loading later
		 * stays hidden until the window is drawn again. This callback re-shows the window for that
		 * purpose.
		 */
		private class InfoWindowRefresher implements Callback
		{
			private Marker markerToRefresh;

			private InfoWindowRefresher(Marker marker)
			{
				markerToRefresh = marker;
			}

			@Override
			public void onSuccess()
			{
				// Re-showing calls getInfoContents again, whose Picasso load can now be served
				// from Picasso's memory cache. The isInfoWindowShown check skips windows the user
				// has already closed.
				if (markerToRefresh != null && markerToRefresh.isInfoWindowShown())
				{
					markerToRefresh.hideInfoWindow();
					markerToRefresh.showInfoWindow();
				}
			}

			@Override
			public void onError()
			{
				// nothing to do, the error drawable is displayed
			}
		}

		/**
		 * Returning null makes the map use its default window frame and ask getInfoContents for
		 * the inside.
		 */
		public View getInfoWindow(final Marker marker)
		{
			return null;
		}
		
		/**
		 * Sets selected_deal as a side effect, so the click listener in initMap acts on the last
		 * window built. Both Picasso loads fill the reused view, but only the product image load
		 * re-shows the window when it completes.
		 */
		public View getInfoContents(Marker marker)
		{
			
			
			// The title holds the product id set in onPostExecute.
			String marker_id = marker.getTitle();
			
			//Finding matching deal
			selected_deal = getDealFromMarkerId(marker_id);
			// A marker left from the previous list has no deal until the new markers are drawn.
			if(selected_deal == null)
				return null;

			//program badge
			Picasso.with(MapActivity.this).load(selected_deal.getProgram_image_url())
					.placeholder(R.drawable.loading_deal).error(getResources().getDrawable(R.drawable.loading_deal_failed))
					.into((ImageView) custom_marker_view.findViewById(R.id.program_image));
			
			//deal image
			Picasso.with(MapActivity.this).load(selected_deal.getProduct_image_url()).placeholder(R.drawable.loading_deal)
					.error(getResources().getDrawable(R.drawable.loading_deal_failed))
					.into((CustomImageView) custom_marker_view.findViewById(R.id.deal_image),
							new InfoWindowRefresher(marker));
			
			//product name
			((TextView) custom_marker_view.findViewById(R.id.product_name)).setText(selected_deal.getProduct_name());
			// Deals without an old price show the not-available text in both price fields and drop
			// any strike-through flag an earlier deal left on the reused view.
			if(!selected_deal.getProduct_price_old().equals(getString(R.string.deal_field_not_available)))
			{
				((TextView) custom_marker_view.findViewById(R.id.product_price_old)).setText(selected_deal.getProduct_price_old()+selected_deal.getPrice_currency());
				((TextView) custom_marker_view.findViewById(R.id.product_price_old)).setPaintFlags(((TextView) custom_marker_view.findViewById(R.id.product_price_old)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				((TextView) custom_marker_view.findViewById(R.id.price_discount)).setText(selected_deal.getPrice_discount());
			}
			else
			{
				((TextView) custom_marker_view.findViewById(R.id.product_price_old)).setText(getString(R.string.deal_field_not_available));
				((TextView) custom_marker_view.findViewById(R.id.product_price_old)).setPaintFlags(((TextView) custom_marker_view.findViewById(R.id.product_price_old)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				((TextView) custom_marker_view.findViewById(R.id.price_discount)).setText(getString(R.string.deal_field_not_available));
			}
			((TextView) custom_marker_view.findViewById(R.id.product_price)).setText(selected_deal.getProduct_price()+selected_deal.getPrice_currency());
			
			return custom_marker_view;
		}

		/**
		 * A linear scan by product id that returns the first match, or null when the list is empty
		 * or was cleared by a category change.
		 */
		private Deal getDealFromMarkerId(String marker_id)
		{
			for(Deal d : deal_list)
				if(d.getProduct_id().equals(marker_id))
					return d;
			
			return null;
		}

	}
	
	public boolean isStop_loading() {
		return stop_loading;
	}

	public void setStop_loading(boolean stop_loading) {
		this.stop_loading = stop_loading;
	}
	
	/**
	 * Pairs with onStart: stops analytics reporting and unregisters the connectivity receiver.
	 */
	protected void onStop()
	  {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    
	    try
	    {
	    	this.unregisterReceiver(connection_controller);
	    }
	    catch(Exception e)
	    {
	    	//the receiver may not be registered
	    	e.printStackTrace();
	    }
	    
	  }
	/**
	 * Back asks for confirmation instead of leaving directly. Confirm finishes this activity; the
	 * null negative listener only dismisses the dialog.
	 */
	public void onBackPressed() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle(getString(R.string.exit_application_title));
        dlgAlert.setMessage(getString(R.string.exit_application_message));
        dlgAlert.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
	        	finish();
		  }
		});
		dlgAlert.setNegativeButton(getString(R.string.cancel), null);
		dlgAlert.create().show();

	}
}
