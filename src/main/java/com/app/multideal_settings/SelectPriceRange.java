package com.app.multideal_settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.MainActivity;
import com.app.multideal.R;
import com.app.multideal.UserSettings;

import java.util.Currency;
import java.util.Locale;

/**
 * Screen for picking a min and max price. Picks are held in custom_min_price and custom_max_price
 * and reach the shared MainActivity.user_settings only when the confirm button is pressed.
 */
public class SelectPriceRange extends MDSherlockActivity {

	// create a seekbar
	RangeSeekBar<Integer> seekBar;
	// user settings grabbed from main activity
	UserSettings user_settings;
	// custom max and min prices
	private int custom_max_price;
	private int custom_min_price;
	
	// Action Bar
	private ActionBar action_bar;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_price_range);
		
		// grab user settings 
		user_settings = MainActivity.user_settings;
			
		// something went wrong
		if(user_settings == null){
			// Without settings there is no range to show. The return stops the rest of the setup,
			// which reads user_settings on every step.
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return;
		}
		
		// initialize action bar
		action_bar = getSupportActionBar();
		
		// Same object as user_settings, which the check above has already found non-null.
		String city_reminder = getString(R.string.city_setting_title) + ": " + MainActivity.user_settings.getCity();
		TextView city_reminder_text_view = (TextView)findViewById(R.id.city_reminder_label);
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "roboto_bold_italic.ttf");
		city_reminder_text_view.setTypeface(myTypeface);
		city_reminder_text_view.setText(city_reminder);
			
		// Set max and min values edit text
		((EditText)findViewById(R.id.min_price_edit_text)).setText(String.valueOf(user_settings.getMin_price()));
		((EditText)findViewById(R.id.max_price_edit_text)).setText(String.valueOf(user_settings.getMax_price()));
		
		
		// start from the current user prices
		custom_min_price = user_settings.getMin_price();
		// Pending prices start from the stored ones, so confirming with no changes keeps the
		// settings as they were.
		custom_max_price = user_settings.getMax_price();
		// set currency symbols
		((TextView)findViewById(R.id.min_currency_symbol)).setText(Currency.getInstance(Locale.getDefault()).getSymbol());
		((TextView)findViewById(R.id.max_currency_symbol)).setText(Currency.getInstance(Locale.getDefault()).getSymbol());
		

		// Set EditTexts on change listeners to change the range seek bar
		SetPriceEditListener();
		// Set price SeekBar
		SetPriceRangeSeekBar();
		// Set reset button
		setResetPriceButton();
		// Set confirm price range listener
		setConfirmPriceRangeListener();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MD actionBar
		action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The title view is looked up only after the custom action bar layout is set, because it
		// comes from that layout.
		action_bar.setCustomView(R.layout.act_bar_text);
		((TextView)findViewById(R.id.text_actionbar_title)).setText(R.string.price_range_action_bar_title);
		return true;
		
	}
	
	/**
	 * The unchecked warning comes from the generic RangeSeekBar listener.
	 */
	@SuppressWarnings("unchecked")
	private void SetPriceRangeSeekBar() {

		// Create a new Range SeekBar
		if(user_settings.isInclude_national_deals()){
			// With national deals the bar spans both ranges: lowest min to highest max. For
			// example, city 10–200 and national 5–150 give a bar from 5 to 200.
			int min_city_and_national;
			int max_city_and_national;
			if(user_settings.getNational_min_price() < user_settings.getCity_min_price())
				min_city_and_national = user_settings.getNational_min_price();
			else
				min_city_and_national = user_settings.getCity_min_price();
			
			if(user_settings.getNational_max_price() > user_settings.getCity_max_price())
				max_city_and_national = user_settings.getNational_max_price();
			else
				max_city_and_national = user_settings.getCity_max_price();

			seekBar = new RangeSeekBar<Integer>(min_city_and_national,max_city_and_national, this);
		}
		else
			seekBar = new RangeSeekBar<Integer>(user_settings.getCity_min_price(), user_settings.getCity_max_price(), this);
		// Mantain in the limits of user's settings
		seekBar.setSelectedMinValue(user_settings.getMin_price());
		seekBar.setSelectedMaxValue(user_settings.getMax_price());

		
		// Add seekBar change listener
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			
			// Each setText below runs the matching text watcher. The watchers check against
			// custom_min_price and custom_max_price before the two assignments below update them.
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,Integer minValue, Integer maxValue) {
				
				((EditText)findViewById(R.id.min_price_edit_text)).setText(String.valueOf(minValue));
				((EditText)findViewById(R.id.max_price_edit_text)).setText(String.valueOf(maxValue));
				
				// update custom max and min prices
				custom_min_price = minValue;
				custom_max_price = maxValue;
				
			}


		});
		// add RangeSeekBar to layout
		LinearLayout layout = (LinearLayout)findViewById(R.id.price_range_slider_layout);
		layout.addView(seekBar);
	}
	
	private void SetPriceEditListener() {
		// Set price range on text change listener
		((EditText)findViewById(R.id.min_price_edit_text)).addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				  int input_price;
				  // get input text
				try{
					 // Empty text, non-digits or a number too large for int all become 0.
					 input_price = Integer.parseInt(s.toString());
				}
				catch(Exception e){
					e.printStackTrace();
					input_price = 0;
				}
				// Set seekbar if value is in the range max_price min_price
				int min_price;
				// The lower limit for typed input is the bar's: the lower of the national and city
				// mins when national deals are on, otherwise the city min.
				if(user_settings.isInclude_national_deals())
					min_price = Math.min(user_settings.getNational_min_price(), user_settings.getCity_min_price());
				else
					min_price = user_settings.getCity_min_price();
				
				// A typed min is accepted only between the lower limit and the current pending
				// max. Only then do the thumb and pending min move.
				if(input_price >= min_price && input_price <= custom_max_price ){
					seekBar.setSelectedMinValue(input_price);
					custom_min_price = input_price;
				}
				// notify user of wrong input data
				else{
					// 0, including unparsable text, never shows the toast, so clearing the field
					// is silent.
					if(input_price != 0)
						Toast.makeText(SelectPriceRange.this, getString(R.string.error_price_not_valid), Toast.LENGTH_SHORT).show();
				}
				  
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
		
		
		// Set price range on text change listener
		((EditText)findViewById(R.id.max_price_edit_text)).addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				  int input_price;
				  // get input text
				try{
					 // Same parsing rule as the min field: anything unparsable becomes 0.
					 input_price = Integer.parseInt(s.toString());
				}
				catch(Exception e){
					e.printStackTrace();
					input_price = 0;
				}
				// Set seekbar
				int max_price;
				if(user_settings.isInclude_national_deals())
					max_price = Math.max(user_settings.getNational_max_price(), user_settings.getCity_max_price());
				else
					max_price = user_settings.getCity_max_price();
				// A typed max is accepted only between the current pending min and the upper
				// limit.
				if(input_price <= max_price && input_price >= custom_min_price){
					seekBar.setSelectedMaxValue(input_price);
					custom_max_price = input_price;
				}
				else{
					if(input_price != 0)
						Toast.makeText(SelectPriceRange.this, getString(R.string.error_price_not_valid), Toast.LENGTH_SHORT).show();
				}
				  
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * Only this button writes prices into the shared settings. Back or any other exit leaves them
	 * unchanged.
	 */
	private void setConfirmPriceRangeListener(){
		// confirm price range listener button
		Button confirm_price_range_button = (Button)findViewById(R.id.confirm_price_range_button);
		confirm_price_range_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// update user settings MAX and MIN PRICE
				user_settings.setMin_price(custom_min_price);
				user_settings.setMax_price(custom_max_price);
				
				// exit setting activity
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});
	}
	
	/**
	 * Reset sets the full national or city range, chosen by the national deals flag, not the
	 * prices stored before this screen. The setText calls also run the text watchers.
	 */
	private void setResetPriceButton() {
		// Reset price range
		Button reset_price_range_button = (Button)findViewById(R.id.reset_range_button);
		reset_price_range_button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// set max and min values before user changes
				int min_price;
				int max_price;
				if(user_settings.isInclude_national_deals()){
					min_price = user_settings.getNational_min_price();
					max_price = user_settings.getNational_max_price();
				}
				else{
					min_price = user_settings.getCity_min_price();
					max_price = user_settings.getCity_max_price();
				}
				seekBar.setSelectedMinValue(min_price);
				seekBar.setSelectedMaxValue(max_price);
				((EditText)findViewById(R.id.min_price_edit_text)).setText(String.valueOf(min_price));
				((EditText)findViewById(R.id.max_price_edit_text)).setText(String.valueOf(max_price));
				custom_min_price = min_price;
				custom_max_price = max_price;
				
			}
		});		
	}
	
	public void CallOnBackPressed(View v){
		onBackPressed();
	}
	
	/**
	 * Back closes the screen with the same slide animation as confirm, but drops the pending
	 * prices.
	 */
	@Override
	public void onBackPressed(){
		// close this screen
    	finish();
    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
	}
}
