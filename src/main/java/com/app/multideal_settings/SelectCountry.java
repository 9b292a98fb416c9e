/*
 * Fetches a JSON array of countries from the server on a background task, fills two parallel lists
 * of display names and codes, and shows the names in a ListView that the text field filters by
 * word prefix. A response that is missing, flagged as an error or not a JSON array shows a reload
 * view, and a click on it repeats the request. An item click maps the visible position back to the
 * full list to find the code, writes that code into the shared MainActivity.user_settings, hides
 * the keyboard and finishes.
 */
package com.app.multideal_settings;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.MainActivity;
import com.app.multideal.R;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the countries fetched from the server and lets the user filter them by typing. Tapping a
 * row stores that country's code in MainActivity.user_settings and closes the screen (going on
 * to SelectCity for a user who is not registered).
 */
public class SelectCountry extends MDSherlockActivity {
		
	private ListView country_list_view;
	private EditText country_edit_text;
	private LocationCustomAdapter country_custom_adapter;
	
	/**
	 * Raw response body, written by the background task and read back in onPostExecute through
	 * getCountry_list.
	 */
	private String country_list;
	private JSONArray country_list_json;
	
	/**
	 * Names and codes are parallel lists: the code for country_array_list.get(i) is
	 * country_code_array_list.get(i), and the item click relies on this.
	 */
	private ArrayList<String> country_array_list = new ArrayList<String>();
	private ArrayList<String> country_code_array_list = new ArrayList<String>();
	/**
	 * Cleared and rebuilt on each non-empty keystroke; it keeps the filtered names in the same
	 * order as country_array_list.
	 */
	private ArrayList<String> country_search_list = new ArrayList<String>();
	  
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
	    setContentView(R.layout.select_country);
		
	    // Without the shared settings object there is nowhere to store the chosen code, so the
	    // screen is closed.
	    if(MainActivity.user_settings == null){
	    	finish();
	    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    }
	    
	    ActionBar action_bar =  this.getSupportActionBar();
	    
	    action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    
	    action_bar.setCustomView(R.layout.act_bar_text); 
	    
	    TextView title = (TextView)findViewById(R.id.text_actionbar_title);
	    title.setText(R.string.select_country_actionbar_title);
	    
	    setReloadListener();
	    
	    country_list_view = (ListView) findViewById(R.id.country_list);
	    
	    country_edit_text = (EditText)findViewById(R.id.insert_country);
	    
	    // This adapter wraps country_array_list itself, so the rows that parseCountryJson adds
	    // later appear after notifyDataSetChanged.
	    country_custom_adapter  = new LocationCustomAdapter(this, R.layout.location_list_separator, country_array_list);
	   
	    country_list_view.setAdapter(country_custom_adapter);
	    
	    setListeners();
	    
