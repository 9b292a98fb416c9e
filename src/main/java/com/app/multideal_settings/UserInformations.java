/*
 * Gathers device, OS, app-version, telephony and location details once, in the constructor, into
 * string fields, then turns them into HTTP GET requests for the user-registration endpoint. Both
 * request builders read those fields through the getters into a parameter map and hand it, with a
 * URL made from two string resources, to GenericHttpRequest. The registration form sends all
 * thirteen values. The update form sends nine and leaves out operating system, device id, country
 * code and city. The constructor reads and may write the shared MainActivity.user_settings, so
 * that object must exist before an instance is created.
 */
package com.app.multideal_settings;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MainActivity;
import com.app.multideal.R;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

/**
 * Fields are package-private, so classes in this package can read them directly as well as through
 * the getters.
 */
public class UserInformations {
	
	// Informations 
	String 	uuid,
			device,			// BRAND - MODEL
			device_model,
			device_brand,
			device_id,
			operative_system, // string resource
			os_version,		// Build.VERSION.RELEASE
			sdk_version, 	// Build.VERSION.SDK_INT
			app_code,  		// version code (1, 2, 3..)
			sim_operator_name,
			country_code,
			city;
	boolean is_tablet;
	/**
	 * Kept after construction because every request builder reads its string resources through it.
	 */
	Context context;
	
	// constructor
	@SuppressWarnings("deprecation")
	public UserInformations(Context context,String uuid,String city){
		// Must be set before the device-id step, which reaches the content resolver through
		// getContext() rather than the parameter.
		this.context = context;
		this.uuid = uuid;
		//operative system
		operative_system = context.getString(R.string.operative_system);
		//device
		device = Build.BRAND + " - " + Build.MODEL;
		device_model = Build.MODEL;
		device_brand = Build.BRAND;
		// os_version
		os_version = android.os.Build.VERSION.RELEASE;
		//sdk version
		sdk_version = String.valueOf(android.os.Build.VERSION.SDK_INT);
		
		//city
		this.city = city;
		
		// app version code
		try {
			// Any failure looking up the package falls back to the version code "0" instead of
			// leaving the field null.
			app_code = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			app_code = "0";
		}
		
		// is tablet
		is_tablet = context.getResources().getBoolean(R.bool.isTablet);
		
		// sim operator name
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The network operator name reported by the telephony service is stored as-is.
		sim_operator_name = tm.getNetworkOperatorName();
		
		// devide id
		device_id = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID) + "_" + tm.getDeviceId();
		// String concatenation turns a null part into the text "null". If both ANDROID_ID and the
		// telephony device id are null, the result is "null_null" and is stored as null. If only
		// one is missing, the text is kept, for example "abc_null".
		if(device_id.equals("null_null"))
			device_id = null;
		
