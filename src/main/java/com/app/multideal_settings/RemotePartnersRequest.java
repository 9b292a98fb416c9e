/*
 * Downloads partner lists from the server in the background and shows them as rows in two layouts.
 * If sp_adapter is non-null, it fetches selectable and other partners; if it is null, it fetches
 * the full brand list into gp_adapter alone. Each parsed Partner goes through publishProgress, so
 * onProgressUpdate adds it to an adapter on the UI thread. onPostExecute then turns the adapter
 * rows into views, sets the select-all box and saves the selection state in
 * MainActivity.user_settings. The Boolean result has three outcomes: true shows the lists, false
 * hides them, and null shows the reload layout.
 */
package com.app.multideal_settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.app.multideal.GenericHttpRequest;
import com.app.multideal.MainActivity;
import com.app.multideal.Partner;
import com.app.multideal.R;

import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//AsyncTask for the partner request to the server 
public class RemotePartnersRequest extends AsyncTask<Void, Partner, Boolean> {
	
	//JSON tags
	public final String ID = "id";
	/**
	 * JSON keys read from each partner object; SELECTED is read only for selectable partners, and
	 * only while no partner selection has been saved yet.
	 */
	public final String PARTNER_NAME = "name";
	public final String PARTNER_IMAGE_URL = "image_url";
	public final String PRODUCTS_NUMBER = "products_number";
	public final String SELECTED = "checked";
	
	private Activity context;
	String all_brands, selectable_partners, other_partners;
	
	//Server address
	private String selectable_partners_url, other_partners_url, all_brands_url;

	//JSON Array
	private JSONArray JsonAllBrands, JsonSelectablePartners, JsonOtherPartners;	
	
	//Adapter
	private PartnerAdapter sp_adapter, gp_adapter;
	public List<Partner> sp_list, gp_list;
	
	/**
	 * View ids that onPostExecute looks up through context.findViewById to hold the rendered rows.
	 */
	int sp_layout_reference, gp_layout_reference;
	
	/**
	 * Counts selectable partners marked selected; parseJsonPartners raises it on the worker thread
	 * and onPostExecute reads it after the task ends.
	 */
	private int num_selected_partners = 0;
	