	    // The request starts at once; the list stays empty until the background task has finished.
	    SendCountryRequest();
	}
	
	@Override
	protected void onStart(){
		 super.onStart();
		 // Listens for connectivity changes through the controller that MDSherlockActivity
		 // provides.
		 registerReceiver(super.getConnection_controller(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * It sets the onclick, ontextchanged and onitemclick listeners
	 */
	public void setListeners(){
		// When the edit_text field is clicked the cursor will appear
		country_edit_text.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				country_edit_text.setCursorVisible(true);
			}
		});
		
		// The text in the edit_text field is taking as a filter for the country list
		country_edit_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            } 
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	
            	// A non-empty query rebuilds country_search_list and puts a new adapter over it on
            	// the view; an empty query puts back a new adapter over the full list.
            	if(s.length() != 0){
	            	country_search_list.clear();
					for(int i = 0; i<country_array_list.size(); i++){
						 // A country matches when any of its space-separated words starts with the
						 // query, ignoring case. For example, ki matches United Kingdom through
						 // Kingdom, while ng matches nothing because it is not at the start of a
						 // word. Names and words shorter than the query are skipped, which also
						 // keeps subSequence in range.
						 if (s.length() <= country_array_list.get(i).length()) {
							String list_element_words[] = country_array_list.get(i).split(" ");
							for(int k = 0; k<list_element_words.length; k++){
								if(s.length() <= list_element_words[k].length()){
									if (s.toString().equalsIgnoreCase(
											(String) list_element_words[k].subSequence(0, s.length()))) {
										country_search_list.add(country_array_list.get(i));
										// Stops at the first matching word, so a country with two
										// matching words is added only once.
										break;
									}
								}
							 }
						 }
						
					}
					// From here on, the positions on screen index country_search_list rather than
					// the full list.
					country_list_view.setAdapter(new LocationCustomAdapter(getApplicationContext(), R.layout.location_list_separator, country_search_list));
					
            	} else {
            		country_list_view.setAdapter(new LocationCustomAdapter(getApplicationContext(), R.layout.location_list_separator, country_array_list));
            	}
           
            }
		});
		
		// The on_item_click listener
		country_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// While filtering, the position refers to the search list
				int country_index = position;
				// While the field holds text, positions refer to the filtered list, so the name is
				// looked up in the full list to get the index of its code. If two countries share
				// a name, indexOf returns the first one. The size check keeps get(position) in
				// range.
				if(country_edit_text.getText().length() != 0 && position < country_search_list.size()){
					country_index = country_array_list.indexOf(country_search_list.get(position));
				}
				
				String selected_country_code = country_code_array_list.get(country_index);
             
				// Only the code is stored; the display name is not kept.
				MainActivity.user_settings.setCountry_code(selected_country_code);
             
				// The keyboard is hidden before leaving so that it does not stay open over the
				// next screen.
				final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(country_edit_text.getWindowToken(), 0);
			    
			    // A user who is not registered goes on to choose a city; SelectCity's result is
			    // forwarded to the activity that started this screen, or an open SelectCity is reused.
			    if(!IsUserRegistered()){
			    	Intent select_city_intent = new Intent(SelectCountry.this, SelectCity.class);
			    	select_city_intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    	startActivity(select_city_intent);
			    }
			    
			    finish();
			    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}
	
	
	/**
	 * It sends an HTTPGETRequest for the country list
	 */
	private void SendCountryRequest(){
		// Hidden at the start of every attempt, including retries from the reload view, and shown
		// again only on failure.
		findViewById(R.id.reload_layout).setVisibility(View.GONE);
		(new AsyncTask<Void, Void, Boolean>(){

			protected Boolean doInBackground(Void... params) {
				String get_country_url = getString(R.string.server_link_prefix_json)+getString(R.string.json_link_get_country_list);
				HttpGet http_get_request = new HttpGet(get_country_url);
				// Runs on a worker thread; the body is kept in country_list for onPostExecute,
				// which runs on the UI thread.
				country_list = GenericHttpRequest.sendHttpGetRequest(http_get_request, 0, 0);
				
				// Failure means there is no body, or the body begins with the error prefix string
				// resource.
				if(country_list != null && !country_list.startsWith(getString(R.string.country_error_prefix))){
					return true;
				} else {
					return false;
				}
			}
        	
			protected void onPostExecute(Boolean result) {
				if(!result){
					findViewById(R.id.reload_layout).setVisibility(View.VISIBLE);
				} else {
					try {
						// The parsed array is stored first, because parseCountryJson reads it back
						// through getCountry_list_json.
						setCountry_list_json(new JSONArray(getCountry_list()));
					} catch (JSONException e) {
						// An answer that is not a list is a failure: the reload view is shown.
						e.printStackTrace();
						findViewById(R.id.reload_layout).setVisibility(View.VISIBLE);
						return;
					}
					
					// The lists are filled, the loading view hidden and the adapter notified only
					// after a successful parse.
					parseCountryJson();
					
					findViewById(R.id.loading_country_layout).setVisibility(View.GONE);
					
					if(country_custom_adapter != null){
						country_custom_adapter.notifyDataSetChanged();
					} 
				}
			}
			
		}).execute();
	}
	
	
	/**
	 * It parses the coutry list JSON
	 */
	 public void parseCountryJson(){
		 try {
	            final JSONArray country_list_json_array = getCountry_list_json();

	            // Each element must hold country and country_code strings. Both values are read
	            // before either is added, so the two lists stay the same length. The first element
	            // that lacks either value ends the loop in the catch and keeps the pairs added so
	            // far.
	            for (int i = 0; i<country_list_json_array.length(); i++){
	                String current_country = country_list_json_array.getJSONObject(i).getString("country").toString();
	                String current_country_code = country_list_json_array.getJSONObject(i).getString("country_code").toString();
	               
	                country_array_list.add(current_country);
	                country_code_array_list.add(current_country_code);
	            }
		 } catch (Exception e) {
				e.printStackTrace();
		 }
	}
	 
	 public void CallOnBackPressed(View view){
		 onBackPressed();
	 }
	    
	 @Override
	 public void onBackPressed() {
	    	
		 finish();
		 overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	 }
	    
	 private boolean IsUserRegistered(){
	    	
		// A user counts as registered when the private preferences hold any value under the uuid
		// key.
		SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_key), MODE_PRIVATE);
			
		String registered = prefs.getString(getString(R.string.uuid_key), null);
	    	
		if (registered == null){
			return false;
		} else {
			return true;
		}
	 }
    
	private void setReloadListener(){
		 RelativeLayout reload_layout = (RelativeLayout) findViewById(R.id.reload_layout);
		 
		 reload_layout.setOnClickListener(new OnClickListener(){
		
			public void onClick(View v) {
				SendCountryRequest();
			}
	    	
		 });
	 }
			
	public String getCountry_list() {
		return country_list;
	}


	public void setCountry_list(String country_list) {
		this.country_list = country_list;
	}

	public JSONArray getCountry_list_json() {
		return country_list_json;
	}

	public void setCountry_list_json(JSONArray country_list_json) {
		this.country_list_json = country_list_json;
	}

}
