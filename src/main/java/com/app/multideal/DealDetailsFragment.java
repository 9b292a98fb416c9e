/*
 * Shows the full details of one deal. Once the host activity exists, it works out which product to
 * show, wires the share, favourite, view-deal and reload controls, then loads the deal from the
 * local favourites table or from the server. The inner RemoteDealDetails task does the loading: it
 * fetches and parses JSON into the shared selected_deal off the UI thread, fills the views on the
 * UI thread, then shows the reload panel on failure or wires the map link on success. When
 * offline, the load is only flagged on the connection controller.
 */
package com.app.multideal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.multideal_sqlite.SqliteManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Holds the product id and name and the Deal being shown as instance state; the inner task and
 * every click listener read or replace that same selected_deal.
 */
public class DealDetailsFragment extends Fragment {
	/**
	 * Sent to the server as the id parameter, looked up in the favourites table, and appended to
	 * the share and redirect links.
	 */
	private String product_id;
	/**
	 * Written to the saved state but changed only through setDeal_index; getShownIndex reads the
	 * newInstance position from the arguments instead.
	 */
	private int deal_index;
	private String product_name;
	/**
	 * Built fresh in onActivityCreated, then filled by parseJson or replaced whole by the stored
	 * favourite; listeners read it through getSelected_deal at click time, so they see whichever
	 * object is current.
	 */
	private Deal selected_deal; 
	SqliteManager sqlite_manager;
	/**
	 * Taken from the host activity or from MainActivity's static field; it decides online versus
	 * offline and records a pending launch when offline.
	 */
	ConnectionController connection_controller;
	OnFragmentAttachedListener fragment_attached_listener;
	
	/**
	 * Key names in the server's JSON reply, read by parseJson; they are instance fields, so they
	 * are only reachable through a fragment object.
	 */
	public final String PRODUCT_ID = "product_id";
	public final String PRODUCT_IMAGE_URL = "product_image_url";
	public final String PROGRAM_IMAGE_URL = "program_image_url";
	public final String PRICE_DISCOUNT = "price_discount"; 
	public final String PRODUCT_PRICE = "product_price";
	public final String PRODUCT_PRICE_OLD = "product_price_old";
	public final String PRODUCT_SHORT_DESCRIPTION = "product_short_description";
	public final String PRODUCT_NAME = "product_name";
	public final String VALID_TO_DATE = "valid_to_date";
	public final String EXPIRY_COUNTDOWN = "expiry_countdown";
	public final String CURRENCY = "price_currency";
	
	
	/**
	 * Registers the fragment with its host on every attach; because of the cast, any host activity
	 * must implement OnFragmentAttachedListener, or attaching throws ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fragment_attached_listener = (OnFragmentAttachedListener) activity;
		fragment_attached_listener.SaveAttachedFragment(this);
	}
	

	// Create a new instance with the given arguments.
	public static DealDetailsFragment newInstance(int position, String product_id, String product_name) {
		// The three values go into the arguments bundle under literal keys, and onActivityCreated
		// reads them back by the same literals; arguments survive the fragment being re-created by
		// the system.
		DealDetailsFragment ddf = new DealDetailsFragment();
		Bundle args = new Bundle();
		args.putInt("deal_index_key", position);
		args.putString("product_id_key", product_id);
		args.putString("deal_name_key", product_name);
		ddf.setArguments(args);
		return ddf;
	}
	
	/**
	 * Returns the position given to newInstance, or 0 when the key is absent; getArguments must be
	 * non-null, so this only suits instances made through newInstance.
	 */
	public int getShownIndex() {
		return getArguments().getInt("deal_index_key", 0);
	}

	

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching to the container, since the fragment framework adds the view
		// itself; views are looked up later, in onActivityCreated, once getView is non-null.
		View rootView = inflater.inflate(R.layout.deal_details_fragment, container, false);
		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		
		// Stops if the fragment is no longer added, because every later step needs the activity
		// and the inflated view.
		if (!isAdded()) {
			return;	
		}
		// A new manager per creation, used for the favourite check here, the lookup in the task
		// and the toggle in the favourite listener.
		sqlite_manager = new SqliteManager(getActivity());
		
