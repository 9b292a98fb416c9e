/*
 * Runs the main deal-browsing screen. onCreate builds the static state that other screens read
 * (user settings, the deal list, the SQLite manager and the connectivity receiver), then sets up a
 * left sliding menu of categories and information links. onStart either sends an unregistered user
 * to a country or city picker, or has DealListFragment start the first remote deal request; when
 * offline it marks a pending launch on the ConnectionController instead. Search, category changes
 * and settings results mostly follow one order: set both stop flags, empty the adapter and the
 * shared deal_list, then ask the fragment for a new request. A tapped deal opens in the side
 * details frame when that frame is visible, and otherwise in DealDetailsActivity.
 */
package com.app.multideal;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal_informations.InformationsActivity;
import com.app.multideal_informations.NotificationActivity;
import com.app.multideal_informations.NotificationRegistration;
import com.app.multideal_informations.PartnershipActivity;
import com.app.multideal_informations.ReportProblemActivity;
import com.app.multideal_settings.GeneralSettings;
import com.app.multideal_settings.SelectCity;
import com.app.multideal_settings.SelectCountry;
import com.app.multideal_settings.UserInformations;
import com.app.multideal_sqlite.SqliteManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * ACTIVITY CLASS FOR MAIN SCREEN LAYOUT
 *
 */