	//Constructor
	public RemotePartnersRequest( Activity context, PartnerAdapter sp_adapter, PartnerAdapter gp_adapter, List<Partner> sp_list, List<Partner> gp_list, int sp_layout_reference, int gp_layout_reference )
	{
		this.context = context;
		// setting remote partner list server address
		this.selectable_partners_url = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_selectable_partners);
		this.other_partners_url = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_other_partners);
		this.all_brands_url = context.getString(R.string.server_link_prefix_json) + context.getString(R.string.json_link_all_brand_list);
		
		this.sp_adapter = sp_adapter;
		this.gp_adapter = gp_adapter;
		this.sp_list = sp_list;
		this.gp_list = gp_list;
		this.sp_layout_reference = sp_layout_reference;
		this.gp_layout_reference = gp_layout_reference;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		// A null sp_adapter selects the all-brands mode, where only gp_adapter is filled.
		if ( sp_adapter != null ) {
			
			// Both requests finish before any parsing starts; a missing selectable list aborts
			// with null, but a missing other list is tolerated.
			selectable_partners = sendPartnersRequest(selectable_partners_url);					
			other_partners = sendPartnersRequest(other_partners_url);				
						
			try {
				
				//controllo se c'è qualche errore da parte del database
				if ( selectable_partners != null && !selectable_partners.equals( "null" ) ) 
				{			
					JsonSelectablePartners = new JSONArray(selectable_partners);
					parseJsonPartners(JsonSelectablePartners, true);
				}
				else
					return null;
				
				if ( other_partners != null && !other_partners.equals( "null" ) )
				{
					JsonOtherPartners = new JSONArray(other_partners);
					parseJsonPartners(JsonOtherPartners, false);
				}
				
			} catch (Exception e) {
				// Any exception here, parse errors included, returns null, so onPostExecute shows
				// the reload layout.
				e.printStackTrace();
				return null;
			}
		
		} else {
			

			all_brands = sendPartnersRequest(all_brands_url);
			
			try {
				// In brand mode an empty response returns false, which hides the loading and
				// partner list layouts instead of offering reload.
				if ( all_brands != null && !all_brands.equals( "null" ) )
				{		
					JsonAllBrands = new JSONArray(all_brands);
					parseJsonPartners(JsonAllBrands, false);
				} else return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
				
		// Still true when the arrays are empty.
		return true;
	}

	/**
	 * An element whose fields cannot be read is skipped and the loop goes on, so it is neither
	 * published nor counted.
	 */
	private void parseJsonPartners( JSONArray JsonPartners, boolean selectable_partner )
	{
		for(int i = 0; i < JsonPartners.length(); i++){
			
			try {
				JSONObject JsonPartnerObject = JsonPartners.getJSONObject(i);
				Partner new_partner = new Partner();
				
				new_partner.setSelectable_program( selectable_partner );
				new_partner.setId( JsonPartnerObject.getString(ID).toString() );
				new_partner.setName( JsonPartnerObject.getString(PARTNER_NAME).toString() );
				new_partner.setImage_url( JsonPartnerObject.getString(PARTNER_IMAGE_URL).toString() );
				new_partner.setProducts_number( JsonPartnerObject.getString(PRODUCTS_NUMBER).toString() );
				
				if ( selectable_partner ) { 
					
					
					// Once a selection has been saved, it comes from the stored code list; before
					// that, the server's checked flag is used.
					if ( MainActivity.user_settings.isPartners_setted() ) {
						if ( CheckIfSelectedPartner( new_partner.getId() ) ) {
							new_partner.setSelected( true );
							num_selected_partners += 1;
						}
						else new_partner.setSelected( false );
					}
					else {
						new_partner.setSelected( JsonPartnerObject.getBoolean(SELECTED) );
						if (new_partner.isSelected()) num_selected_partners += 1;
					}
				} else {
					new_partner.setSelected( false );
				}
				
				// Hands the partner to onProgressUpdate on the UI thread, where the adapter add
				// happens.
				publishProgress(new_partner);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Returns true for every id when the stored list equals the all-partners resource string;
	 * otherwise it splits on commas and matches exactly, so with "3,7,12" the id "7" matches but
	 * "1" does not, and " 7" would not match either.
	 */
	private boolean CheckIfSelectedPartner(String partner_id) {
		
		String partners_list_string = MainActivity.user_settings.getPartners_code_list();
		
		if ( partners_list_string.equals(context.getString(R.string.all_partners_database)) )
			return true;		
		else {
			String[] partners_list_array = partners_list_string.split(",");
			
			for ( String partner : partners_list_array ) {
				if ( partner.equals( partner_id ) )
					return true;
			}
			
			return false;
		}
		
		
	}
	
	/**
	 * Sends the country code and uuid from user settings as query parameters; callers treat a null
	 * result as a failed request.
	 */
	private String sendPartnersRequest(String link_list) {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("country_code", MainActivity.user_settings.getCountry_code());
		params.put("uuid", MainActivity.user_settings.getUuid());

		HttpGet httpGET = GenericHttpRequest.CreateHttpGetRequest(link_list, params);

		return GenericHttpRequest.sendHttpGetRequest(httpGET, 0, 0);
	}
	
	@Override
	protected void onProgressUpdate(Partner... values) {

		Partner value = values[0];
		//if this partner is a selectable one, adds it to the selectable partner adapter
		if ( value != null ) {
			
			// Selectable partners go to sp_adapter when it exists; all others go to gp_adapter.
			if ( value.isSelectable_program() && sp_adapter != null )
				sp_adapter.add(value);
			else
				gp_adapter.add(value);
			
		}
	}
	

	@Override
	protected void onPostExecute(Boolean result) {

		//populating the listview
		if ( result != null && result ) {

			if ( sp_adapter != null ) {
				LinearLayout sp_layout = (LinearLayout) context.findViewById( sp_layout_reference );
				
				int sp_adapter_count = sp_adapter.getCount(); 
				
				// The box is checked only when every selectable row is selected: 5 rows with 5
				// selected gives checked, 5 rows with 4 selected gives unchecked.
				if ( sp_adapter_count == num_selected_partners ) ((CheckBox) context.findViewById( R.id.select_all_box )).setChecked( true );
				else  ((CheckBox) context.findViewById( R.id.select_all_box )).setChecked( false );
				
				context.findViewById( R.id.select_all_box ).setVisibility(View.VISIBLE);
				
				for ( int i = 0; i < sp_adapter_count; i++ ) {
					
					// Each row is built fresh through getView with no recycled view and no parent,
					// then appended to the LinearLayout.
					View item = sp_adapter.getView( i, null, null );
					sp_layout.addView(item);
					
				}
				
				// Marks the selection as saved, so the next parse takes selection from the stored
				// code list.
				MainActivity.user_settings.setPartners_setted( true );
				MainActivity.user_settings.setNum_partners_selected( num_selected_partners );
			}

			// The general layout is filled in both modes.
			LinearLayout gp_layout = (LinearLayout) context.findViewById( gp_layout_reference );
			
			int gp_adapter_count = gp_adapter.getCount();
			
			for ( int i = 0; i < gp_adapter_count; i++ ) {
				
				View item = gp_adapter.getView( i, null, null );
				gp_layout.addView( item );
			}

	
			context.findViewById( R.id.loading_partners_layout ).setVisibility( View.GONE );
		}
		else if ( result != null && !result ) {
			context.findViewById( R.id.loading_partners_layout ).setVisibility( View.GONE );
			context.findViewById( R.id.partner_list_layout ).setVisibility( View.GONE );
		} 
		else {
			// A null result means a request or parse failure, so the user is offered a reload.
			context.findViewById( R.id.reload_layout ).setVisibility( View.VISIBLE );
		}
	
	}
	
}
