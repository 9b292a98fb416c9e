/*
 * Lets the user pick a city, then starts PriceRangeLimit for it. Each resume starts a UserLocation
 * task and clears earlier results; the inner RemoteCityList task downloads cities for the current
 * country code. It builds a list with a letter header per group, binds it to the ListView and
 * shows the detected city if the list contains it. Typing filters cities by word prefix. Tapping a
 * city or the detected city launches PriceRangeLimit when online; otherwise it records the pending
 * launch in the ConnectionController. Back press asks before exiting when no uuid is stored.
 */
package com.app.multideal_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.app.multideal.ConnectionController;
import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.MainActivity;
import com.app.multideal.R;
import com.app.multideal.UserLocation;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SelectCity extends MDSherlockActivity {
	
	//Arraylist of cities
	private ArrayList<String> city_array_list 			 = new ArrayList<String>();
	/**
	 * Plain city names without the "#X" headers; the search filter and the detected-location match
	 * read this list, while city_array_list holds the headers too.
	 */
	private ArrayList<String> city_array_list_original   = new ArrayList<String>();
	/**
	 * Rebuilt on every text change, and it never holds headers.
	 */
	private ArrayList<String> city_search_list = new ArrayList<String>();
	
	//Listeview containing al the cities
	private ListView city_list_view;
	
	//EditText were the user write the search filter
	private EditText city_edit_text;
	
	//Button for changing the country of selection
	private Button change_country_button;
	
	/**
	 * Shows the detected city; tapping it selects that city, like tapping a list row.
	 */
	private TextView user_city_found;
	
	//Custom adapter for the ListView
	private LocationCustomAdapter city_custom_adapter;
	
	//List containing the list of cities
	List<String> city_response_list = null;
	
	//Object containing services and information about the user device
	private UserLocation user_location;
	
	//used to get and save some info useful for cross activity changes
	private SharedPreferences preferences;
	
	/**
	 * Connectivity receiver taken from the base activity; the click handlers also store deferred
	 * launches in it.
	 */
	private ConnectionController connection_controller;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
    	
    	//setting the view for this activity
    	setContentView( R.layout.select_city );
    	
    	//no user settings available
    	if ( MainActivity.user_settings == null ) {
    		this.finish();
    		overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
    	}
    	
    	// IsUserRegistered reads the stored uuid from these preferences.
    	preferences = getSharedPreferences( getString(R.string.preferences_key), Context.MODE_PRIVATE );
    	
    	//setting up the action bar
    	final ActionBar action_bar = getSupportActionBar();
    	action_bar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
    	
    	action_bar.setCustomView( R.layout.act_bar_city_country );
    	
    	//Setting up the views
    	city_list_view = (ListView) findViewById( R.id.city_list );
    	city_edit_text = (EditText) findViewById( R.id.insert_city );
    	change_country_button = (Button) findViewById( R.id.change_country );
    	user_city_found = (TextView) findViewById( R.id.user_location );
    	user_city_found.setTypeface( Typeface.DEFAULT );
    	user_city_found.setClickable( true );
    	
    	setReloadListener();
    	
    	connection_controller = super.getConnection_controller();
    	this.registerReceiver( connection_controller , new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );

    }

    @Override
	protected void onStart() {
		
    	super.onStart();
    	
    	//set calling context in the connection controller
    	this.registerReceiver( connection_controller , new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
    	// Sets SELECT_CITY as the calling index; a deferred offline launch changes it to
    	// SELECT_CITY_PRICE_RANGE.
    	connection_controller.setCalling_activity_index( connection_controller.SELECT_CITY );
	}
    
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// Each resume shows the loading indicator and hides reload before the location lookup
    	// starts.
    	findViewById( R.id.loading_city_layout ).setVisibility( View.VISIBLE );
    	findViewById( R.id.reload_layout ).setVisibility( View.GONE );
    	
    	setListeners();
    	
	   	// A new UserLocation runs on every resume, and earlier city results, names and adapter rows
	   	// are cleared.
	   	user_location = new UserLocation( this, connection_controller );
	   	user_location.execute( this );
    	
    	if ( city_response_list != null ) city_response_list.clear();
    	if ( city_custom_adapter != null ) city_custom_adapter.clear();
    	city_array_list_original.clear();
    }
    
    //setting up the listeners for this activity
    public void setListeners() {
    	
    	//when the user touches the edittext box
    	city_edit_text.setOnClickListener(
				new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							city_edit_text.setCursorVisible( true );  		
						}
		});
    	
    	city_edit_text.addTextChangedListener( 
				new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
						// Empty text restores the full list with headers; any other text shows the
						// filtered list.
						if ( s.length() != 0 ) {
							
							city_search_list.clear();
							
							for ( int i = 0; i < city_array_list_original.size(); i++ ) {
								
								// A city is kept when any space-separated word starts with the
								// typed text, ignoring case: typed "to" keeps "New Town" through
								// "Town". The break stops the city being added twice when two
								// words match.
								if ( s.length() <= city_array_list_original.get(i).length() ) {
									
									String[] word_array = city_array_list_original.get(i).split(" ");
									
									for ( int j = 0; j < word_array.length; j++ ) {
										
										// Words shorter than the typed text are skipped, so
										// subSequence never reads past the end of the word.
										if ( s.length() <= word_array[j].length() )
											if ( s.toString().equalsIgnoreCase((String) word_array[j].subSequence(0, s.length() ) ) )
											{
												city_search_list.add( city_array_list_original.get(i) );
												break;
											}
									}
								}
				    			 
							}
							
							// Each keystroke binds a new adapter rather than updating
							// city_custom_adapter.
							city_list_view.setAdapter( new LocationCustomAdapter(getApplicationContext(), R.layout.location_list_separator, city_search_list ) );
						} else { 
							
							city_list_view.setAdapter( new LocationCustomAdapter( getApplicationContext() , R.layout.location_list_separator, city_array_list ) );
						}
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				}
    	);
    	
    	user_city_found.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String selected_city = ( (TextView) v ).getText().toString();

						
						InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				    	imm.hideSoftInputFromWindow(city_edit_text.getWindowToken(), 0);
				    	
				    	// When offline, the launch is not started; the flag, the city and the
				    	// target index are recorded in the controller.
				    	if ( connection_controller.isOnline( SelectCity.this ) )
				    		LaunchPriceRangeLimit( selected_city );				    	
				    	else {
				    		connection_controller.setLaunch_requested( true );
				    		connection_controller.setContext_parameter( selected_city );
				    		connection_controller.setCalling_activity_index( connection_controller.SELECT_CITY_PRICE_RANGE );
				    	}
					}
					
				});
    	
    	//adds listener on each item in the listview
    	//when the user touch one city it enters the right range product list
    	city_list_view.setOnItemClickListener(
    			
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
						try {							
							// Reads the city from the tapped row's text view; any exception, such
							// as a row without that view, is printed and the tap ignored.
							String selected_city = ( (TextView) view.findViewById( R.id.location_list_item ) ).getText().toString();
							
							InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
					    	imm.hideSoftInputFromWindow(city_edit_text.getWindowToken(), 0);
					    	
					    	if ( connection_controller.isOnline( SelectCity.this ) )
					    		LaunchPriceRangeLimit( selected_city );
					    	else {
					    		connection_controller.setLaunch_requested( true );
					    		connection_controller.setContext_parameter( selected_city );
					    		connection_controller.setCalling_activity_index( connection_controller.SELECT_CITY_PRICE_RANGE );
					    	}
					    	
					    	
						} catch (Exception e) {
							e.printStackTrace();							
						}						
						
					}
				} 
        );
    	
    	change_country_button.setOnClickListener( 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent select_country = new Intent( getApplicationContext(), SelectCountry.class );
						startActivity(select_country);	
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
		);
    	
    }
    
    public void LaunchPriceRangeLimit( String selected_city ) {
    	
    	// The city reaches PriceRangeLimit as the execute argument.
    	PriceRangeLimit prl = new PriceRangeLimit( this );
    	prl.execute( selected_city );
    }
    
  //Control if the user is neither registered
  	private boolean IsUserRegistered() {
  		
  		
  		// The user counts as registered when the uuid key exists in the preferences, whatever its
  		// value.
  		String registered = preferences.getString(getString(R.string.uuid_key), null);
  		
  		if ( registered == null ) 
  			return false;
  		else return true;
  		
  	}
    
    @Override
    public void onBackPressed() {
    	
    	// An unregistered user gets a confirm dialog, where confirm sets result 1 and finishes,
    	// and cancel just closes it. A registered user gets the normal back with a slide
    	// animation.
    	if ( !IsUserRegistered() ) {
	    	AlertDialog.Builder dlgAlert = new AlertDialog.Builder( this );
	    	
	        dlgAlert.setTitle( getString( R.string.exit_application_title ) );
	        dlgAlert.setMessage( getString( R.string.exit_application_message ));
	        dlgAlert.setPositiveButton( getString( R.string.confirm ) , 
	        						new DialogInterface.OnClickListener() {
				        	 
										@Override
										public void onClick(DialogInterface dialog, int which) {
											SelectCity.this.setResult( 1 );
						    				finish();										        												        		
										}
	        						}
	        );
	        dlgAlert.setNegativeButton( getString( R.string.cancel ) , null);
	        dlgAlert.create().show();
    	} else { 
    		super.onBackPressed();
    		finish();
    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    	}
    }
    
    /**
     * Its View parameter fits the android:onClick signature, so a layout can route a tap to the
     * back handling.
     */
    public void CallOnBackPressed( View v ) {
    	onBackPressed();
    }
    
    //setting up the listener for the reload action when the city list initializing fails
    private void setReloadListener(){
    	
    	// Reload runs a new UserLocation and swaps the reload view for the loading indicator.
    	findViewById(R.id.reload_layout).setOnClickListener(
    			new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					
    					user_location = new UserLocation( SelectCity.this, connection_controller );
    					user_location.execute( SelectCity.this );
    			    	findViewById(R.id.reload_layout).setVisibility(View.GONE);
    			    	findViewById(R.id.loading_city_layout).setVisibility(View.VISIBLE);
    					
    				}
    			});
    	
    }
    
    
	/**
	 * Fetches the city list off the UI thread, fills the three city lists and updates the ListView
	 * and detected-city text.
	 */
	public class RemoteCityList extends AsyncTask<Void, Void, Void> {

		
		//Address of the city list request
		private final String server_city_list_address = getString(R.string.server_link_prefix_json)+ getString(R.string.json_link_get_city_list);
		
		//Address of the country list request
		private final String server_country_list_address = getString(R.string.server_link_prefix_json)+ getString(R.string.json_link_get_country_list);
		
		//City list
		List<String> city_list;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			city_list = sendCityRequest();
			
			// With a null list, parsing and publishProgress are skipped, so onProgressUpdate does
			// not run.
			if ( city_list != null ) {
				
				parseCityJson();
				
			}
			
			return  null;
		}

		//Sending the request to the server by HTTP GET
		public List<String> sendCityRequest() {
			
			HashMap<String, String> params = new HashMap<String, String>();
			String server;
			
			// The default country code is stored only when there is no uuid and no country code;
			// both branches then send the same address with that code.
			if ( !IsUserRegistered() && ( MainActivity.user_settings.getCountry_code() == null ) ) {
				MainActivity.user_settings.setCountry_code( getString(R.string.default_country_code) );
				server = getServer_city_list_address();
				params.put("country_code", MainActivity.user_settings.getCountry_code());
			} else {
				
				server = getServer_city_list_address();
				params.put("country_code", MainActivity.user_settings.getCountry_code() );

			}
			HttpGet httpGET = GenericHttpRequest.CreateHttpGetRequest(server, params);

			//Setting the timeout parameters
			HttpParams httpParameters = new BasicHttpParams();
			// Connect timeout is 10 seconds and socket read timeout is 12 seconds.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 12000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			
			try {
				HttpResponse response = httpClient.execute(httpGET);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any status other than 200 returns null.
				if (statusCode == HttpStatus.SC_OK) {
					Gson gson = new Gson();
					HttpEntity entity = response.getEntity();
					InputStream input_stream = entity.getContent();
					
					// Reads a JSON array of strings one element at a time, appending each to
					// city_response_list, which is created on first use and cleared on resume.
					JsonReader json_reader = new JsonReader(new InputStreamReader(input_stream, "UTF-8"));
					
					json_reader.beginArray();
					
					if ( city_response_list == null )
						city_response_list = new ArrayList<String>();
					
					while ( json_reader.hasNext() ) {
						city_response_list.add( gson.fromJson(json_reader, String.class) );
					}

				} else
					return null;

			} catch (Exception e) { 
				e.printStackTrace();
				return null;
			}
			
			// Returns the shared list itself, so city_list and city_response_list are the same
			// object.
			return city_response_list;
			
		}
		
		/**
		 * Puts a "#" plus upper-cased first letter header before the first city and wherever the
		 * first letter changes, ignoring case: ["apple","Avon","bay"] gives
		 * ["#A","apple","Avon","#B","bay"]. Unsorted input gets a new header each time the letter
		 * changes. An empty list or empty name throws, the error is printed and the entries added
		 * so far are kept.
		 */
		public void parseCityJson() {
			
			try {
				
				String previous_city = city_list.get(0).toString();
				city_array_list.add( "#" + Character.toUpperCase( previous_city.charAt( 0 ) ) );
				city_array_list.add( previous_city );
				city_array_list_original.add( previous_city );
				
				for ( int i = 1; i < city_list.size(); i++ ) {
					
					String current_city = city_list.get(i).toString();
					
					if ( Character.toUpperCase( previous_city.charAt(0) ) != Character.toUpperCase( current_city.charAt(0) ) ) {
						city_array_list.add( "#" + Character.toUpperCase( current_city.charAt(0) ) );		
					}
					
					city_array_list.add( current_city );
					city_array_list_original.add( current_city );
					
					previous_city = current_city;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside the try, so the UI update still runs after a parse error.
			publishProgress();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
			// The adapter is created once over city_array_list; later runs only notify it of
			// changes.
			if ( city_custom_adapter == null ) {
			
				city_custom_adapter = new LocationCustomAdapter( getApplicationContext(), R.layout.location_list_separator, city_array_list );
				city_list_view.setAdapter( city_custom_adapter );
				
			}
			
					// The detected city is tried first, then the province. A province match is
					// also stored as the user's city, so later use gets the name shown. With
					// neither match, the text turns italic and stops being clickable until a later match.
					if ( city_array_list_original.contains( user_location.getUser_city() ) ) {						
						user_city_found.setText( user_location.getUser_city() );
						user_city_found.setTypeface( Typeface.DEFAULT );
						user_city_found.setClickable( true );

					} else if ( city_array_list_original.contains( user_location.getUser_province() ) ) {
						user_city_found.setText( user_location.getUser_province() );
						user_location.setUser_city( user_location.getUser_province() );
						user_city_found.setTypeface( Typeface.DEFAULT );
						user_city_found.setClickable( true );
					} else {
							user_city_found.setTypeface( Typeface.defaultFromStyle( Typeface.ITALIC ) , Typeface.ITALIC );
							user_city_found.setText( R.string.user_location_not_found );
							user_city_found.setClickable( false );
					}
			
			city_custom_adapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result) {

			findViewById( R.id.splash_screen_select_city ).setVisibility( View.GONE );
			findViewById( R.id.loading_bar_select_city ).setVisibility( View.GONE );
			getSupportActionBar().show();
			
			// Splash, loading bar and action bar are always updated; reload shows only when no
			// city arrived.
			if ( city_response_list == null || city_response_list.size() == 0 ) 
				findViewById( R.id.reload_layout ).setVisibility( View.VISIBLE );
				
			else {
				findViewById( R.id.reload_layout ).setVisibility( View.GONE );
				findViewById( R.id.loading_city_layout ).setVisibility( View.GONE );
			}
			
		}

		public String getServer_city_list_address() {
			return server_city_list_address;
		}

		public String getServer_country_list_address() {
			return server_country_list_address;
		}
	}
	
}
