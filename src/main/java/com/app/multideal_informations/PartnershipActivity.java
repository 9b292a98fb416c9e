/*
 * Shows a partnership screen with a partner list and two image buttons that open an email composer
 * with a preset subject. onCreate builds an empty list and a PartnerAdapter over it. It then
 * either runs RemotePartnersRequest, which receives both, or, when offline, marks a pending launch
 * on the shared ConnectionController so the request can be started once connectivity returns. The
 * controller is registered for connectivity broadcasts and told which activity is current on each
 * start. Leaving the screen finishes it with a slide animation.
 */
package com.app.multideal_informations;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.ConnectionController;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.Partner;
import com.app.multideal.R;
import com.app.multideal_settings.PartnerAdapter;
import com.app.multideal_settings.RemotePartnersRequest;

import java.util.ArrayList;
import java.util.List;

public class PartnershipActivity extends MDSherlockActivity {

	
	private ActionBar action_bar;
	
    ConnectionController connection_controller; 
		
	PartnerAdapter gp_adapter;
	/**
	 * The same list instance goes to the adapter and to RemotePartnersRequest, so both work on one
	 * set of partners.
	 */
	List<Partner> gp_list;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.partnership);
		
		action_bar = getSupportActionBar();
		
		setImageButtonListeners();
		
		gp_list = new ArrayList<Partner>();
		
		// The adapter must exist before LaunchRemotePartnersRequest runs, because the request is
		// built with it.
		gp_adapter = new PartnerAdapter(this, R.layout.other_partners_row, gp_list);
		
		
		connection_controller = super.getConnection_controller();
		registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		//Se non è presente una connessione a internet ne viene registrata una per la chiamata della attività (LaunchRemotePartnersRequest)
		//quando la connessione viene ristabilita
		if (!connection_controller.isOnline(this)) {
			// Only records that a launch is wanted; the request itself is not started here.
			connection_controller.setLaunch_requested(true);
			// The index tells the controller which activity asked for the pending launch.
			connection_controller.setCalling_activity_index(connection_controller.PARTNERSHIP_ACTIVITY);
		} else this.LaunchRemotePartnersRequest();
		
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The index is set again on every start so the controller's current activity points back
		// here after returning from another screen.
		connection_controller.setCalling_activity_index(connection_controller.PARTNERSHIP_ACTIVITY);
	}
	
	public void LaunchRemotePartnersRequest() {
		
		// The request is built with this activity, the shared adapter and list, and the layout id
		// it works in; it runs asynchronously through execute.
		RemotePartnersRequest r_p_req = new RemotePartnersRequest(this, null, gp_adapter, null, gp_list, 0, R.id.partnership_layout);
		r_p_req.execute();
	
	}

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The standard title is replaced by a custom view, and its text view is looked up only
        // after the custom view has been set.
        action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action_bar.setCustomView(R.layout.act_bar_text);
		
		TextView act_bar_title = (TextView)findViewById(R.id.text_actionbar_title);
		act_bar_title.setText(R.string.partnership_action_bar_title); 
        
		return true;
 
    }	
	
	
	private void setImageButtonListeners() {
		
		//il bottone sulla view nell'activity, selezionando il quale si apre un' activity di contatto mail
		ImageView promote_deals_image = (ImageView)findViewById(R.id.promote_your_deals_image);
		promote_deals_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent info_deals_intent = new Intent(Intent.ACTION_SENDTO);
				// The address and subject are passed through Uri.encode so spaces and symbols
				// survive in the mailto URI. For example, a subject "Promote deals" becomes
				// "Promote%20deals".
				String uri_address = "mailto:" +  Uri.encode(getString(R.string.info_contact_us_mail)) + 
						"?subject=" + Uri.encode(getString(R.string.promote_activity_info_subject));
				Uri uri = Uri.parse(uri_address);
				
				info_deals_intent.setType("plain/text");
				info_deals_intent.setData(uri);
				
				// resolveActivity returns null when no installed app handles ACTION_SENDTO with
				// this URI. The click then does nothing instead of calling startActivity.
				if (info_deals_intent.resolveActivity(getPackageManager()) != null) {
					
					startActivity(info_deals_intent);	
					
				}
				
			}
			
		});
		
		// Same email flow as above; only the subject resource differs.
		ImageView become_partner = (ImageView)findViewById(R.id.become_partner_image);
		become_partner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent info_deals_intent = new Intent(Intent.ACTION_SENDTO);
				String uri_address = "mailto:" +  Uri.encode(getString(R.string.info_contact_us_mail)) + 
						"?subject=" + Uri.encode(getString(R.string.become_partner_info_subject));
				Uri uri = Uri.parse(uri_address);
				
				info_deals_intent.setType("plain/text");
				info_deals_intent.setData(uri);
				
				if (info_deals_intent.resolveActivity(getPackageManager()) != null) {
					
					startActivity(info_deals_intent);	
					
				}
				
			}
			
		});
		
	}
	
	
	/**
	 * Has the public (View) signature used by XML onClick handlers, and routes to onBackPressed so
	 * every exit plays the same animation.
	 */
	public void CallOnBackPressed(View view) {
		
		this.onBackPressed();
	
	}
	
	@Override
	public void onBackPressed () {
		
		this.finish();
		// Called right after finish so the closing uses the slide animation instead of the
		// default.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		
	}
	
}