public class MainActivity extends SlidingFragmentActivity implements
		DealListFragment.OnDealSelectedListener, DealDetailsFragment.OnFragmentAttachedListener {

	// Request settings and result codes

	private final int deal_request_size = 30;
	/**
	 * Page index of the remote deal request, starting at 0. This class never changes it itself;
	 * other classes read and move it through the accessors near the end, together with the fixed
	 * page size of 30.
	 */
	private int deal_request_page = 0;
	/**
	 * Starts false and is only reached through its accessors; nothing in this class reads it.
	 */
	private boolean can_send_request = false;
	/**
	 * Number of stored favorites, captured when the Favorites category is chosen. onResume
	 * compares it with the current count, so 5 captured and 4 now triggers a reload and updates
	 * this value to 4.
	 */
	private int num_fav_deals = 0;
	/**
	 * Request code for GeneralSettings; onActivityResult reloads the deals when that screen
	 * returns a positive result.
	 */
	private final int modified_options_code = 101;
	/**
	 * Request code for the country and city pickers; a positive result from either one makes
	 * onActivityResult finish this activity.
	 */
	private final int exit_app_code = 102;

	// Variables
	public static UserSettings user_settings = null;
	/**
	 * Reassigned by each of the three preference readers below, which all open the same private
	 * preferences file named by R.string.preferences_key.
	 */
	private SharedPreferences preferences;
	/**
	 * Replaced on every onCreate. onStart registers it for connectivity broadcasts and onStop
	 * unregisters it, so it only receives them while the activity is started.
	 */
	public static ConnectionController connection_controller = null; //Used to perform network checks
	/**
	 * Shared with other classes. Clearing uses removeAll on the list itself, which empties this
	 * same instance in place, so anyone holding a reference sees it empty before the next request
	 * fills it.
	 */
	public static List<Deal> deal_list = null; //Currently logged deal list
	/**
	 * Created anew on every onCreate. The favorites row and onResume read the stored favorites
	 * through it.
	 */
	public static SqliteManager SQLITE_MANAGER = null;
	/**
	 * Looked up from the layout in onCreate. Most reloads call LaunchRemoteDealsRequest on it, and
	 * its adapter is cleared before each reload.
	 */
	DealListFragment deal_list_fragment;
	/**
	 * The details fragment that onDealSelected last placed into the side frame in dual-pane mode.
	 */
	DealDetailsFragment actual_details_fragment = null;
	/**
	 * Set through SaveAttachedFragment when a details fragment attaches. onCreate removes it when
	 * there is no details frame and the screen is portrait.
	 */
	DealDetailsFragment attached_fragment;
	/**
	 * Built by SendUserInformationUpdate, which uses it to create the update GET request.
	 */
	UserInformations user_informations = null; //Used to send user updates to server
	
	/**
	 * Both stop flags are set to true before the deal list is emptied for a new request. Other
	 * classes read them through the accessors; this class never reads them itself.
	 */
	private boolean stop_loading;
	private boolean stop_further_loading;
	/**
	 * Set true in onCreate and only reached through its accessors afterwards.
	 */
	private boolean on_start;
	/**
	 * True until the first deal load in onStart clears it. A later onStart, such as on returning
	 * from another screen, therefore does not start the default request again.
	 */
	private boolean default_loading;

	// UI Elements
	private SlidingMenu menu;
	/**
	 * Carries the custom action bar layout that holds the menu, settings and map buttons, the
	 * title and the search view.
	 */
	private ActionBar action_bar;
	/**
	 * Stores submitted queries for the search suggestion provider; HandleResearchEvents saves each
	 * non-empty query here.
	 */
	private SearchRecentSuggestions suggestions;

	/**
	 * The order matters here. The theme is set before setContentView so the layout inflates with
	 * it, the static objects are built before the sliding menu reads user_settings, and
	 * registration state decides whether an update is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//For Crashlytics
		Crashlytics.start(this);
		//For Google Analytics
		((MDApplication) getApplication()).getTracker();

		// Must come before setContentView, because the theme only applies to views inflated after
		// it is set.
		setTheme(R.style.DealTheme);
		FacebookSdk.sdkInitialize(getApplicationContext());

		// A null user_settings means this is the first creation in this process. The action bar
		// stays hidden while the splash screen shows, and onStart shows it again if it goes
		// offline.
		if (user_settings == null)
			getSupportActionBar().hide();

		setContentView(R.layout.main_layout);

		// Each onCreate replaces the shared list and the manager, so references to the old objects
		// no longer follow this activity.
		deal_list = new ArrayList<Deal>();
		SQLITE_MANAGER = new SqliteManager(this);
		connection_controller = new ConnectionController(this);
		// Every flag starts as true. onStart's initial load depends on default_loading being true
		// here.
		setStop_loading(true);
		setStop_further_loading(true);
		setOn_start(true);
		setDefault_loading(true);
		// DISPLAY_SHOW_CUSTOM alone shows only the custom layout, so the title and buttons are the
		// views from act_bar_menu_map_settings.
		action_bar = getSupportActionBar();
		action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action_bar.setCustomView(R.layout.act_bar_menu_map_settings);

		// When settings already exist, the activity is being recreated in the same process, so the
		// settings are kept and the splash is hidden straight away.
		if (user_settings == null) {
			user_settings = new UserSettings(this);
		} else {
			findViewById(R.id.splash_screen)
					.setVisibility(View.GONE); //Option of hiding app loading splash
		}

		((TextView) findViewById(R.id.actionbar_title)).setText(user_settings
				.getCategory_label());

		// Setup sliding layout

		deal_list_fragment = (DealListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.deals_list_fragment);

		// configure the Sliding_menu
		menu = getSlidingMenu();
		
		// Must run after user_settings exists, since it restores the category checkmark from
		// user_settings.getCategory().
		setSlidingMenu(menu);

		// Not a big UI, prevent from disalignment in landscape
		if (!getResources().getBoolean(R.bool.isTablet)) {
			// use java to control the layout so we don't care about
			// orientation for the spawned menus
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		//Remove the saved details fragment when in single pane portrait layout
		if (findViewById(R.id.deal_details_fragment_frame) == null)
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && attached_fragment != null) {
				// Only happens when the layout has no details frame and the screen is portrait, so
				// a saved details fragment is not left floating in the single-pane layout.
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(attached_fragment);
				ft.commit();
			}

		// send if necessary user registration informations to the server
		if (IsUserRegistered())
			SendUserInformationUpdate();
		
		// Created at the end of onCreate. The first HandleResearchEvents call comes later, from
		// onPostCreate, and uses it.
		suggestions = new SearchRecentSuggestions(this, MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
	}

	// Runs after onStart, once the list fragment has its adapter.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Handles the launching intent here rather than in onCreate, because the query path clears
		// the list fragment's adapter.
		super.onPostCreate(savedInstanceState);

		//Perform eventual search queries
		HandleResearchEvents(getIntent());
	}

	//Called when full screen queries from search bar are performed
	@Override
	protected void onNewIntent(Intent intent) {
		// Search submissions delivered to this existing instance are handled the same way as a
		// launching search intent.
		HandleResearchEvents(intent);
	}

	/**
	 * To inflate the action bar and menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search view and all the buttons live in the custom action bar view, not in the
		// passed Menu, so they are found with findViewById. The method returns true so the menu is
		// still displayed.
		SearchView search_view = ((SearchView) findViewById(R.id.deal_search_bar));
		// The hint text is wrapped in an HTML font tag so it shows in a light color on the dark
		// bar.
		search_view.setQueryHint(Html.fromHtml("<font color = #EFEFEF>"
				+ getResources().getString(R.string.query_hint) + "</font>"));
		
		// Reaches SearchView's private mSearchButton through reflection to resize it to 70 by 70
		// pixels and swap its icon. If the field is absent or the cast fails, the exception is
		// only printed and the default button stays.
		try {
			Field searchField = SearchView.class.getDeclaredField("mSearchButton");
		    searchField.setAccessible(true);
		    ImageView searchBtn = (ImageView) searchField.get(search_view);
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(70,70);
		    lp.gravity = Gravity.CENTER_VERTICAL;
		    searchBtn.setLayoutParams(lp);
		    searchBtn.setImageResource(R.drawable.magnify);
		    searchBtn.setScaleType(ImageView.ScaleType.CENTER);
		} catch (Exception e) {
		    e.printStackTrace();
		}

		// Links the view to this activity's searchable configuration, so a submitted query comes
		// back as an ACTION_SEARCH intent to onNewIntent.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		search_view.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		// Menu actionbar items listeners
		ImageButton open_menu = (ImageButton) findViewById(R.id.open_menu);
		// toggle is the only way the user opens the menu, since setSlidingMenu disables swipe
		// sliding.
		open_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});

		ImageButton open_settings = (ImageButton) findViewById(R.id.open_settings);
		open_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent general_setting_intent = new Intent(MainActivity.this,
						GeneralSettings.class);
				// Started for a result so onActivityResult can reload with the changed settings;
				// the slide animation is applied only from Honeycomb on.
				startActivityForResult(general_setting_intent, modified_options_code);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					overridePendingTransition(R.anim.dock_top_enter,
							R.anim.stay);
			}
		});

		ImageView show_map = (ImageView) findViewById(R.id.show_map);
		show_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map needs Google Play services. Without them a dialog explains that and the
				// user stays on this screen.
				if (GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(MainActivity.this) != ConnectionResult.SUCCESS) {

					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
							MainActivity.this);
					dlgAlert.setTitle(getString(R.string.error_generic_title));
					dlgAlert.setMessage(getString(R.string.map_service_not_available));
					dlgAlert.setNeutralButton(getString(R.string.ok_label),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					dlgAlert.create().show();

				} else {
					Intent map_intent = new Intent(MainActivity.this,
							MapActivity.class);
					startActivity(map_intent);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					// This activity finishes when the map opens, so it is not left on the back
					// stack behind the map.
					finish();
				}
			}
		});

		// Expanding the search view hides the title to free space; on phones the menu button is
		// hidden as well.
		search_view.setOnSearchClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (getResources().getBoolean(R.bool.isTablet)) {
					findViewById(R.id.actionbar_title).setVisibility(View.GONE);
				} else {
					findViewById(R.id.open_menu).setVisibility(View.GONE);
					findViewById(R.id.actionbar_title).setVisibility(View.GONE);
				}
				
			}
		});
		
		// Returning false lets SearchView carry out its default close after the title and menu
		// button are shown again.
		search_view.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {

				// Just some things to make sure it returns all suggestions on
				// back press
				if (!MainActivity.user_settings.getResearch_text().equals("")) {
					// Only when a search was active: the search text is cleared and the full list
					// for the current category is requested again, so closing search brings back
					// every deal.
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.user_settings.setResearch_text("");
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					MainActivity.this.deal_list_fragment.LaunchRemoteDealsRequest();
				}
				findViewById(R.id.open_menu).setVisibility(View.VISIBLE);
				findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
				
				return false;
			}
		});

		return true;
	}
	
	//After performing a query from the search bar, MainActivity is directly called
	public void HandleResearchEvents(Intent intent) {
		// Ignores every intent that is not ACTION_SEARCH, and also ignores an empty query, so
		// nothing is reloaded for a blank submission.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query.length() != 0) {
				// The query is stored in user_settings before the request starts, so the new
				// request is made with it.
				user_settings.setResearch_text(query);
				setStop_loading(true);
				setStop_further_loading(true);
				deal_list_fragment.getAdapter().clear();
				deal_list.removeAll(deal_list);
				deal_list_fragment.LaunchRemoteDealsRequest(); 

				// setQuery with false only shows the text and does not submit it again; clearFocus
				// then takes focus off the field.
				suggestions.saveRecentQuery(query, null);
				((SearchView) findViewById(R.id.deal_search_bar)).setQuery(query, false);
				findViewById(R.id.deal_search_bar).clearFocus();
			}
		}
	}

	/**
	 * The behind layout is set first because the row listeners registered at the end look up their
	 * views inside it.
	 */
	private void setSlidingMenu(SlidingMenu menu) {
		setBehindContentView(R.layout.categories_and_info_layout);
		menu.setMode(SlidingMenu.LEFT); // on the left
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		if (getResources().getBoolean(R.bool.isTablet)
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset_tablet_land);
		} else {
			menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		// Swipe sliding is turned off, so the menu opens only through toggle from the menu button
		// or a category row.
		menu.setSlidingEnabled(false);
		menu.setSelectorEnabled(true);
		setSlidingActionBarEnabled(true);
		menu.setSelectedView(menu);
		menu.setFadeDegree(0.50f);

		// Registers the listeners for the category, information and reload rows, then shows the
		// checkmark for the saved category.
		setMenuItemListener(); // set menu items listener
		setInformationsMenuListener();
		setReloadDealsListener();
		setCategoryCheck(user_settings.getCategory()); // search for last category used
	}

	/**
	 * Runs on every start, so receiver registration and the registration check happen again each
	 * time the user comes back.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		// Register and set the connection controller
		registerReceiver(connection_controller, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// Marks the main screen as the activity in front, for the controller's connectivity
		// handling.
		connection_controller
				.setCalling_activity_index(connection_controller.MAIN_ACTIVITY);

		// No stored uuid means the user is not registered. For an IT or ES locale the country code
		// is taken from the locale and the city picker opens directly; any other locale opens the
		// country picker. Both use exit_app_code.
		if (!IsUserRegistered()) {
			setDefault_loading(true);
			if (getResources().getConfiguration().locale.getCountry().equals("IT") ||
					getResources().getConfiguration().locale.getCountry().equals("ES")){
				user_settings.setCountry_code(getResources().getConfiguration()
						.locale.getCountry());

				Intent selectCityIntent = new Intent(MainActivity.this,
						SelectCity.class);
				startActivityForResult(selectCityIntent, exit_app_code);
			} else {
				Intent selectCountryIntent = new Intent(MainActivity.this,
						SelectCountry.class);
				startActivityForResult(selectCountryIntent, exit_app_code);
			}

		} else {
			// A registered user gets the stored uuid copied into the settings on every start.
			user_settings.setUuid(getUserUuid());
			
			//Perform notification registration
			if (GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(MainActivity.this) == ConnectionResult.SUCCESS
					&& !IsUserRegisteredForNotifications()) {

				// Request registration for notifications
				new NotificationRegistration(MainActivity.this).execute();
			}

			//INITIAL DEALS LOADING
			if (isDefault_loading()) {
				// Clearing default_loading here makes the initial load happen at most once for
				// each onCreate.
				setDefault_loading(false);
				setStop_loading(false);
				if (connection_controller.isOnline(this))
					deal_list_fragment.LaunchRemoteDealsRequest();
				else {
					//Just to show warning Layout
					if (findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE){
						// The splash would cover the offline warning, so it is removed and the
						// action bar shown first.
						getSupportActionBar().show();
						findViewById(R.id.splash_screen)
							.setVisibility(View.GONE);
					}
					// When offline, the controller is marked with a pending launch for activity
					// index MAIN_ACTIVITY. The settings button stays unclickable meanwhile.
					MainActivity.connection_controller.setLaunch_requested(true);
					// Records a pending launch on the controller for the main screen, and locks
					// the settings button while offline.
					MainActivity.connection_controller
									.setCalling_activity_index(MainActivity.connection_controller.MAIN_ACTIVITY);
					findViewById(R.id.warning_internet_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.open_settings).setClickable(false);
				}
			}
		}
	}

	//Inizialize the Update request to the server
	private void SendUserInformationUpdate() {
		// Sends the update GET built by UserInformations on a background thread, with a 10 s
		// connect timeout and a 12 s read timeout. The response is ignored and any failure is only
		// printed.
		user_informations = new UserInformations(MainActivity.this,
				getUserUuid(), "");
		final HttpGet http_update_get_request = user_informations
				.getUserUpdateHttpGetRequest();

		AsyncTask<Void, Void, Void> async_request = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 10000;
				HttpConnectionParams
						.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 12000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters);

				try {
					client.execute(http_update_get_request);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		};

		// Runs as a plain AsyncTask, and onCreate does not wait for it to finish.
		async_request.execute();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Only delegates to the superclass and saves no fields of its own.
		super.onSaveInstanceState(state);
	}

	//Saves an instance of the last attached Detail Fragment
	@Override
	public void SaveAttachedFragment(DealDetailsFragment ddf) {
		// Callback from a details fragment when it attaches; the stored instance is what onCreate
		// may remove.
		this.attached_fragment = ddf;
	}

	/**
	 * ON DEAL SELECTED FOR DETAILS LAYOUT
	 * <p>
	 * Called by DealList when an element is selected. Then shows the details
	 * of the selected deal.
	 */
	@Override
	public void onDealSelected(int position, String product_id,
			String product_name) {
		// Dual pane check through the details frame visibility
		boolean is_dual_pane = false;
		// The layout counts as dual pane only when the details frame exists and is visible; a
		// missing or hidden frame falls back to DealDetailsActivity.
		View deal_details = findViewById(R.id.deal_details_fragment_frame);
		if (deal_details != null) {
			if (deal_details.getVisibility() == View.VISIBLE)
				is_dual_pane = true;
		}

		if (is_dual_pane) {
			// RECOVER FRAGMENT BY ID
			DealDetailsFragment details = (DealDetailsFragment) getSupportFragmentManager()
					.findFragmentById(R.id.deal_details_fragment_frame);
			// Replaces the details only when there are none or they show another position. If
			// position 3 is shown, tapping 3 again changes nothing and tapping 5 fades in a new
			// fragment.
			if (details == null || details.getShownIndex() != position) {
				// instantiate new fragment
				DealDetailsFragment new_details = DealDetailsFragment
						.newInstance(position, product_id, product_name);

				// replace existing fragment with a new one
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.deal_details_fragment_frame, new_details);
				actual_details_fragment = new_details;
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		} else {
			// start details activity
			Intent i = new Intent(MainActivity.this, DealDetailsActivity.class);
			// The extras are keyed by string resources, so DealDetailsActivity must read them with
			// the same keys.
			i.putExtra(getString(R.string.product_id_key), product_id);
			i.putExtra(getString(R.string.deal_index_key), position);
			i.putExtra(getString(R.string.deal_name_key), product_name);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}


	// Check if current used has its own uuid

	private boolean IsUserRegistered() {
		// Any stored uuid string, even an empty one, counts as registered; only a missing key
		// gives false.
		preferences = getSharedPreferences(getString(R.string.preferences_key),
				Context.MODE_PRIVATE);
		String registered = preferences.getString(getString(R.string.uuid_key),
				null);
		if (registered != null)
			return true;
		else
			return false;
	}

	// Check if current used is already registered for notifications

	private boolean IsUserRegisteredForNotifications() {
		preferences = getSharedPreferences(getString(R.string.preferences_key),
				Context.MODE_PRIVATE);
		// Registered for notifications when any notification id is stored under
		// notification_id_key.
		String registered = preferences.getString(
				getString(R.string.notification_id_key), null);
		if (registered != null)
			return true;
		else
			return false;
	}

	public String getUserUuid() {
		preferences = getSharedPreferences(getString(R.string.preferences_key),
				Context.MODE_PRIVATE);
		// Returns null when no uuid has been stored yet.
		return preferences.getString(getString(R.string.uuid_key), null);
	}

	/*
	 * MENU SELECTION LISTENERS
	 */

	private void setMenuItemListener() {
		// Every row follows one pattern. Choosing the current category only toggles the menu. Any
		// other choice sets both stop flags, empties the adapter and deal_list, and hands the
		// label and category to setSelectedCategory.
		LinearLayout all_deals = (LinearLayout) findViewById(R.id.All_deals_row);
		all_deals.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if same category, return;
				if (user_settings.getCategory().equals(
						getString(R.string.category_all)))
					toggle();
				else {
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(
							getString(R.string.option_menu_all_deals),
							getString(R.string.category_all));
				}
			}
		});

		LinearLayout restaurants = (LinearLayout) findViewById(R.id.Restaurants_row);
		restaurants.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if same category, return;
				if (user_settings.getCategory().equals(
						getString(R.string.category_restaurants)))
					toggle();
				else {
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(
							getString(R.string.option_menu_restaurants),
							getString(R.string.category_restaurants));
				}
			}
		});

		LinearLayout wellness = (LinearLayout) findViewById(R.id.Wellness_row);
		wellness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if same category, return;
				if (user_settings.getCategory().equals(
						getString(R.string.category_wellness)))
					toggle();
				else {
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(
							getString(R.string.option_menu_wellness),
							getString(R.string.category_wellness));
				}
			}
		});

		LinearLayout getaways = (LinearLayout) findViewById(R.id.Getaways_row);
		getaways.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if same category, return;
				if (user_settings.getCategory().equals(
						getString(R.string.category_getaways)))
					toggle();
				else {
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(
							getString(R.string.option_menu_getaways),
							getString(R.string.category_getaways));
				}
			}
		});

		LinearLayout clothing = (LinearLayout) findViewById(R.id.Clothing_row);
		clothing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if same category, return;
				if (user_settings.getCategory().equals(
						getString(R.string.category_clothing)))
					toggle();
				else {
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(
							getString(R.string.option_menu_clothing),
							getString(R.string.category_clothing));
				}
			}
		});

		LinearLayout electronics = (LinearLayout) findViewById(R.id.Electronics_row);
		electronics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if same category, return;
				if (user_settings.getCategory().equals(
						getString(R.string.category_electronics)))
					toggle();
				else {
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(
							getString(R.string.option_menu_electronics),
							getString(R.string.category_electronics));
				}
			}
		});

		LinearLayout others = (LinearLayout) findViewById(R.id.Other_row);
		others.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if same category, return;
				if (user_settings.getCategory().equals(
						getString(R.string.category_other)))
					toggle();
				else {
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(getString(R.string.option_menu_other),
							getString(R.string.category_other));
				}
			}
		});

		LinearLayout favorites = (LinearLayout) findViewById(R.id.Favorites_row);
		favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user_settings.getCategory().equals(
						getString(R.string.category_favorites)))
					toggle();
				else {
					// The favorites count is captured before switching, so onResume can tell when
					// favorites were removed elsewhere.
					num_fav_deals = SQLITE_MANAGER.getAllFavorites().size();
					MainActivity.this.setStop_loading(true);
					MainActivity.this.setStop_further_loading(true);
					MainActivity.this.deal_list_fragment.getAdapter().clear();
					MainActivity.deal_list.removeAll(MainActivity.deal_list);
					setSelectedCategory(
							getString(R.string.option_menu_favorites),
							getString(R.string.category_favorites));
				}
			}
		});
	}

	/**
	 * Stores the category and label, updates the checkmarks and title, and locks the menu button
	 * and sliding while loading. It then requests deals, or records a pending launch when offline,
	 * and finally toggles the menu closed.
	 */
	public void setSelectedCategory(String view_category,
			String database_category) {
		user_settings.setCategory(database_category);
		user_settings.setCategory_label(view_category);
		setCategoryCheck(database_category);
		((TextView) findViewById(R.id.actionbar_title))
				.setText(view_category);
		this.getSlidingMenu().setSlidingEnabled(false);
		this.findViewById(R.id.open_menu).setClickable(false);
		if (connection_controller.isOnline(this)) {
			// This local variable hides the field of the same name and fetches the fragment again
			// from the fragment manager.
			DealListFragment deal_list_fragment = (DealListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.deals_list_fragment);
			deal_list_fragment.LaunchRemoteDealsRequest();
		} else {
			connection_controller.setLaunch_requested(true);
			connection_controller
					.setCalling_activity_index(connection_controller.MAIN_ACTIVITY);
			findViewById(R.id.open_settings).setClickable(false);
		}
		toggle();
	}

	/**
	 * Sets each of the eight checkmarks independently. A matching category leaves exactly one
	 * visible, and a category matching none of them hides them all.
	 */
	private void setCategoryCheck(String category) {
		if (category.equals(getString(R.string.category_all)))
			findViewById(R.id.all_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.all_category_check).setVisibility(View.GONE);
		if (category.equals(getString(R.string.category_restaurants)))
			findViewById(R.id.restaurants_category_check).setVisibility(
					View.VISIBLE);
		else
			findViewById(R.id.restaurants_category_check).setVisibility(
					View.GONE);
		if (category.equals(getString(R.string.category_wellness)))
			findViewById(R.id.wellness_category_check).setVisibility(
					View.VISIBLE);
		else
			findViewById(R.id.wellness_category_check).setVisibility(View.GONE);
		if (category.equals(getString(R.string.category_getaways)))
			findViewById(R.id.getaways_category_check).setVisibility(
					View.VISIBLE);
		else
			findViewById(R.id.getaways_category_check).setVisibility(View.GONE);
		if (category.equals(getString(R.string.category_clothing)))
			findViewById(R.id.clothing_category_check).setVisibility(
					View.VISIBLE);
		else
			findViewById(R.id.clothing_category_check).setVisibility(View.GONE);
		if (category.equals(getString(R.string.category_electronics)))
			findViewById(R.id.electronics_category_check).setVisibility(
					View.VISIBLE);
		else
			findViewById(R.id.electronics_category_check).setVisibility(
					View.GONE);
		if (category.equals(getString(R.string.category_other)))
			findViewById(R.id.other_category_check).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.other_category_check).setVisibility(View.GONE);
		if (category.equals(getString(R.string.category_favorites)))
			findViewById(R.id.favourites_category_check).setVisibility(
					View.VISIBLE);
		else
			findViewById(R.id.favourites_category_check).setVisibility(
					View.GONE);
	}

	// menu_category_informations listeners

	private void setInformationsMenuListener() {

		LinearLayout partnership = (LinearLayout) findViewById(R.id.partnership_row);
		partnership.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent partnership_intent = new Intent(MainActivity.this,
						PartnershipActivity.class);
				startActivity(partnership_intent);
				MainActivity.this.overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		LinearLayout suggest_app = (LinearLayout) findViewById(R.id.suggest_app_row);
		suggest_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Shares the store link as plain text through a chooser, so the user picks the
				// sending app.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				String share_content = getString(R.string.google_play_app_link);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.share_app_subject));
				sendIntent.putExtra(Intent.EXTRA_TEXT, share_content);
				startActivity(Intent.createChooser(sendIntent,
						getString(R.string.share_app_via)));
			}
		});

		LinearLayout report_problem = (LinearLayout) findViewById(R.id.report_problem_row);
		report_problem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent report_problem_intent = new Intent(MainActivity.this,
						ReportProblemActivity.class);
				report_problem_intent.putExtra(
						getString(R.string.uuid_key),
						MainActivity.user_settings.getUuid());
				startActivity(report_problem_intent);
				MainActivity.this.overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		LinearLayout contact_us = (LinearLayout) findViewById(R.id.contact_us_row);
		contact_us.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a mailto URI with an encoded address and subject. It is started only when
				// some app can handle it; otherwise the tap does nothing.
				Intent info_deals_intent = new Intent(Intent.ACTION_SENDTO);
				String uriText = "mailto:"
						+ Uri.encode(getString(R.string.info_contact_us_mail))
						+ "?subject="
						+ Uri.encode(getString(R.string.contact_us_subject));
				Uri uri = Uri.parse(uriText);
				info_deals_intent.setType("plain/text");
				info_deals_intent.setData(uri);

				if (info_deals_intent.resolveActivity(getPackageManager()) != null) {
					startActivity(info_deals_intent);
				}
			}
		});

		LinearLayout review = (LinearLayout) findViewById(R.id.review_row);
		review.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tries the store link first and opens the browser link only if no activity can
				// handle the store URI.
				Uri uri = Uri
						.parse(getString(R.string.android_app_play_store_link));
				Intent go_to_market = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(go_to_market);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(getString(R.string.android_app_browser_link))));
				}
			}
		});

		LinearLayout notification = (LinearLayout) findViewById(R.id.notifications_row);
		notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent notification_intent = new Intent(MainActivity.this,
						NotificationActivity.class);
				startActivity(notification_intent);
				MainActivity.this.overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		LinearLayout informations = (LinearLayout) findViewById(R.id.info_row);
		informations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent informations_intent = new Intent(MainActivity.this,
						InformationsActivity.class);
				startActivity(informations_intent);
				MainActivity.this.overridePendingTransition(
						R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

	}

	// Reload deals listener
	private void setReloadDealsListener(){
		// The reload row just retries the request through LaunchDealsReload.
		RelativeLayout reload_deals = (RelativeLayout) findViewById(R.id.reload_deals_layout);
		reload_deals.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LaunchDealsReload();
			}
		});
	}
	
	/**
	 * Does not clear the list or set the stop flags; callers that need an empty list must do that
	 * first, as onResume does.
	 */
	private void LaunchDealsReload(){
		if (connection_controller.isOnline(this)) {
			DealListFragment deal_list_fragment = (DealListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.deals_list_fragment);
			deal_list_fragment.LaunchRemoteDealsRequest();
		} else {
			connection_controller.setLaunch_requested(true);
			connection_controller
					.setCalling_activity_index(connection_controller.MAIN_ACTIVITY);
			findViewById(R.id.open_settings).setClickable(false);
		}
	}
	
	//When choosing a different country or by comin back from General Settings

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so only custom result codes of 1 or
		// more pass these checks.
		if (requestCode == exit_app_code && resultCode > 0) {
			finish();
		} 
		//Launch a new deal request with last modified user_settings
		else if (requestCode == modified_options_code && resultCode > 0) {

			// Resets the list, hides both empty-result layouts and shows the loading layout before
			// requesting with the changed settings.
			setStop_loading(true);
			setStop_further_loading(true);
			deal_list_fragment.getAdapter().clear();
			deal_list.removeAll(deal_list);
			deal_list_fragment.getView().findViewById(
					R.id.empty_response_layout).setVisibility(View.GONE);
			deal_list_fragment.getView().findViewById(
					R.id.favourites_empty_response_layout)
					.setVisibility(View.GONE);
			findViewById(R.id.loading_deals_layout)
					.setVisibility(View.VISIBLE);
			if (connection_controller.isOnline(this)) {
				deal_list_fragment.LaunchRemoteDealsRequest();
			} else {
				connection_controller.setLaunch_requested(true);
				connection_controller
						.setCalling_activity_index(connection_controller.MAIN_ACTIVITY);
				findViewById(R.id.open_settings).setClickable(false);
			}
			// Locks the menu while the reload runs, as setSelectedCategory does.
			this.getSlidingMenu().setSlidingEnabled(false);
			this.findViewById(R.id.open_menu).setClickable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with deactivateApp in onPause.
		AppEventsLogger.activateApp(this);

		// Launches a reload request of the deals used for favorites
		if (user_settings.getCategory().equals(
				getString(R.string.category_favorites))
				&& num_fav_deals > SQLITE_MANAGER.getAllFavorites().size()) {
			// The count is updated before reloading, so the next onResume only reloads again after
			// another removal.
			num_fav_deals = SQLITE_MANAGER.getAllFavorites().size();
			deal_list_fragment.getAdapter().clear();
			deal_list.removeAll(deal_list);
			LaunchDealsReload();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with reportActivityStart in onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, and that case is only printed here.
			unregisterReceiver(connection_controller);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	
	//Exit application request upon back button
	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of leaving directly; cancel just closes the dialog.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

		dlgAlert.setTitle(getString(R.string.exit_application_title));
		dlgAlert.setMessage(getString(R.string.exit_application_message));

		dlgAlert.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The stop flags are set before finishing, to show that no more loading
						// should take place.
						setStop_loading(true);
						setStop_further_loading(true);
						MainActivity.this.finish();
					}
				});
		dlgAlert.setNegativeButton(getString(R.string.cancel), null);
		dlgAlert.create().show();
	}

	/**
	 * The accessors below are how other classes read and change the loading flags and the paging
	 * state.
	 */
	public boolean isStop_loading() {
		return stop_loading;
	}

	public void setStop_loading(boolean stop_loading) {
		this.stop_loading = stop_loading;
	}

	public boolean isStop_further_loading() {
		return stop_further_loading;
	}

	public void setStop_further_loading(boolean stop_further_loading) {
		this.stop_further_loading = stop_further_loading;
	}

	public boolean isOn_start() {
		return on_start;
	}

	public void setOn_start(boolean on_start) {
		this.on_start = on_start;
	}

	public boolean isDefault_loading() {
		return default_loading;
	}

	public void setDefault_loading(boolean default_loading) {
		this.default_loading = default_loading;
	}

	public DealListFragment getDeal_list_fragment() {
		return deal_list_fragment;
	}

	public void setDeal_list_fragment(DealListFragment deal_list_fragment) {
		this.deal_list_fragment = deal_list_fragment;
	}

	/**
	 * The page size has only a getter, because the field is final at 30.
	 */
	public int getDeal_request_size() {
		return deal_request_size;
	}

	public int getDeal_request_page() {
		return deal_request_page;
	}

	public void setDeal_request_page(int deal_request_page) {
		this.deal_request_page = deal_request_page;
	}

	public boolean isCan_send_request() {
		return can_send_request;
	}

	public void setCan_send_request(boolean can_send_request) {
		this.can_send_request = can_send_request;
	}

}
