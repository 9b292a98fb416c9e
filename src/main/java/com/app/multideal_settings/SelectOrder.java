/*
 * Shows the deal sort options as rows, each with a check image, and marks the row whose value
 * equals the current order_by in MainActivity.user_settings. A tap on a row writes that row's
 * database value string into the settings, refreshes the checks and closes the screen with a slide
 * animation. The settings object is cached in a field in onCreate, and every listener works on
 * that same instance.
 */
package com.app.multideal_settings;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.ConnectionController;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.MainActivity;
import com.app.multideal.R;
import com.app.multideal.UserSettings;

public class SelectOrder extends MDSherlockActivity {

	private ActionBar action_bar;
	/**
	 * Same instance as MainActivity.user_settings, so setOrder_by changes the shared settings
	 * directly.
	 */
	private UserSettings user_settings;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
	    setContentView(R.layout.select_order);
	    
	    action_bar = getSupportActionBar();
	    
	    user_settings = MainActivity.user_settings;
	    
	    // Returning here keeps setCheckImageVisibility from calling getOrder_by on a null object.
	    if(user_settings == null){
	    	finish();
	    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    	return;
	    }
	    
	    // The checks are set before any listener exists, so the screen opens with the current
	    // order already marked.
	    setCheckImageVisibility();
	    
	    setOrderOptionListener();
	}
	
	@Override
	protected void onStart(){
		 super.onStart();
	     ConnectionController connection_controller = super.getConnection_controller();
	     
	     registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
		
	/**
	 * The custom action bar title is installed here, when the menu is created, rather than in
	 * onCreate; true is returned although no menu items are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		 action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		    
		 action_bar.setCustomView(R.layout.act_bar_text);

		 TextView title = (TextView)findViewById(R.id.text_actionbar_title);
		    
		 title.setText(R.string.order_by_action_bar_title);   
		 
		 return true;
	}
	
	/**
	 * Six rows map to six string resources, and every handler follows the same steps: store the
	 * value, refresh the checks, then finish with the slide animation.
	 */
	private void setOrderOptionListener(){
		LinearLayout popularity_row = (LinearLayout) findViewById(R.id.popularity_row);
		popularity_row.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				user_settings.setOrder_by(getString(R.string.popularity_database_value));
				setCheckImageVisibility();
				finish();			    	
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		LinearLayout expiry_row = (LinearLayout) findViewById(R.id.expiry_date_row);
		expiry_row.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				user_settings.setOrder_by(getString(R.string.expiry_database_value));
				setCheckImageVisibility();
				finish();			    	
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		LinearLayout insertion_row = (LinearLayout) findViewById(R.id.insertion_date_row);
		insertion_row.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				user_settings.setOrder_by(getString(R.string.insertion_database_value));
				setCheckImageVisibility();
				finish();			    	
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		LinearLayout discount_row = (LinearLayout) findViewById(R.id.discount_row);
		discount_row.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				user_settings.setOrder_by(getString(R.string.discount_database_value));
				setCheckImageVisibility();
				finish();			    	
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		LinearLayout ascendant_price_row = (LinearLayout) findViewById(R.id.ascendant_price_row);
		ascendant_price_row.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				user_settings.setOrder_by(getString(R.string.price_asc_database_value));
				setCheckImageVisibility();			    	
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
		
		LinearLayout descendant_price_row = (LinearLayout) findViewById(R.id.descendant_price_row);
		descendant_price_row.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				user_settings.setOrder_by(getString(R.string.price_desc_database_value));
				setCheckImageVisibility();			    	
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}	
	
	/**
	 * Each image is compared against its own resource value on its own. At most one check shows as
	 * long as the six values differ, and none shows if order_by matches none of them. order_by
	 * must not be null, because equals is called on it.
	 */
	private void setCheckImageVisibility(){
		String setted_order = user_settings.getOrder_by();
		
		if(setted_order.equals(getString(R.string.popularity_database_value))){
			findViewById(R.id.popularity_image).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.popularity_image).setVisibility(View.INVISIBLE);
		}
		
		if(setted_order.equals(getString(R.string.price_asc_database_value))){
			findViewById(R.id.ascendant_price_image).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ascendant_price_image).setVisibility(View.INVISIBLE);
		}
		
		if(setted_order.equals(getString(R.string.price_desc_database_value))){
			findViewById(R.id.descendant_price_image).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.descendant_price_image).setVisibility(View.INVISIBLE);
		}
		
		if(setted_order.equals(getString(R.string.expiry_database_value))){
			findViewById(R.id.expiry_date_image).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.expiry_date_image).setVisibility(View.INVISIBLE);
		}
		
		if(setted_order.equals(getString(R.string.insertion_database_value))){
			findViewById(R.id.insertion_date_image).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.insertion_date_image).setVisibility(View.INVISIBLE);
		}
		
		if(setted_order.equals(getString(R.string.discount_database_value))){
			findViewById(R.id.discount_image).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.discount_image).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Lets a view's click lead to the same exit as the back button.
	 */
	public void CallOnBackPressed(View view){
		onBackPressed();
	}
	 
	@Override
	public void onBackPressed() {
	   	
		// Back leaves without changing the stored order.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	  
}