		// Holds only id, name and favourite flag until the task fills it or replaces it.
		selected_deal = new Deal();
		
	
		// Retrieve product_id and product_name from the activity intent, the saved state or the fragment arguments.
		if (savedInstanceState == null && this.getArguments() == null) {
			// With no saved state and no arguments, the fragment was placed by the host without
			// newInstance, so the values come from the activity intent's extras under
			// resource-defined keys.
			product_id = getActivity().getIntent().getExtras().getString(getString(R.string.product_id_key));
			product_name = getActivity().getIntent().getExtras().getString(getString(R.string.deal_name_key));
		} else if (this.getArguments() == null) {
			// Reached only when there are no arguments but there is saved state; it reads the
			// literal keys product_id_key and deal_name_key.
			product_id = savedInstanceState.getString("product_id_key");
			product_name = savedInstanceState.getString("deal_name_key");
		} else {
			product_id = this.getArguments().getString("product_id_key");
			product_name = this.getArguments().getString("deal_name_key");
		}
		
            
		// Id and name are set before the load so that share, favourite and view-deal clicks
		// already work while the deal is still loading.
		selected_deal.setProduct_id(product_id);
		selected_deal.setProduct_name(product_name);
		// The favourite flag is read from the database on each creation, so the favourite button's
		// icon matches the stored table.
		selected_deal.setFavorite(sqlite_manager.CheckFavorite(getProduct_id()));
		
		if (getSelected_deal().isFavorite()) {
			((ImageButton) getView().findViewById(R.id.is_favourite)).setImageResource(R.drawable.favorites_on);
		}
		
		
		// If setting the title or any listener throws, the method returns here, so no load is
		// started and the reload listener is never set.
		try {
		
			// Change the action bar title of the activity.
			((AutoResizeTextView) getActivity().findViewById(R.id.text_actionbar_title)).setText(Html.fromHtml(product_name));
			
			// Set via share options. 
			setShareMode();
			
			// Set Favorite Listener.
			setFavoriteListener();
			
			// Set View Deal button.
			setViewDealButton();
			
			
		} catch (Exception e) {
			e.printStackTrace();	
			return;
		}
		
		
		// The controller comes from a DealDetailsActivity host when there is one, otherwise from
		// MainActivity's static field, which must already be set.
		if (getActivity() instanceof DealDetailsActivity) {
			connection_controller = ((DealDetailsActivity) getActivity()).getConnection_controller();
		} else {
			connection_controller = MainActivity.connection_controller;
		}
		