		// When no country code is stored yet, the default from resources is used and written back
		// into the shared settings, so later readers of user_settings see the same value.
		if(MainActivity.user_settings.getCountry_code() == null){
			country_code = context.getString(R.string.default_country_code);
			// set country code
			MainActivity.user_settings.setCountry_code(country_code);			
		}
		else{
			// An existing code in the settings wins over the resource default.
			country_code = MainActivity.user_settings.getCountry_code();
		}
		
	}
	
	/**
	 * Builds the full registration request with thirteen parameters, each taken from a getter at
	 * call time. A setter called after construction therefore changes what is sent.
	 */
	public HttpGet getUserRegistrationHttpGetRequest(){
		
		// init server url
		String server_url = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_user_registration);
		// request parameters
		HashMap<String, String> user_details = new HashMap<String, String>();
		// Add parameters
		user_details.put("uuid", getUuid());
		user_details.put("operative_system", getOperative_system());
		user_details.put("device",getDevice());
		user_details.put("os_version", getOs_version());
		user_details.put("sdk_version",getSdk_version());
		user_details.put("app_version",getApp_code());	
		user_details.put("device_id", getDevice_id());
		user_details.put("device_model", getDevice_model());
		user_details.put("device_brand",getDevice_brand());
		// The boolean is sent as "1" for a tablet and "0" otherwise.
		user_details.put("is_tablet",String.valueOf(isIs_tablet()?1:0));
		user_details.put("sim_operator", getSim_operator_name());
		user_details.put("country_code", getCountry_code());
		user_details.put("city", getCity());
		
		// init request
		return GenericHttpRequest.CreateHttpGetRequest(server_url, user_details);
	}
	/**
	 * Builds the same URL and the same thirteen parameters as the overload without arguments.
	 */
	public HttpGet getUserRegistrationHttpGetRequest(boolean print_request){
		
		// init server url
		String server_url = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_user_registration);
		// request parameters
		HashMap<String, String> user_details = new HashMap<String, String>();
		// Add parameters
		user_details.put("uuid", getUuid());
		user_details.put("operative_system", getOperative_system());
		user_details.put("device",getDevice());
		user_details.put("os_version", getOs_version());
		user_details.put("sdk_version",getSdk_version());
		user_details.put("app_version",getApp_code());	
		user_details.put("device_id", getDevice_id());
		user_details.put("device_model", getDevice_model());
		user_details.put("device_brand",getDevice_brand());
		user_details.put("is_tablet",String.valueOf(isIs_tablet()?1:0));
		user_details.put("sim_operator", getSim_operator_name());
		user_details.put("country_code", getCountry_code());
		user_details.put("city", getCity());
		
		// init request
		return GenericHttpRequest.CreateHttpGetRequest(server_url, user_details);
	}
	
	/**
	 * Uses the same endpoint as registration but sends only nine parameters. Operating system,
	 * device id, country code and city are not included.
	 */
	public HttpGet getUserUpdateHttpGetRequest(){
		
		// init server url
		String server_url = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_user_registration);
		// request parameters
		HashMap<String, String> user_details = new HashMap<String, String>();
		// Add parameters
		user_details.put("uuid", getUuid());
		user_details.put("device",getDevice());
		user_details.put("os_version", getOs_version());
		user_details.put("sdk_version",getSdk_version());
		user_details.put("app_version",getApp_code());	
		user_details.put("device_model", getDevice_model());
		user_details.put("device_brand",getDevice_brand());
		user_details.put("is_tablet",String.valueOf(isIs_tablet()?1:0));
		user_details.put("sim_operator", getSim_operator_name());
		
		// init request
		return GenericHttpRequest.CreateHttpGetRequest(server_url, user_details);
	}
	/**
	 * Produces the same URL and parameter set as the overload without arguments.
	 */
	public HttpGet getUserUpdateHttpGetRequest(boolean print_request){
		
		// init server url
		String server_url = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_user_registration);
		// request parameters
		HashMap<String, String> user_details = new HashMap<String, String>();
		// Add parameters
		user_details.put("uuid", getUuid());
		user_details.put("device",getDevice());
		user_details.put("os_version", getOs_version());
		user_details.put("sdk_version",getSdk_version());
		user_details.put("app_version",getApp_code());	
		user_details.put("device_model", getDevice_model());
		user_details.put("device_brand",getDevice_brand());
		user_details.put("is_tablet",String.valueOf(isIs_tablet()?1:0));
		user_details.put("sim_operator", getSim_operator_name());
		
		// init request
		return GenericHttpRequest.CreateHttpGetRequest(server_url, user_details);
	}

	// getters and setters
	public String getOperative_system() {
		return operative_system;
	}


	public void setOperative_system(String operative_system) {
		this.operative_system = operative_system;
	}


	public String getDevice() {
		return device;
	}


	public void setDevice(String device) {
		this.device = device;
	}


	public String getDevice_model() {
		return device_model;
	}


	public void setDevice_model(String device_model) {
		this.device_model = device_model;
	}


	public String getDevice_brand() {
		return device_brand;
	}


	public void setDevice_brand(String device_brand) {
		this.device_brand = device_brand;
	}


	public String getOs_version() {
		return os_version;
	}


	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}


	public String getSdk_version() {
		return sdk_version;
	}


	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}


	public String getApp_code() {
		return app_code;
	}


	public void setApp_code(String app_code) {
		this.app_code = app_code;
	}


	public boolean isIs_tablet() {
		return is_tablet;
	}


	public void setIs_tablet(boolean is_tablet) {
		this.is_tablet = is_tablet;
	}


	public String getSim_operator_name() {
		return sim_operator_name;
	}
	
	public void setSim_operator_name(String sim_operator_name) {
		this.sim_operator_name = sim_operator_name;
	}

	public String getCountry_code() {
		return country_code;
	}

	/**
	 * Changes only this object's copy. The value the constructor wrote into
	 * MainActivity.user_settings is not touched.
	 */
	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Replacing the context changes where later request builders load their URL strings from.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCity() {
		return city;
	}

	/**
	 * City is sent only by the registration builders, never by the update ones.
	 */
	public void setCity(String city) {
		this.city = city;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	
}
