package com.app.multideal_informations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MainActivity;
import com.app.multideal.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Obtains a GCM registration id and reports it to the server with the user's uuid. The id is
 * stored locally only when the server answers ACK.
 */
public class NotificationRegistration extends AsyncTask<Void, Void, Void> {

	private Context context;
	
	//GCM parameters
	private final String SENDER_ID = "YOUR_GCM_SENDER_ID"; //project number of own project on Google Developers Console
	
	//Json object fields for response to register notification
	private final String REGISTRATION_RESULT = "registration_result";
	private static final String POSITIVE_ACK ="ACK";
	
	private JSONObject json_reg_response;
	
	String reg_id;
	
	String registration_notification_url;
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	public NotificationRegistration(Context context){
		super();
		
		this.context = context;
		
		this.registration_notification_url = context.getString(R.string.server_link_prefix_json) 
						+ context.getString(R.string.json_link_registration_notification);
		
	}
	
	/**
	 * Async task body
	 */
	@Override
	protected Void doInBackground(Void... params) {
		
		//first of all get registration code from google play services
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		
		try {
			// register blocks the worker thread. On IOException nothing is sent or stored.
			reg_id = gcm.register(SENDER_ID);
			
			String reg_result = sendRegistrationIdToBackend(reg_id);
			
			try {
				// If the response is missing or does not parse, json_reg_response stays null.
				// parseRegNotificationResult then catches the resulting exception and returns
				// false, so nothing is stored.
				json_reg_response = new JSONObject(reg_result);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//store the notification id into shared prefs
			if( parseRegNotificationResult(json_reg_response))//save notification id into shared preferences
				storeRegistrationId(reg_id);
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		
		
		return null;
	}
	
	//send registration to back-end
	private String sendRegistrationIdToBackend(String notification_registration_code) {
		
		//create http get request
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uuid", MainActivity.user_settings.getUuid());
		// The GCM id travels under the same ns_id key that the settings update later sends from
		// shared preferences.
		params.put("ns_id", notification_registration_code);
		HttpGet http_get_request = GenericHttpRequest.CreateHttpGetRequest(registration_notification_url,params);

		// ***************************SETTING TIMEOUT*****************************/
		int timeoutConnection = 0;
		int timeoutSocket = 0;
		// **********************************************************************/

		return GenericHttpRequest
				.sendHttpGetRequest(http_get_request,timeoutConnection, timeoutSocket);
		
	}
	
	private boolean parseRegNotificationResult(JSONObject json_reg_response) {
		
		try {
			String registration_result = json_reg_response
					.getString(REGISTRATION_RESULT);
			
			if(registration_result.equals(POSITIVE_ACK))
				return true;	

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
		
	private void storeRegistrationId(String registration_code){
		
		//Save into shared preferences of course
		preferences = context.getSharedPreferences(context.getString(R.string.preferences_key), Context.MODE_PRIVATE);	
		editor = preferences.edit();

		//save notification id
		editor.putString(context.getString(R.string.notification_id_key), registration_code);
		// commit writes synchronously, which is acceptable here because this runs on the task's
		// worker thread.
		editor.commit();
	}

}