		// Check if an internet connection is available, if so, send the request to the server, otherwise flag the launch as requested.
		if(connection_controller.isOnline(getActivity())) {
			LaunchRemoteDealsDetails();
		} else {
			
			// When offline, the load is only flagged. The calling index is DEAL_DETAILS_ACTIVITY
			// for DealDetailsActivity and MAIN_ACTIVITY for any other host; the reload listener
			// applies the same rule.
			connection_controller.setLaunch_requested(true);
			if (getActivity() instanceof DealDetailsActivity) {
				connection_controller.setCalling_activity_index(connection_controller.DEAL_DETAILS_ACTIVITY);
			} else {
				connection_controller.setCalling_activity_index(connection_controller.MAIN_ACTIVITY);
			}
		}
		
			
		// Set the reload deals listener.
		setReloadDealDetailsListener();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		// The restore branch in onActivityCreated reads literal key texts, so these saved values
		// are found there only if the resource keys hold those same texts.
		outState.putInt(getString(R.string.deal_index_key), getDeal_index());
		outState.putString(getString(R.string.product_id_key), getProduct_id());
		outState.putString(getString(R.string.deal_name_key), getProduct_name());	
		
	}
	
	
	
	
	/**
	 * Entry point for loading, also called from the reload panel: it does nothing once detached,
	 * otherwise shows the loading panel, hides the reload panel and starts a new RemoteDealDetails
	 * task on each call.
	 */
	public void LaunchRemoteDealsDetails() {	
		
		
		// Check if the fragment is added.
		if (isAdded() == false) {
			return;
		}
		
		// Show loading layout and hide reload layout if available;
		if (getView() !=null) {
			// Both panels are toggled only when the loading layout exists in the inflated view.
			if(getView().findViewById(R.id.loading_deal_details_layout) != null) {
				getView().findViewById(R.id.loading_deal_details_layout).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.reload_deal_details_layout).setVisibility(View.GONE);
			}
		}
		
		//  Send deal request to the server and execute the result.
		new RemoteDealDetails().execute();
	
	}
	

	
	/**
	 * Void params, Deal progress values and a Boolean result: doInBackground works off the UI
	 * thread and hands the filled Deal to onProgressUpdate through publishProgress, so view
	 * changes happen on the UI thread; the Boolean picks the panel shown by onPostExecute.
	 */
	public class RemoteDealDetails extends AsyncTask <Void, Deal, Boolean> {
		
		/**
		 * Parsed server reply, set in doInBackground and read directly by parseJson; it stays null
		 * on the favourite path.
		 */
		private JSONObject JsonDealDetails;

	
		@Override
		protected Boolean doInBackground(Void... unused) {

			String response;
			
			// A stored favourite wins over the network: when found, it replaces selected_deal and
			// is published without any request, and the task reports success.
			Deal favourite_temp = sqlite_manager.getFavourite(getProduct_id());
		
			// If the current deal is a favourite, fetch it from the sqlite db instead from the server. 
			if (favourite_temp != null) {
				setSelected_deal(favourite_temp);
				publishProgress(getSelected_deal());
			} else {
				// Send deals details request to server
				response = sendDealDetailsRequest();						
				
				// Parse the response into a JSONObject.
				try {
					// A null reply from sendDealDetailsRequest and the literal text null both
					// count as failure; anything else must parse as a JSON object, or the
					// JSONException is caught below and false is returned.
					if (response != null && (!response.equals("null"))) {	
					    setJsonDealDetails(new JSONObject(response));
					} else {
						// Builds and shows an error dialog from within this background method,
						// then returns false so onPostExecute shows the reload panel.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    	builder.setMessage(getString(R.string.error_deal_details))
				           .setCancelable(false)
				           .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {		
				               public void onClick(DialogInterface dialog, int id) {
				                    dialog.cancel();
				               }
				           });
				    	AlertDialog alert = builder.create();
				    	alert.show();	
				    	return false;		
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				// parseJson catches its own exceptions. A bad field publishes no deal and returns
				// false, so the reload panel is shown.
				if (!parseJson())
					return false;
			}
			
			return true;
		}
		
		
		/**
		 * Contact the server providing the unique id of the deal and fetch the information of the clicked deal.
		 */
		public String sendDealDetailsRequest() {
			// Stays null when building or sending the request throws, because the catch below
			// swallows the exception; doInBackground treats null as failure.
			String server_response = null;
			
			try {
				 
				// Prepare the features to transmit to the server.
				String link = getString(R.string.server_link_prefix_json) + getString(R.string.json_link_get_deal_details);
				// The product id is the only query parameter, sent as id.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", getProduct_id());
		    	HttpGet req = GenericHttpRequest.CreateHttpGetRequest(link, params);
		    	// Passed to GenericHttpRequest as the connection timeout and the socket timeout,
		    	// in that order.
		    	int connection_timeout = 10000;
		    	int socket_timeout = 15000;
		    	server_response = GenericHttpRequest.sendHttpGetRequest(req, connection_timeout, socket_timeout);
		    	
			 } catch (Exception e) {
		     }
			
			return server_response;
			
		}
		
		
		/**
		 * Fill the selected deal with the data of the JSON object.
		 */
		public boolean parseJson() {
		
			// Reads fields in order and stops at the first failure: an absent required key makes
			// getString throw, and a non-numeric price or coordinate makes parseDouble throw. The
			// catch then returns false before publishProgress, so a partly filled deal is never
			// displayed.
			try {Context context = getActivity();
			
					
		   			// Both image URLs are required keys with no fallback.
		   			selected_deal.setProduct_image_url(JsonDealDetails.getString(PRODUCT_IMAGE_URL).toString());
		   			
		   			selected_deal.setProgram_image_url(JsonDealDetails.getString(PROGRAM_IMAGE_URL).toString());
		    	   	
		   			
		    	   	// Take only two decimals for price indication.
		   			String given_deal_price = JsonDealDetails.getString(PRODUCT_PRICE).toString();
		   			// Formatting uses the device locale, so the decimal separator may be a comma
		   			// or a dot, which is why both separators are handled below. Example: 19.5
		   			// becomes 19.50 or 19,50, and 20 becomes 20.00 or 20,00.
		   			String deal_price = String.format(Locale.getDefault(), "%.2f",  Double.parseDouble(given_deal_price));
		   			
		   			
		    	    // Drop a trailing ",00" or ".00" (e.g. 20,00 or 20.00 becomes 20).
		   			if (deal_price.contains(",")) {
		    	    		// A separator left as the last character gets a zero appended;
		    	    		// otherwise every ,00 is removed, so 20,00 becomes 20 while 19,50
		    	    		// stays as it is.
		    	    		if (deal_price.substring((deal_price.lastIndexOf(","))).length() == 1) {
		    	    			deal_price += ("0");
		    	    		} else {
		    	    			deal_price = deal_price.replace(",00", "");
		    	    		}
		    	    } else if (deal_price.contains(".")) {
		    	    		if (deal_price.substring((deal_price.lastIndexOf("."))).length() == 1) {
		    	    			deal_price += ("0");
		    	    		} else {
		    	    			deal_price = deal_price.replace(".00", "");
		    	    		}
		    	    }
		   			
		    	    
		    	    
		   			selected_deal.setProduct_price(deal_price);
		   	  	  
		   			// An old price counts as present only when the key is non-null and not the
		   			// text 0; only then are a struck-out old price and a discount displayed.
		   			if (!JsonDealDetails.isNull(PRODUCT_PRICE_OLD) && !JsonDealDetails.getString(PRODUCT_PRICE_OLD).toString().equals("0")) {
				   		// Stored raw first, then overwritten below by the formatted value.
				   		selected_deal.setProduct_price_old(JsonDealDetails.getString(PRODUCT_PRICE_OLD).toString());
				   		
				   		// Take only two decimals for old_price indication.
				   		String given_deal_price_old = JsonDealDetails.getString(PRODUCT_PRICE_OLD).toString();
				   		String deal_price_old = String.format(Locale.getDefault(), "%.2f",  Double.parseDouble(given_deal_price_old));
				   		
				   		
				   		// Drop a trailing ",00" or ".00" (e.g. 20,00 or 20.00 becomes 20).
				   		if (deal_price_old.contains(",")) {
			    	    		if (deal_price_old.substring((deal_price_old.lastIndexOf(","))).length() == 1) {
			    	    			deal_price_old += ("0");
			    	    		} else {
			    	    			deal_price_old = deal_price_old.replace(",00", "");
			    	    		}
			    	    } else if (deal_price_old.contains(".")) {
			    	    		if (deal_price_old.substring((deal_price_old.lastIndexOf("."))).length() == 1) {
			    	    			deal_price_old += ("0");
			    	    		} else {
			    	    			deal_price_old = deal_price_old.replace(".00", "");
			    	    		}
			    	    }
				   		
				   		
				   		selected_deal.setProduct_price_old(deal_price_old);
				   		
				   		// The discount key is required in this branch; a value of 25 is stored as
				   		// -25%.
				   		selected_deal.setPrice_discount("-"+JsonDealDetails.getString(PRICE_DISCOUNT).toString()+"%");
		   			} else {
		   				// The not-available text serves as a marker: onProgressUpdate compares the
		   				// old price against it to choose the no-old-price layout.
		   				selected_deal.setProduct_price_old(context.getString(R.string.deal_field_not_available));
		   				selected_deal.setPrice_discount(context.getString(R.string.deal_field_not_available));
		   			}
			   				
			   		if (!JsonDealDetails.isNull(PRODUCT_SHORT_DESCRIPTION)) {
				   		selected_deal.setProduct_short_description(JsonDealDetails.getString(PRODUCT_SHORT_DESCRIPTION).toString());
		   			} else {
		   				selected_deal.setProduct_short_description(context.getString(R.string.deal_field_not_available));
		   			}
		   			
		   			// The all-zero timestamp is treated like a missing end date.
		   			if (!JsonDealDetails.isNull(VALID_TO_DATE) && !JsonDealDetails.getString(VALID_TO_DATE).toString().equals("0000-00-00 00:00:00")) {
		   				selected_deal.setValid_to_date(JsonDealDetails.getString(VALID_TO_DATE).toString());
		   		
		   				// Date format given in the resources.
		   				String date_format = context.getString(R.string.date_format);
		   				// Create simple date format. 
		   				SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.ENGLISH);
		   				
		   				Date expiry_time = null;
		   				try {
		   					expiry_time = sdf.parse(selected_deal.getValid_to_date());
		   				} catch (ParseException e) {
		   					e.printStackTrace();
		   				}
		   				
		   				// Get current time. 
		   				Calendar cal = Calendar.getInstance();
		   				long current_time = cal.getTimeInMillis();
		   				
		   				// Get the difference between the expiry time and current time of the device
		   				long time_difference = (expiry_time == null) ? 0 : expiry_time.getTime() - current_time; 
		   				
		   				// An end date in another format has no countdown, like a missing one.
		   				if (expiry_time == null) {
		   					selected_deal.setExpiry_countdown(context.getString(R.string.deal_field_not_available));
		   				} else if (time_difference < 0) {
		   					// If the deal is expired. 
		   					// onProgressUpdate compares the countdown to this same label to style
		   					// the expired state.
		   					selected_deal.setExpiry_countdown(context.getString(R.string.expired_label));
		   				} else {
		   					 // compute in minutes
		   					long time = time_difference / 1000 / 60;
		   					
		   					long minutes = time % 60;
		   					time /= 60;
		   			        long hours = time % 24;       
		   			        time /= 24;
		   			        long days = time;
		   			        
		   			        String time_difference_string = days + context.getString(R.string.days_left) + " "+ hours + context.getString(R.string.hours_left) + " "+ minutes + context.getString(R.string.minutes_left);
		   					selected_deal.setExpiry_countdown(time_difference_string);
		   				}
		   			} else {
		   				selected_deal.setValid_to_date(context.getString(R.string.deal_field_not_available));
		   				selected_deal.setExpiry_countdown(context.getString(R.string.deal_field_not_available));
		   			}
		   			
		   			// The currency symbol comes from the device locale, not from the server, and
		   			// is stored with a leading space so it can be appended directly to a price.
		   			selected_deal.setPrice_currency(" "+ Currency.getInstance(Locale.getDefault()).getSymbol());
		   			
		   			// An empty or null long description becomes the long not-available text, which
		   			// onProgressUpdate uses to fall back to the short description.
		   			if (!JsonDealDetails.isNull("product_long_description") && !JsonDealDetails.getString("product_long_description").equals("")) {
		   				selected_deal.setProduct_long_description(JsonDealDetails.getString("product_long_description").toString());
		   			} else {
		   				selected_deal.setProduct_long_description(getString(R.string.deal_field_not_available_long));
		   			}
		   			
		   			// This field and the later ones read without an isNull check are required; a
		   			// missing one fails the whole parse.
		   			selected_deal.setValid_from_date(JsonDealDetails.getString("valid_from_date").toString());
		   			
		   			// Null, empty or 0 coordinates are stored as null, which makes
		   			// setGoToMapListener hide the map arrow.
		   			if (JsonDealDetails.isNull("latitude") || JsonDealDetails.getString("latitude").equals("") || JsonDealDetails.getString("latitude").equals("0")) {
		   				selected_deal.setLatitude(null);
		   			} else {
		   				selected_deal.setLatitude(Double.parseDouble(JsonDealDetails.getString("latitude").toString()));
		   			}
		   			
		   			if (JsonDealDetails.isNull("longitude") || JsonDealDetails.getString("longitude").equals("") || JsonDealDetails.getString("longitude").equals("0")) {
		   				selected_deal.setLongitude(null);
		   			} else {
		   				selected_deal.setLongitude(Double.parseDouble(JsonDealDetails.getString("longitude").toString()));
		   			}
		   			
		   			selected_deal.setAddress(JsonDealDetails.getString("address").toString());
		   			selected_deal.setCity(JsonDealDetails.getString("city").toString());
		   			selected_deal.setCountry(JsonDealDetails.getString("country").toString());
		   			selected_deal.setProduct_url(JsonDealDetails.getString("product_url").toString());
		   			selected_deal.setMerchant_number(JsonDealDetails.getString("merchant_number").toString());
		   			
		   			// Compares the raw value from get with the empty string; a null or empty
		   			// merchant both get the long not-available text.
		   			if (JsonDealDetails.isNull("merchant_name") || JsonDealDetails.get("merchant_name").equals("")) {
		   				selected_deal.setMerchant_name(getString(R.string.deal_field_not_available_long));
		   			} else {
		   				selected_deal.setMerchant_name(JsonDealDetails.getString("merchant_name").toString());
		   			}
		   			 
		   			selected_deal.setProduct_category(JsonDealDetails.getString("product_category").toString());
		   			selected_deal.setTerms_of_contract(JsonDealDetails.getString("terms_of_contract").toString());
		    	       
		    	   // Hands the filled deal to onProgressUpdate on the UI thread.
		    	   publishProgress(selected_deal);
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * UI updates are done in onProgressUpdate.
		 */
		@Override 
		protected void onProgressUpdate(Deal... d) {	
			
			// No deal received: show an error.
			if (d[0] == null) {
				// Shown only when a null deal is published.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setMessage(getString(R.string.error_deal_details))
		           .setCancelable(false)
		           .setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {		
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    	AlertDialog alert = builder.create();
		    	alert.show();	    
			} else {
			
				Deal local_deal = d[0];
				
				// Check that the image view and the image url are available.
		    	try{
			    	// If the fragment has lost its view, getView is null and the lookup throws;
			    	// the catch then ends the update without touching any view.
			    	if (getView().findViewById(R.id.deal_details_image) == null || local_deal.getProduct_image_url() == null || local_deal == null) {
			    		
			    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        	builder.setMessage(getString(R.string.error_deal_details))
			               .setCancelable(false)
			               .setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {		
			                   public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                   }
			               });
			        	AlertDialog alert = builder.create();
			        	alert.show();	    
			    		
			    		return;
			    	}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		return;
		    	}
	    		
	    		// Loads both images asynchronously into their views, with a loading placeholder
	    		// and a failure drawable, tagging each request with the host activity.
	    		Picasso.with(getActivity())
	    		.load(local_deal.getProgram_image_url())
				.placeholder(R.drawable.loading_deal)
				.tag(getActivity())
				.error(getActivity().getResources().getDrawable(R.drawable.loading_deal_failed))
				.into(((ImageView)getView().findViewById(R.id.program_image)));
	    		
	    		
	    		Picasso.with(getActivity())
	    		.load(local_deal.getProduct_image_url())
				.placeholder(R.drawable.loading_deal)
				.tag(getActivity())
				.error(getActivity().getResources().getDrawable(R.drawable.loading_deal_failed))
				.into(((ImageView)getView().findViewById(R.id.deal_details_image)));
	    		
	    		
	    		// Set the price old.
	    		if (!local_deal.getProduct_price_old().equals((getString(R.string.deal_field_not_available)))){
	    			((TextView)getView().findViewById(R.id.product_price_old)).setText(local_deal.getProduct_price_old() + local_deal.getPrice_currency());
	    			((TextView)getView().findViewById(R.id.product_price_old)).setPaintFlags(((TextView)getView().findViewById(R.id.product_price_old)).getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
	    			((TextView)getView().findViewById(R.id.price_discount)).setText(local_deal.getPrice_discount());
	    		} else {
	    			// No old price: the old-price view is reused for a not-available message,
	    			// given weight 0.66 and a small left margin, with text size 18 on tablets and
	    			// 15 otherwise, while the discount view is hidden.
	    			TextView product_price_old_text_view = ((TextView)getView().findViewById(R.id.product_price_old));
	    			LayoutParams layout_params = (LayoutParams) product_price_old_text_view.getLayoutParams();
	    			layout_params.weight = 0.66f;
	    			layout_params.setMargins(5, 0, 0, 0);
					if (getResources().getBoolean(R.bool.isTablet)) {
						product_price_old_text_view.setTextSize(18);
					} else {
						product_price_old_text_view.setTextSize(15);
					}
					product_price_old_text_view.setText(getString(R.string.old_price_not_available));
					// Clearing the strike-through flag removes any left over from an earlier update.
					product_price_old_text_view.setPaintFlags(product_price_old_text_view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					getView().findViewById(R.id.price_discount).setVisibility(View.GONE);
	    		}
	    			
	    		// Set the price.
	    		((TextView)getView().findViewById(R.id.product_price)).setText(local_deal.getProduct_price() + local_deal.getPrice_currency());
	    			
	    		
	    		// Set the name.
	    		((TextView)getView().findViewById(R.id.title_content)).setText(Html.fromHtml(local_deal.getProduct_name()));
	    		
	    		
	    		// Set the long description if available, otherwise the short description, otherwise a not available text.
	    		if (!local_deal.getProduct_long_description().equals(getString(R.string.deal_field_not_available_long))) {
	    			((TextView)getView().findViewById(R.id.details_description_content)).setText(Html.fromHtml(local_deal.getProduct_long_description()));
	    		} else if (!local_deal.getProduct_short_description().equals(getString(R.string.deal_field_not_available))) {
	    			((TextView)getView().findViewById(R.id.details_description_content)).setText(Html.fromHtml(local_deal.getProduct_short_description()));
	    		} else {
	    			((TextView)getView().findViewById(R.id.details_description_content)).setText(getString(R.string.deal_field_not_available_long));
	    		}
	    		
	    		// Set the category label.
	    		((TextView)getView().findViewById(R.id.category_description_content)).setText(getCategoryLabel(local_deal.getProduct_category()));
			
	    		
	    		// Set the city, or the national label for national deals.
	    		if (local_deal.getCity().equals(getString(R.string.national_deal_value))) {
	    			((TextView)getView().findViewById(R.id.city_description_content)).setText(getString(R.string.national_deal_label));
	    		} else {
	    			((TextView)getView().findViewById(R.id.city_description_content)).setText(local_deal.getCity());
	    		}
	    		
	    		// Set merchant name, if available.
    			if (local_deal.getMerchant_name().equals("") || local_deal.getMerchant_name().equals("null") || local_deal.getMerchant_name().equals("NULL")) {
    				((TextView)getView().findViewById(R.id.merchant_description_content)).setText(getString(R.string.deal_field_not_available_long));
    			} else {	
    				((TextView)getView().findViewById(R.id.merchant_description_content)).setText(local_deal.getMerchant_name());
    			}
	    		
	    		
	    		// Set expiry countdown, or highlight the expired label.
	    		TextView expiry_description_content = ((TextView)getView().findViewById(R.id.expiry_description_content));
	    		
	    		
			   	// Compares against the same expired label that parseJson stores, so only an
			   	// expired deal gets the bold, larger, widened red style; any other countdown text
			   	// is shown unchanged.
			   	if (local_deal.getExpiry_countdown().equals(getActivity().getString(R.string.expired_label))) {
			   		expiry_description_content.setText(getString(R.string.expired_label));
			   		expiry_description_content.setTypeface(null, Typeface.BOLD);
			   		expiry_description_content.setTextSize(16);
					expiry_description_content.setTextScaleX(1.1f);
					expiry_description_content.setTextColor(getResources().getColor(R.color.multideal_red));
			   	} else {
					expiry_description_content.setText(local_deal.getExpiry_countdown());
			   	}
	    		
			   	// Set address, if available.
	    		if (!local_deal.getAddress().equals("") && !local_deal.getAddress().equals("null")&& !local_deal.getAddress().equals("NULL")) {
	    			(((TextView) getView().findViewById(R.id.address))).setText(local_deal.getAddress());
	    		} else {
	    			(((TextView) getView().findViewById(R.id.address))).setText(getString(R.string.address_not_available));
	    			// Without an address, the map row is made not clickable.
	    			getView().findViewById(R.id.go_to_map).setClickable(false);
	    		}
	    		
	    	}
				
		}
		
		@Override
		protected void onPostExecute(Boolean res) {	
		
			// false covers every failure path of doInBackground; the reload panel then lets the
			// user retry.
			if (res == false) {
				
				// Panel changes are skipped when the view or the loading layout is gone.
				if (getView() !=null) {
					if(getView().findViewById(R.id.loading_deal_details_layout) != null) {	
						getView().findViewById(R.id.loading_deal_details_layout).setVisibility(View.GONE);
						getView().findViewById(R.id.reload_deal_details_layout).setVisibility(View.VISIBLE);
					}
				}
			} else {
				// The reload panel was already hidden when the load started, so only the loading
				// panel needs hiding; the map listener is wired only after success because it
				// reads the coordinates and address of the filled deal.
				if (getView() !=null) {
					if(getView().findViewById(R.id.loading_deal_details_layout) != null) {
						getView().findViewById(R.id.loading_deal_details_layout).setVisibility(View.GONE);
					}
				}
			
				// Set the map listener.
				setGoToMapListener();}
		}
		
		public JSONObject getJsonDealDetails() {
			return JsonDealDetails;
		}

		public void setJsonDealDetails(JSONObject jsonDealDetails) {
			JsonDealDetails = jsonDealDetails;
		}
		
	}
	
	/**
	 * Sets a click handler that builds the share text at click time from the deal name and the
	 * redirect link with ?id= and the product id, then offers it as plain text through a chooser.
	 */
	private void setShareMode() {
		final ImageButton share_deal = (ImageButton) getView().findViewById(R.id.share_deal);
		
		
		share_deal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				
				
				String share_content = getString(R.string.share_deal) + getSelected_deal().getProduct_name() + "\n\n" + 
										getString(R.string.link_deal_redirect) + "?id=" +
										getSelected_deal().getProduct_id() + "\n";
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_deal_subject));
				sendIntent.putExtra(Intent.EXTRA_TEXT, share_content);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_deal_via)));
				
			}
			
		});
		
	}
	
	
	/**
	 * Sets a handler that toggles the flag on the current deal: it deletes the row by product id
	 * or saves the whole deal object, then swaps the button icon to match.
	 */
	private void setFavoriteListener() {
		final ImageButton is_favourite = (ImageButton) getView().findViewById(R.id.is_favourite);
		
		
		is_favourite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Deal deal = getSelected_deal();
				
				if (deal.isFavorite()) {
					deal.setFavorite(false);
					sqlite_manager.DeleteFavorite(deal.getProduct_id());
					((ImageButton) getView().findViewById(R.id.is_favourite)).setImageResource(R.drawable.favorites);
				} else {
					deal.setFavorite(true);
					sqlite_manager.SaveFavorite(deal);
					((ImageButton) getView().findViewById(R.id.is_favourite)).setImageResource(R.drawable.favorites_on);
				}		
			}
		});
	}
	
	/**
	 * Sets a handler that opens the redirect link for the current product in a browser, followed
	 * by a slide transition.
	 */
	private void setViewDealButton() {
		Button go_to_deal = (Button) getView().findViewById(R.id.go_to_deal);
		
		go_to_deal.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url;
				
				// Adds the user's uuid to the link only when the static user settings exist.
				if (MainActivity.user_settings != null) {
					url = getString(R.string.link_deal_redirect) + "?id=" + getSelected_deal().getProduct_id() + "&uuid=" + MainActivity.user_settings.getUuid();
				} else {
					url = getString(R.string.link_deal_redirect) + "?id=" + getSelected_deal().getProduct_id();
				}
			
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
				
			}
		});
	}
	
	/**
	 * The reload panel repeats the online check from onActivityCreated: it loads at once when
	 * online, otherwise it flags a pending launch with the same calling index rule.
	 */
	private void setReloadDealDetailsListener() {
		RelativeLayout reload_panel = (RelativeLayout) getView().findViewById(R.id.reload_deal_details_layout);
		
		reload_panel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(connection_controller.isOnline(getActivity())) {
					LaunchRemoteDealsDetails();
				} else {
					// Enable connection_controller launch flag;
					connection_controller.setLaunch_requested(true);
					if (getActivity() instanceof DealDetailsActivity) {
						connection_controller.setCalling_activity_index(connection_controller.DEAL_DETAILS_ACTIVITY);
					} else {
						connection_controller.setCalling_activity_index(connection_controller.MAIN_ACTIVITY);
					}
				}
			}	
		});	
	}
	
	
	/**
	 * Wires the map row once a deal has loaded; all exceptions are caught and only logged.
	 */
	private void setGoToMapListener() {
		try {	
			// Only for android 3.0 and later.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )) {
					
				// The arrow is hidden when either coordinate is null or the address is null, empty
				// or the text null; no click handler is set in that case.
				if (selected_deal.getLatitude() == null || selected_deal.getLongitude() == null || selected_deal.getAddress() == null || selected_deal.getAddress().equals("null")|| selected_deal.getAddress().equals("")) {
						getView().findViewById(R.id.view_map_arrow).setVisibility(View.GONE);
 					} else {
		
 						getView().findViewById(R.id.go_to_map_linear_layout).setOnClickListener(new OnClickListener() {
 	
 							@Override
 							public void onClick(View v) {
 								// Check if google play services are available. If so, turn on the Google maps; otherwise display a dialog indicating the error.
 								if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {		
 									// Shown instead of the map when Google Play services do not
 									// report SUCCESS.
 									AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
 									 			
 									dlgAlert.setTitle(getString(R.string.error_generic_title));		
 									dlgAlert.setMessage(getString(R.string.map_service_not_available));
 									dlgAlert.setNeutralButton(getString(R.string.ok_label),
 											new DialogInterface.OnClickListener() {
 												public void onClick(DialogInterface dialog, int id) {
 														dialog.cancel();	
 													}
 									});	 				
 								
 									dlgAlert.create().show();	
 								} else {
 									// Passes the name, id, coordinates, merchant, prices, currency
 									// and discount of the current deal as extras under resource
 									// keys.
 									Intent i = new Intent(getActivity(), ShowDealOnMapActivity.class);
 									i.putExtra(getString(R.string.deal_map_name_key), selected_deal.getProduct_name());
 									i.putExtra(getString(R.string.deal_map_id_key), selected_deal.getProduct_id());
 									i.putExtra(getString(R.string.deal_map_lat_key), selected_deal.getLatitude());
 									i.putExtra(getString(R.string.deal_map_lng_key), selected_deal.getLongitude());
 									i.putExtra(getString(R.string.deal_map_merchant_key), selected_deal.getMerchant_name());
 									i.putExtra(getString(R.string.deal_map_price_key), selected_deal.getProduct_price());
 									i.putExtra(getString(R.string.deal_map_price_old_key), selected_deal.getProduct_price_old());
 									i.putExtra(getString(R.string.deal_map_currency_key), selected_deal.getPrice_currency());
 									i.putExtra(getString(R.string.deal_map_discount_key), selected_deal.getPrice_discount());
 									startActivity(i);
 									getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left );
 							
 								}
 							}	
 					});
				}
			} else {
				// Below Honeycomb, the map link is never offered.
				getView().findViewById(R.id.view_map_arrow).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public String getProduct_id() {
		return product_id;
	}
	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}
	
	
	public int getDeal_index() {
		return deal_index;
	}

	public void setDeal_index(int deal_index) {
		this.deal_index = deal_index; 
	}
	
	
	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}
	

	/**
	 * After a favourite load, this is the object read from the database, not the one created in
	 * onActivityCreated.
	 */
	public Deal getSelected_deal() {
		return selected_deal;
	}


	public void setSelected_deal(Deal selected_deal) {
		this.selected_deal = selected_deal;
	}
	
	/*
	 * @param: category, the product category of the deal.
	 * @output: the localized label of the category.
	 */
	public String getCategoryLabel(String category) {
		// Matches the category text against resource values; any value matching none of them,
		// including an unknown one, maps to the other label.
		if (category.equals(getString(R.string.category_restaurants))) {
			return getString(R.string.option_menu_restaurants);
		} else if (category.equals(getString(R.string.category_wellness))) {
			return getString(R.string.option_menu_wellness);
		} else if (category.equals(getString(R.string.category_getaways))) {
			return getString(R.string.option_menu_getaways);
		} else if (category.equals(getString(R.string.category_clothing))) {
			return getString(R.string.option_menu_clothing);
		} else if (category.equals(getString(R.string.category_electronics))) {
			return getString(R.string.option_menu_electronics);
		} else {
			return getString(R.string.option_menu_other);
		}
	}
	
	
	/**
	 * Implemented by the host activity; SaveAttachedFragment receives the fragment on each attach,
	 * so the host can keep a reference to it.
	 */
	public static interface OnFragmentAttachedListener {
		public void SaveAttachedFragment(DealDetailsFragment ddf);	
	}


}
