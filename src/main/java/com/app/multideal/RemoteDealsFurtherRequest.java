/*
 * Fetches the next page of deals for the current category and search text in the background and
 * hands them one by one to the list adapter. The activity's shared flags coordinate the run:
 * can-send-request lets only one further request go at a time and is cleared when this task
 * starts, and stop-further-loading lets the activity cut delivery short. The page number is
 * written back to the activity. sendDealsRequest does the HTTP call and JSON parsing off the UI
 * thread, and onPostExecute reopens the gate only when a full page came back.
 */
package com.app.multideal;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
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
import org.json.JSONArray;

public class RemoteDealsFurtherRequest extends AsyncTask<Void, Deal, Boolean>{
	
	private String category;
	private String uuid;
	private int deal_request_size;
	private int returned_deals;
	private String research_text;
	private int page_request;
	
	private MainActivity context;
	private JSONArray Json_deals_array;
	private JSONArray Json_response_array;	
	
	CustomDealAdapter adapter;
	
	/**
	 * Shows the footer spinner at once on the calling thread, but only while the activity still
	 * accepts a further request; page_request is the last page loaded and is incremented before
	 * use.
	 */
	public RemoteDealsFurtherRequest(Context cont, String category, String uuid, String research_text, CustomDealAdapter adapter, int deal_request_size, int page_request) {
		this.context = (MainActivity)cont;
		this.category = category;
		this.uuid = uuid;
		this.adapter = adapter;
		this.deal_request_size = deal_request_size;
		this.research_text = research_text;
		this.page_request = page_request;
		if(context.isCan_send_request())context.findViewById(R.id.loading_further_deals_wait_layout).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		List<Deal> deal_list;
		if(context.isCan_send_request()){
			
			// Advances to the next page and records it on the activity so the next task continues
			// from here; e.g. page 2 loaded before gives page 3 now.
			page_request++;
			context.setDeal_request_page(page_request);
			
			context.setStop_further_loading(false);
			// Closes the gate before the network call so a second trigger cannot start an
			// overlapping request; onPostExecute may reopen it.
			context.setCan_send_request(false);
			
			returned_deals = 0;
			deal_list = this.sendDealsRequest();
			if(deal_list != null){
				
				setReturned_deals(deal_list.size());
				for(Deal deal : deal_list) {
					// The activity can raise this flag while deals are still being handed over;
					// the flag is reset and the remaining deals are dropped.
					if(context.isStop_further_loading()){
						context.setStop_further_loading(false);
						return false;
					}
					publishProgress(deal);
			    }	
				return false;
				
			}else{
				// A null deal marks failure or an empty result; onProgressUpdate skips it, so
				// nothing is added.
				publishProgress(new Deal[]{null});
				return false;
			}
		}		
		// Reached only when another request holds the gate; the null result makes onPostExecute
		// leave the UI as it is.
		return null;
	}
	
	
	
	/**
	 * Sends the GET for one page and returns the parsed deals, or null on a non-200 status, the
	 * server's empty-result marker, or any exception while connecting or parsing. If the array
	 * holds only the result header, an empty list comes back.
	 */
	public List<Deal> sendDealsRequest(){
	
		String url = context.getString(R.string.server_link_prefix_json)+context.getString(R.string.json_link_get_deals_list);
		Map<String,String> para = new HashMap<String,String>();
		para.put("uuid", getUuid());
		para.put("category", getCategory());
		para.put("size", Integer.toString(deal_request_size));
		para.put("page", Integer.toString(page_request));
		para.put("search_string", getResearch_text());
		
		HttpGet deals_request = GenericHttpRequest.CreateHttpGetRequest(url, para);
		
		int timeoutConnection = 12000;
	    int timeoutSocket = 15000;

	    HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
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
	        
	        // The first array element describes the result, the following one holds the deals
	        while(reader.hasNext()) {
	        	
	        	if(x==0){
	        		djr = gson.fromJson(reader, DealJsonResponse.class);
	        		if(djr.getResult_type().equals(context.getString(R.string.deal_request_empty_response))){
	        			return null;
	        		}else{x++;}
	        	}else{
	        		// If more than one deal array follows the header, each replaces the list, so
	        		// the last one wins.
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
	
	
	
	protected void onProgressUpdate(Deal... deal) {
		
		if(!context.isStop_further_loading()){
			if(deal[0] != null)adapter.add(deal[0]);
		}else{
			return;
		}
		
    }
	
	
	
	protected void onPostExecute(Boolean result) {
		
		if(result == null)return;
		context.findViewById(R.id.loading_further_deals_wait_layout).setVisibility(View.GONE);
		
		// Compares against the activity's current request size: 20 deals for a size of 20 allows
		// another request, 12 of 20 keeps the gate closed.
		if(getReturned_deals() == context.getDeal_request_size()) context.setCan_send_request(true);
		
		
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

	public JSONArray getJson_deals_array() {
		return Json_deals_array;
	}

	public void setJson_deals_array(JSONArray json_deals_array) {
		Json_deals_array = json_deals_array;
	}

	public JSONArray getJson_response_array() {
		return Json_response_array;
	}

	public void setJson_response_array(JSONArray json_response_array) {
		Json_response_array = json_response_array;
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
