/*
 * Loads the first page of deals for a category or search. Favorites are read from the local SQLite
 * store with a fresh expiry countdown; every other category is fetched from the server as page 0.
 * Each deal goes through onProgressUpdate, which also hides the loading layout, hides the splash
 * screen on first start and unlocks the sliding menu. onPostExecute then picks the follow-up view
 * from returned_deals and dsjr: an empty favorites panel, a panel listing the user's saved
 * filters, a reload button, or the favourites hint. After a full page outside favorites it opens
 * the activity's can-send-request gate for RemoteDealsFurtherRequest.
 */
package com.app.multideal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RemoteDealsRequest extends AsyncTask<Void, Deal, Void>{
	
	private String uuid;
	private String category;
	private int returned_deals;
	private String research_text;
	/**
	 * Settings the server sends with an empty result; it stays null after a failed request or for
	 * favorites, and onPostExecute uses that to choose between the filters panel and the reload
	 * panel.
	 */
	DealSettingsJsonResponse dsjr;
	
	private int deal_request_size;
	
	private MainActivity context;
	
	CustomDealAdapter adapter;
	
	/**
	 * Takes no page argument: this task always asks for page 0.
	 */
	public RemoteDealsRequest(Context cont, String category, String uuid, String research_text, int deal_request_size, CustomDealAdapter adapter) {
		this.context = (MainActivity)cont;
		this.category = category;
		this.uuid = uuid;
		this.adapter = adapter;
		this.research_text = research_text;
		this.deal_request_size = deal_request_size;
	}
	
	
	@Override
	protected Void doInBackground(Void... params) {
		
		returned_deals = 0;
		// Cleared so that only a settings block parsed in this run can select the filters panel.
		dsjr = null;
		
		// Favorites come from the local store instead of the server; an empty search text gives
		// all favorites, otherwise a filtered query.
		if(this.getCategory().equals(context.getString(R.string.category_favorites))){
			
			List<Deal> local_deal_list;
			
			if(getResearch_text().equals("")){
				local_deal_list = MainActivity.SQLITE_MANAGER.getAllFavorites();
			}else{
				local_deal_list = MainActivity.SQLITE_MANAGER.getAllFavoritesResearch(getResearch_text());
			}
			
			returned_deals = local_deal_list.size();
			
			// Publishing a null still triggers onProgressUpdate, which hides the loading layout
			// and splash screen even though nothing is added.
			if(returned_deals == 0){
				publishProgress(new Deal[]{null});
				return null;
			}
			
			context.setStop_loading(false);
			
			// Unlike the server branch, this loop does not check the stop flag, so every favorite
			// is published.
			for(Deal deal : local_deal_list){
				this.updateExpiryCountdown(deal);
				publishProgress(deal);
			}
			return null;
		}
		
		
		List<Deal> deal_list = this.sendDealsRequest();
		if(deal_list != null && deal_list.size() !=0){
			
			setReturned_deals(deal_list.size());
			context.setStop_loading(false);
			for(Deal deal : deal_list) {
				if(context.isStop_loading()){
					context.setStop_loading(false);
					return null;
				}
				publishProgress(deal);
		    }
			return null;
			
		}else{
			publishProgress(new Deal[]{null});
			return null;
		}
	}
	
	
	
	
	/**
	 * Rewrites the deal's countdown text from its end date relative to now. Past dates get the
	 * expired label; otherwise whole days, hours and minutes are shown, truncated. Example:
	 * 90,061,000 ms left is 90,061 s, giving 90061/86400 = 1 day, (90061/3600)%24 = 1 hour and
	 * (90061/60)%60 = 1 minute.
	 */
	private void updateExpiryCountdown(Deal deal) {
		
		String valid_to_date = deal.getValid_to_date();
		// Deals without an end date keep their countdown text unchanged.
		if(valid_to_date.equals(context.getString(R.string.deal_field_not_available))) return;
		
		String date_format = context.getString(R.string.date_format);
		// Locale.ENGLISH makes any month or day names in the format parse as English, whatever the
		// device language.
		SimpleDateFormat sdf = new SimpleDateFormat(date_format, Locale.ENGLISH);
		Date expiry_time = null;
		
		try {
			expiry_time = sdf.parse(deal.getValid_to_date());
		} catch (ParseException e) {
			// An end date in another format keeps the countdown too.
			e.printStackTrace();
			return;
		}
		
		Calendar c = Calendar.getInstance(); 
		long current_time = c.getTimeInMillis();
		
		long time_difference = expiry_time.getTime() - current_time;
		
		if(time_difference < 0){
			deal.setExpiry_countdown(context.getString(R.string.expired_label));
		}else{
			
			time_difference = time_difference/1000;
			long minutes = ( time_difference / 60 ) % 60;
			long hours = ( time_difference / (60*60) ) % 24;
			long days = ( time_difference / (60*60) ) / 24;
			
			String time_difference_string = days+context.getString(R.string.days_left)+" "+hours+context.getString(R.string.hours_left)+" "+minutes+context.getString(R.string.minutes_left);
			deal.setExpiry_countdown(time_difference_string);
		}
	}


	/**
	 * Same query as the further-page task, but always page 0 and with shorter timeouts (10 s to
	 * connect, 12 s per read). On the empty-result marker it stores the settings into dsjr and
	 * returns null.
	 */
	public List<Deal> sendDealsRequest(){
	
		String url = context.getString(R.string.server_link_prefix_json)+context.getString(R.string.json_link_get_deals_list);
		
		Map<String,String> para = new HashMap<String,String>();
		para.put("uuid", getUuid());
		para.put("category", getCategory());
		para.put("size", Integer.toString(deal_request_size));
		para.put("page", "0");
		para.put("search_string", getResearch_text());
		
		HttpGet deals_request = GenericHttpRequest.CreateHttpGetRequest(url, para);
		
		HttpParams httpParameters = new BasicHttpParams();
	    int timeoutConnection = 10000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    int timeoutSocket = 12000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		List<Deal> deal_list = null;
		
		try {
		    HttpResponse response = httpclient.execute(deals_request);
		    StatusLine statusLine = response.getStatusLine();
		    int statusCode = statusLine.getStatusCode();
		    if (statusCode != HttpStatus.SC_OK) return null;
		    Gson gson = new Gson();
		    Type collectionType = new TypeToken<Collection<Deal>>(){}.getType();
		    deal_list = new ArrayList<Deal>();
		    
		    InputStream input_stream = response.getEntity().getContent();
	        JsonReader reader = new JsonReader(new InputStreamReader(input_stream, "UTF-8"));
	        reader.beginArray();
	        int x = 0;
	        DealJsonResponse djr = new DealJsonResponse();
	        
	        // The first array element describes the result; on an empty result the user's settings follow, otherwise the deals
	        while(reader.hasNext()) {
	        	
	        	if(x==0){
	        		
	        		djr = gson.fromJson(reader, DealJsonResponse.class);
	        		
	        		if(djr.getResult_type().equals(context.getString(R.string.deal_request_empty_response))){
	        			dsjr = gson.fromJson(reader, DealSettingsJsonResponse.class);
	        			return null;
	        		}else{x++;}
	        	}else{
	        		// If more than one deal array follows the header, the last one replaces the
	        		// earlier ones.
	        		deal_list = gson.fromJson(reader, collectionType);
	        	}
	        } 
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		
		JsonDealsParser jdp = new JsonDealsParser(context);
		jdp.adjustDealsFields(deal_list);
		
		return deal_list;
	}
	
	
	
	/**
	 * Runs on the UI thread once for each deal, or once for the null marker. A deal is added only
	 * when this run found deals and loading was not stopped, so the null marker is never added.
	 */
	protected void onProgressUpdate(Deal... deal) {
		
		context.findViewById(R.id.loading_deals_layout).setVisibility(View.GONE);
		
		if(context.isOn_start()){
			context.setOn_start(false);
			context.getSupportActionBar().show();
    	
			(context.findViewById(R.id.splash_screen)).setVisibility(View.GONE);
		}
		
		if(context.getSlidingMenu() != null && !(context.getSlidingMenu().isSlidingEnabled())){
			context.getSlidingMenu().setSlidingEnabled(true); 
			context.findViewById(R.id.open_menu).setClickable(true);
			context.getSupportActionBar().show();
		}
		
		if(returned_deals > 0 && !context.isStop_loading())adapter.add(deal[0]);
    }
	
	
	
	protected void onPostExecute(Void result) {
		
		// No deals: favorites get their own empty panel. Otherwise a non-null dsjr means the
		// server confirmed an empty result, so the user's filters are shown. A null dsjr follows a
		// failure or an empty deal array and leads to the reload button.
		if(returned_deals == 0){
			
			if(this.getCategory().equals(context.getString(R.string.category_favorites))){
				
				ImageSpan image_span = new ImageSpan(context, R.drawable.favorites_on);
				// The star image span covers the single character right after the first '(' in the
				// hint; with no '(' indexOf gives -1, so the span covers the first character.
				int insert_star_index = context.getString(R.string.add_favourites_hint).indexOf('(')+1;
				int image_lenght_offset = 1;
				
				SpannableString favourites_hint = new SpannableString(context.getString(R.string.add_favourites_hint));
				favourites_hint.setSpan(image_span, insert_star_index, insert_star_index+image_lenght_offset, 0);
				
				((TextView)context.findViewById(R.id.add_favourites_hint)).setText(favourites_hint);
				
				context.findViewById(R.id.favourites_empty_response_layout).setVisibility(View.VISIBLE);
				return;
			}
			
			if(dsjr != null){
				
				context.findViewById(R.id.empty_response_layout).setVisibility(View.VISIBLE);
				((TextView)context.findViewById(R.id.category_content)).setText(MainActivity.user_settings.getCategory_label());
				
				// Prices are rounded outward to whole numbers, e.g. 4.30 and 19.20 show as 4 and
				// 20, each followed by the currency symbol of the device locale.
				int saved_min_price = (int) (Math.floor(dsjr.getMin_price()));
				int saved_max_price = (int) (Math.ceil(dsjr.getMax_price()));
				
				String currency_symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
				String price_range = saved_min_price+currency_symbol+" - "+saved_max_price+currency_symbol;
				((TextView)context.findViewById(R.id.price_range_content)).setText(price_range);
				
				String partners_list = dsjr.getProgram_name_list();
				// A missing partner list is treated as empty text; the marker meaning all partners
				// shows the all-partners label instead.
				if(partners_list == null)partners_list = "";
				if(partners_list.equals(context.getString(R.string.all_partners_database))){
					((TextView)context.findViewById(R.id.partners_content)).setText(context.getString(R.string.all_partners_label));
				}else{
					((TextView)context.findViewById(R.id.partners_content)).setText(partners_list);
				}
				
				((TextView)context.findViewById(R.id.city_content)).setText(dsjr.getCity());
				
			}else{
				
				// Failure path: unlocks the menu and swaps the spinner for the reload layout. If
				// the splash screen is still up, it is dismissed and the action bar shown.
				context.getSlidingMenu().setSlidingEnabled(true); 
				context.findViewById(R.id.open_menu).setClickable(true);
				
				if(context.findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE){
					
					context.getSupportActionBar().show();
					context.findViewById(R.id.splash_screen).setVisibility(View.GONE);
					(context.findViewById(R.id.loading_layout_spinner)).setVisibility(View.GONE);
					(context.findViewById(R.id.reload_deals_layout)).setVisibility(View.VISIBLE);
					
				}else{
					(context.findViewById(R.id.loading_layout_spinner)).setVisibility(View.GONE);
					(context.findViewById(R.id.reload_deals_layout)).setVisibility(View.VISIBLE);
				}
				
			}
		    
		
			
		}else{
			
			if(this.getCategory().equals(context.getString(R.string.category_favorites))){
			
				final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferences_key),Context.MODE_PRIVATE);
				String show_hint = preferences.getString(context.getString(R.string.show_favourite_hint_key), null);
				
				// The favourites hint keeps appearing until it is confirmed with the
				// don't-show-again box ticked, which stores a value under the hint key. It only
				// runs on API 12 (HONEYCOMB_MR1) and up.
				if(show_hint == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
					
					context.findViewById(R.id.hint_favourite).setVisibility(View.VISIBLE); 
					context.findViewById(R.id.confirm_favourite_hint_button).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if( ((CheckBox)context.findViewById(R.id.dont_show_again_favourite_hint)).isChecked()){
								
								SharedPreferences.Editor editor = preferences.edit();
					    		editor.putString(context.getString(R.string.show_favourite_hint_key),context.getString(R.string.checked));
					    		editor.commit();
								
							}
							context.findViewById(R.id.hint_favourite).setVisibility(View.GONE);
						}
					});
					
				}
				
				// Favorites are loaded in full, so further-page loading is never enabled for them.
				return;
			}
		
			// A full first page that was not stopped opens the gate and clears the further-loading
			// stop flag; e.g. 20 deals for a size of 20 enables paging, 15 does not.
			if(!context.isStop_loading() && returned_deals == deal_request_size){
				context.setCan_send_request(true);
				context.setStop_further_loading(false);
			}
		}
	}
	
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getReturned_deals() {
		return returned_deals;
	}

	public void setReturned_deals(int returned_deals) {
		this.returned_deals = returned_deals;
	}

	public String getResearch_text() {
		return research_text;
	}

	public void setResearch_text(String research_text) {
		this.research_text = research_text;
	}

	
}
