/*
 * Fetches the city and national minimum and maximum prices for the city given as the first
 * argument, stores them in MainActivity.user_settings, and sets the effective price range from
 * them. If no UUID is stored in preferences yet, it first registers the user with a random UUID,
 * saving it only when the reply's result is "ACK". Work runs in doInBackground. A result of 0
 * finishes the hosting Activity, while 1 or null shows a registration error dialog. The context
 * must be an Activity for both outcomes.
 */
package com.app.multideal_settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.app.multideal.Deal;
import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MainActivity;
import com.app.multideal.R;
import com.app.multideal.UserSettings;

import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class PriceRangeLimit extends AsyncTask<String, Deal, Integer> {
   
    private Context context;  
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    
    /**
     * Keys read from the price-range response, and below from the registration reply.
     */
    public final String MIN_PRICE = "min_price";
	public final String MAX_PRICE = "max_price";
	
	public final String MIN_PRICE_NATIONAL = "min_price_national";
	public final String MAX_PRICE_NATIONAL = "max_price_national";
	
	public final String REGISTRATION_RESULT = "registration_result";
	
	public final String POSITIVE_ACK = "ACK";
	
	private final int default_min_price = 0;
	private final int default_max_price = 10000;
	
	
    public PriceRangeLimit(Context context) {
		    	
		this.context = context;
		
		// The private preference file named by preferences_key also holds the registration UUID
		// checked by IsUserRegistered.
		preferences = context.getSharedPreferences(context.getString(R.string.preferences_key), Context.MODE_PRIVATE);
			
	}
    
	@Override
	protected Integer doInBackground(String... city) {
		
		// Only city[0] is used. A failed or malformed response makes the JSONObject constructor
		// throw, which the outer catch turns into a null result.
		String price_range_response = MaxMinPriceRequest(city[0]);
		JSONObject MinMaxJsonObject;
		Integer return_value;
		
		try {
			
			//Costruisco l'oggetto JSON 
			MinMaxJsonObject = new JSONObject(price_range_response);
			
			//Ora controllo il contenuto del JSON
   			String city_min_price_string = MinMaxJsonObject.getString(MIN_PRICE); 
   			String city_max_price_string = MinMaxJsonObject.getString(MAX_PRICE);
   			
   			String national_min_price_string = MinMaxJsonObject.getString(MIN_PRICE_NATIONAL); 
   			String national_max_price_string = MinMaxJsonObject.getString(MAX_PRICE_NATIONAL);
   		    			
			// These defaults are kept unless all four strings are non-null.
			int city_min_price = default_min_price, city_max_price = default_max_price,
					national_min_price = default_min_price, national_max_price = default_max_price;
			float city_min_price_float, city_max_price_float, national_min_price_float, national_max_price_float;
			
			if (city_min_price_string != null && city_max_price_string != null && national_min_price_string != null && national_max_price_string != null) {
				
				city_min_price_float = Float.valueOf(city_min_price_string);
				city_max_price_float = Float.valueOf(city_max_price_string);
				
				national_min_price_float = Float.valueOf(national_min_price_string);
				national_max_price_float = Float.valueOf(national_max_price_string);
								
				// The minimum is truncated and the maximum rounded up, so the integer range still
				// covers fractional prices. For example, "12.99" gives 12 and "249.10" gives 250.
				city_min_price = (int)city_min_price_float;
				city_max_price = (int)Math.ceil(city_max_price_float);
				
				national_min_price = (int)national_min_price_float;
				national_max_price = (int)Math.ceil(national_max_price_float);
				
			} 
			
			
			if (IsUserRegistered()) { //Se l'utente è registrato
			
				UserSettings user_settings = MainActivity.user_settings;
				
				user_settings.setCity(city[0]);
				
				user_settings.setCity_min_price(city_min_price);
				user_settings.setCity_max_price(city_max_price);
				
				user_settings.setNational_min_price(national_min_price);
				user_settings.setNational_max_price(national_max_price);
				
				// With national deals the range is widened to cover both, but the city minimum is
				// used only when it is above 0. For example, city 5..300 and national 10..250 give
				// 5..300, while city 0 and national 10 give a minimum of 10.
				if (user_settings.isInclude_national_deals()) {
					
					//Il minimo cittadino viene usato solo se inferiore al minimo nazionale e maggiore di 0
					if (city_min_price < national_min_price && city_min_price > 0) user_settings.setMin_price(city_min_price);
					else user_settings.setMin_price(national_min_price);
					
					if (city_max_price > national_max_price) user_settings.setMax_price(city_max_price);
					else user_settings.setMax_price(national_max_price);
					
				} else {
					
					// Without national deals only the city range applies.
					user_settings.setMin_price(city_min_price);
					user_settings.setMax_price(city_max_price);
								
				}
				
				return_value = 0;
				
			} else {  //Se l'utente non è registrato
				
				// A new UUID is made on each unregistered run and stored only after a positive
				// reply.
				String random_uuid = UUID.randomUUID().toString();
				
				JSONObject registration_ack;
				
							
				//Controllo che la richiesta si sia svolta con successo
				try {
					
					// A send or parse failure here returns 1, the registration error, whereas
					// failures outside this block return null.
					String returned_value = SendUserRegistrationRequest(random_uuid, city[0]);					
					
					//Ora controllo il contenuto del JSON
					registration_ack = new JSONObject(returned_value);
					
				} catch(Exception e) {
					
					return 1;
					
				}
					
				// getString throws when the key is absent, and the outer catch then returns null.
				if (registration_ack.getString(REGISTRATION_RESULT).equals(POSITIVE_ACK)) {
					
					// The UUID is saved first so that later runs take the registered branch.
					SaveRegistrationUuid(random_uuid);
					
					UserSettings user_settings = MainActivity.user_settings;
					user_settings.setCity(city[0]);
						
					user_settings.setCity_min_price(city_min_price);
					user_settings.setCity_max_price(city_max_price);
						
					user_settings.setNational_min_price(national_min_price);
					user_settings.setNational_max_price(national_max_price);
						
					if (user_settings.isInclude_national_deals()) {
							
						// This branch takes the plain smaller minimum with no check for 0. For
						// example, city 0 and national 10 give 0.
						if (national_min_price < city_min_price) user_settings.setMin_price(national_min_price);
						else user_settings.setMin_price(city_min_price);
							
						if (national_max_price > city_max_price) user_settings.setMax_price(national_max_price);
						else user_settings.setMax_price(city_max_price);
							
					} else {
							
						user_settings.setMin_price(city_min_price);
						user_settings.setMax_price(city_max_price);
							
					}			
												
					return_value = 0;
					
				} else return_value = 1;
					
				}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
			
		} 
		
		return return_value;
		
	}
	
	
    @Override
    protected void onPostExecute(Integer result) {
        
    	super.onPostExecute(result);

    	// Null and 1 lead to the same dialog, and only 0 closes the activity.
    	if (result == null || result != 0) {
    		
    	   AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
           
    	   dlgAlert.setTitle(context.getString(R.string.error_generic_title));
           dlgAlert.setMessage(context.getString(R.string.error_user_registration));
           dlgAlert.setNeutralButton(context.getString(R.string.ok_label), 
        		   new DialogInterface.OnClickListener() {
        	   
        	   		@Override
        	   		public void onClick(DialogInterface dialog, int id) {
        	   			// The OK button only dismisses the dialog, leaving the user on the current
        	   			// screen.
        	   			dialog.cancel();
        	   		}
        	   });
        	   
           dlgAlert.create().show();
    		
    	} else {
    		
    		((Activity)context).finish();
    	    ((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    		
    	}
    	
    		    	
    }
    

    /**
     * Sends the city, the country code and the encoded list of selected partners as query
     * parameters, built into a GET by GenericHttpRequest.
     */
    private String MaxMinPriceRequest(String selected_city) {

    	//Determinazione dell'url al quale si farà richiesta
    	String urlAddress = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_get_max_min_city_price);
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("city", selected_city);
		UserSettings singleton_user_settings = MainActivity.user_settings;
		params.put("country_code",singleton_user_settings.getCountry_code());

		//Codifica dei partner selezionati
		params.put("partners", singleton_user_settings.getPartners_code_list());
   	
		//Metodo statico di creazione della richiesta HttpGet
		HttpGet httpGet = GenericHttpRequest.CreateHttpGetRequest(urlAddress, params);

		// These are the same timeout values used by SendUserRegistrationRequest.
		int timeoutConnection = 10000;
	    int timeoutSocket = 12000;
	    	    
	    return GenericHttpRequest.sendHttpGetRequest(httpGet, timeoutConnection, timeoutSocket);
		
	}
	   
    
    private boolean IsUserRegistered() {
    	
		// Any stored string under the key counts as registered, and only a missing entry counts as
		// unregistered.
		String registered = preferences.getString(context.getString(R.string.uuid_key), null); 
				
		if (registered != null)
			return true;
			
		return false;
    }
 
    
    public String SendUserRegistrationRequest(String uuid, String city) {
    	
    	UserInformations ui = new UserInformations(context, uuid, city);
    	// UserInformations builds the registration GET for this UUID and city.
    	HttpGet httpGet = ui.getUserRegistrationHttpGetRequest();
    	
   	
		int timeoutConnection = 10000;
	    int timeoutSocket = 12000;
	    	    
	    return GenericHttpRequest.sendHttpGetRequest(httpGet, timeoutConnection, timeoutSocket);
    	    
    }
    
    
    public void SaveRegistrationUuid (String uuid) {
		
		editor = preferences.edit();
	
		editor.putString(context.getString(R.string.uuid_key), uuid);
		// commit writes synchronously, which happens on the task's background thread when called
		// from doInBackground.
		editor.commit();
		
		// The in-memory settings get the same UUID as the stored preference.
		MainActivity.user_settings.setUuid(uuid);
		
    }
    
}
