/*
 * Sends a problem report typed by the user to a server. The email and description fields are
 * posted, together with the user's UUID taken from the launching intent, as a URL-encoded form.
 * The send button's listener is attached in onCreateOptionsMenu. It copies both fields into the
 * activity through setters, then runs SendProblemReport off the main thread. The task's boolean
 * result only chooses which toast is shown, and the activity finishes in both cases.
 */
package com.app.multideal_informations;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.ConnectionController;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ReportProblemActivity extends MDSherlockActivity {

	
	
	//Variabili per la gestione della action bar
	private ActionBar action_bar;
	
	//Variabili utili per la realizzazione di una richiesta al server
	private String user_email;
	private String problem_description;
	/**
	 * Filled in onCreate from the intent extras, so the launching intent must carry extras.
	 */
	private String user_uuid;
	
	ConnectionController connection_controller;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report_problem);
		
		connection_controller = super.getConnection_controller();
		
		Bundle extras = getIntent().getExtras();
		// Uses the same preference key resource, uuid_key, under which PriceRangeLimit stores the
		// registration UUID.
		user_uuid = extras.getString(getString(R.string.uuid_key));
		
		action_bar = getSupportActionBar();
						
					
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// The connectivity receiver is registered again on every start of the activity.
		registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action_bar.setCustomView(R.layout.act_bar_text);
		
		TextView act_bar_title = (TextView)findViewById(R.id.text_actionbar_title);
		act_bar_title.setText(R.string.report_problem_action_bar_title); 
        
		// The send button gets its listener only here, so it does nothing until the options menu
		// has been created.
		this.setConfirmSendingButtonListener();
        
		return true;
 
    }
	
    //Listener per il bottone di invio della segnalazione
	private void setConfirmSendingButtonListener() {
	
		Button confirm_sending_button = (Button)findViewById(R.id.send_problem);
		confirm_sending_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//Leggendo i valori delle textfields del layout
				EditText user_email_editText = (EditText)findViewById(R.id.user_email_textfield);
				// The text is copied into fields before the task starts, so the background thread
				// reads plain strings through the getters and never touches the views.
				setUser_email(user_email_editText.getText().toString());
				
				EditText problem_description_editText = (EditText)findViewById(R.id.user_problem_message);
				setProblem_description(problem_description_editText.getText().toString());
								
				
				SendProblemReport send_problem_req = new SendProblemReport();
				send_problem_req.execute();
				
			}

			
		});
		
	}

	
	public void CallOnBackPressed(View view) {
		
		this.onBackPressed();
		
	}
	
	
	@Override
	public void onBackPressed () {
		
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		
	}
	
	
	
	public String getUser_email() {
		return user_email;
	}
		
	public void setUser_email(String user_email) {
		this.user_email = user_email;
	}
			
	public String getProblem_description() {
		return problem_description;
	}

	public void setProblem_description(String problem_description) {
		this.problem_description = problem_description;
	}

	
	//AsyncTask per l'invio della richiesta al server
	
	private class SendProblemReport extends AsyncTask<Void, Void, Boolean> {

		
		@Override
	    protected Boolean doInBackground(Void... unused) {
			
			// The endpoint is the server prefix resource followed by the report path resource.
			String user_problem_report_link = getString(R.string.server_link_prefix_json) + getString(R.string.json_link_user_report);
			// These locals hold the form field names, not the values.
			String user_email_field = "user_email";
			String problem_description_field = "problem_description";
			String uuid_field = "uuid";
					
			HttpPost http_to_send = new HttpPost(user_problem_report_link);
			
	    	HttpClient client = new DefaultHttpClient(); 
	    	
	    	try { 
	    			    
	    		// The initial capacity of three matches the three fields sent.
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    	
		    	nameValuePairs.add(new BasicNameValuePair(user_email_field, getUser_email()));
		    	nameValuePairs.add(new BasicNameValuePair(problem_description_field, getProblem_description()));
		    	nameValuePairs.add(new BasicNameValuePair(uuid_field, user_uuid));
		    	
		    	
		    	// The pairs become a form body such as
		    	// "user_email=a%40b.it&problem_description=...&uuid=...", with each value
		    	// URL-encoded.
		    	http_to_send.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Only the response status is read. An error status or an exception yields false.
				if (client.execute(http_to_send).getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return false; 

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false; 
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return false;
			}
	    	
			return true;
				
		}
			
		
	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        
	        // Null is handled the same way as false and shows the error toast.
	        if (result == null || result == false) Toast.makeText(getBaseContext(), getString(R.string.error_message_sent_toast), Toast.LENGTH_SHORT).show(); 
	        else Toast.makeText(getBaseContext(), getString(R.string.message_sent_toast), Toast.LENGTH_SHORT).show(); 
	            	
    		// The screen closes after either toast, so after a failure the typed text is not kept
    		// here.
    		finish();
    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);      

	    }
			
	}
	
	
}
