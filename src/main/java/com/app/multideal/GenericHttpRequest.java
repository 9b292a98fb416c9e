/*
 * Static helpers that build Apache HttpClient GET requests from a base URL plus a parameter map,
 * and execute them with given timeouts. The two CreateHttpGetRequest overloads join the parameters
 * into a query string, then pass the link through URL and the multi-argument URI constructor so
 * that illegal characters are percent-quoted. sendHttpGetRequest then runs the request and returns
 * the body as one string. Every failure is reported by returning null instead of throwing, so
 * callers must null-check both steps.
 */
package com.app.multideal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GenericHttpRequest {

	public static HttpGet CreateHttpGetRequest(String url, Map<String, String> parameters){
		
		String link = url+"?";

		//Create iterator on parameters
		Iterator<String> param_iterator = parameters.keySet().iterator();
		int param_counter = 0;
		
		while (param_iterator.hasNext()){
			
			String key = param_iterator.next();
			String value = parameters.get(key); 
			
			if (param_counter == 0){
				link += key+"="+value;
			}else{
				link += "&"+key+"="+value;
			}
			param_counter++;
		}
		
		URL formatted_url = null;
		
		try {
			URL parsed_url = new URL(link);
			URI uri = new URI(parsed_url.getProtocol(), parsed_url.getUserInfo(), parsed_url.getHost(), parsed_url.getPort(), parsed_url.getPath(), parsed_url.getQuery(), parsed_url.getRef());
			formatted_url = uri.toURL();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return new HttpGet(formatted_url.toString());
	}
	
	/**
	 * Builds the link the same way as the Map overload. When print_link is true, it also writes
	 * the final quoted URL to standard output.
	 */
	public static HttpGet CreateHttpGetRequest(String url, HashMap<String, String> parameters, boolean print_link){
		String link = url+"?";

		//Create iterator on parameters
		Iterator<String> param_iterator = parameters.keySet().iterator();
		int param_counter = 0;
		
		while (param_iterator.hasNext()){
			
			String key = param_iterator.next();
			String value = parameters.get(key); 
			
			if (param_counter == 0){
				link += key+"="+value;
			}else{
				link += "&"+key+"="+value;
			}
			param_counter++;
		}
		
		URL formatted_url = null;
		
		try {
			URL parsed_url = new URL(link);
			URI uri = new URI(parsed_url.getProtocol(), parsed_url.getUserInfo(), parsed_url.getHost(), parsed_url.getPort(), parsed_url.getPath(), parsed_url.getQuery(), parsed_url.getRef());
			formatted_url = uri.toURL();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		
		if (print_link){
			System.out.println(formatted_url.toString());
		}
		
		return new HttpGet(formatted_url.toString());
	}

	/**
	 * Both timeouts are in milliseconds and apply to a new DefaultHttpClient created on each call.
	 * A 200 response returns its body. An empty 200 body returns "". Any other status, a timeout
	 * or an I/O error returns null.
	 */
	public static String sendHttpGetRequest(HttpGet httpGet, int timeoutConnection, int timeoutSocket){
		String response_body = "";
		HttpParams httpParameters = new BasicHttpParams();
		
		//Set the timeout in milliseconds until a connection is established
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		//Set the default socket timeout (SO_TIMEOUT)
		//In milliseconds which is the timeout for waiting for data
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				
				HttpEntity entity = response.getEntity();
				InputStream input_stream = entity.getContent();
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(input_stream));
				String line;
				
				// readLine strips line terminators, so a body of "a\nb" comes back as "ab". Bytes
				// are decoded with the platform default charset.
				while((line = reader.readLine()) != null) {
					response_body += line;
				}
				
				entity.consumeContent();
				
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return response_body;
	}
}
