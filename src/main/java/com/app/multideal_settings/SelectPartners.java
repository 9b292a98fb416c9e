/*
 * Loads two partner lists into PartnerAdapters through RemotePartnersRequest: partners the user
 * can tick go into sp_list and other partners into gp_list. A select-all box ticks or unticks
 * every entry at once. Confirming, or pressing back once loading is over, joins the ticked
 * partners into an id list and a name list, stores both in MainActivity.user_settings, then starts
 * PriceRangeLimit for the user's city. While offline, the request is put off by flagging the
 * ConnectionController with this screen's index, and the reload view retries in the same way.
 */
package com.app.multideal_settings;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.ConnectionController;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.MainActivity;
import com.app.multideal.Partner;
import com.app.multideal.R;

import java.util.ArrayList;
import java.util.List;

public class SelectPartners extends MDSherlockActivity {
	
	private ActionBar action_bar;
	/**
	 * sp_list's Partner objects carry the selected flag that savePartnerList and the select-all
	 * box read and write.
	 */
	public List<Partner> sp_list;
	public List<Partner> gp_list;
	private PartnerAdapter sp_adapter;
	private PartnerAdapter gp_adapter; 
		 
	ConnectionController connection_controller;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
	    setContentView(R.layout.select_partners);
	    
	    if(MainActivity.user_settings == null){
	    	finish();
	    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    	return;
	    }
	    
	    action_bar = getSupportActionBar();
	    
	    action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    
	    action_bar.setCustomView(R.layout.act_bar_text_select_all); 
		
	    TextView title = (TextView)findViewById(R.id.text_actionbar_title);
	    
	    title.setText(R.string.select_partners_action_bar_title);   
	    
	    setSelectAllPartnerListener();
	   
	    sp_list = new ArrayList<Partner>();
	    gp_list = new ArrayList<Partner>();
		    
	    // The adapters are built over the lists before the request starts, so the request can fill
	    // these same lists.
	    sp_adapter = new PartnerAdapter(this, R.layout.selectable_partner_row, sp_list);
	    gp_adapter = new PartnerAdapter(this, R.layout.other_partners_row, gp_list);
	    
	    setListenerForConfirmButton();
	    
	    setReloadListener();
	    
	    connection_controller = super.getConnection_controller();
		     
	    registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

	    // When offline, the controller is flagged to launch the request later for the activity
	    // with index SELECT_PARTNERS.
	    if(connection_controller.isOnline(this)){
			LaunchRemotePartnersRequest();
		} else {
			connection_controller.setLaunch_requested(true);
			// the index of this activity for the connection controller
			connection_controller.setCalling_activity_index(connection_controller.SELECT_PARTNERS);
		}
	}
	
	@Override
	protected void onStart(){
		 super.onStart();
		 registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		 // The index is set again on every start, not only when a launch has been put off.
		 connection_controller.setCalling_activity_index(connection_controller.SELECT_PARTNERS);
	}
	
	
	public void LaunchRemotePartnersRequest(){
		// Hidden before each attempt; only the request can make the reload view visible again.
		findViewById(R.id.reload_layout).setVisibility(View.GONE);
		
    	RemotePartnersRequest partner_request  = new RemotePartnersRequest(this, sp_adapter, gp_adapter, sp_list, gp_list, R.id.selectable_partner_list, R.id.other_partner_list);
    	// It requests the partners for sp_list and gp_list
    	partner_request.execute();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		 return true;
	} 
	
	 
	private void setListenerForConfirmButton(){
		Button confirm_partners_button = (Button) findViewById(R.id.confirm_partners_button);
		confirm_partners_button.setOnClickListener(new OnClickListener (){

			public void onClick(View v) {
				boolean ok = savePartnerList();
					
				if(ok){
					PriceRangeLimit limit_request = new PriceRangeLimit(SelectPartners.this);
			    	// Runs only after a successful save; the user's city is passed as the only
			    	// argument.
			    	limit_request.execute(new String[]{MainActivity.user_settings.getCity()});
				} 
			}
		});	
	}
	    
	    
	private boolean savePartnerList(){
		// Ids are joined with a bare comma and names with a comma and a space. For example, with
		// partners 3 A, 5 B and 9 C, and 3 and 9 ticked, the result is 3,9 and A, C.
		String partners_id = "";
		String partners_name = "";
		int num_selected_partners = 0;
		// The loop bound comes from the adapter while the items come from sp_list, which the
		// adapter was built over.
		for(int i = 0; i < sp_adapter.getCount(); i++){
			if(sp_list.get(i).isSelected()){
				if(partners_id.equals("")){
					partners_id = sp_list.get(i).getId();
					partners_name = sp_list.get(i).getName();
				}else {
					partners_id = partners_id+","+sp_list.get(i).getId();
					partners_name = partners_name+", "+sp_list.get(i).getName();
				}
				num_selected_partners++;
			}

		}
		
		boolean saved = true;
			
		// With nothing ticked, a warning dialog is shown, false is returned and the settings are
		// left as they were.
		if(num_selected_partners == 0){
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			
			dlgAlert.setTitle(getString(R.string.warning_empty_partners));
			dlgAlert.setMessage(getString(R.string.error_no_partner_selected));
			dlgAlert.setPositiveButton(getString(R.string.ok_label), null);
			
			dlgAlert.create().show();
			saved = false;
		} else {
			// With every partner ticked, both stored lists become the default_partners string
			// instead of the join; with 3 of 3 ticked above, neither 3,5,9 nor A, B, C is stored.
			if(num_selected_partners == sp_list.size()){
				partners_id = getString(R.string.default_partners);
				partners_name = getString(R.string.default_partners);
			}
			MainActivity.user_settings.setPartners_code_list(partners_id);
		    MainActivity.user_settings.setPartners_name_list(partners_name);
		}
		
		return saved;
	}
	    
	    
	public void setSelectAllPartnerListener(){
		findViewById(R.id.select_all_box).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				if(((CheckBox)v).isChecked()){
					// Select-all also records the partner count in the settings, and unticking it
					// stores 0.
					MainActivity.user_settings.setNum_partners_selected(sp_adapter.getCount());
					for(int i = 0; i < sp_adapter.getCount(); i++){
						sp_list.get(i).setSelected(true); 
					}
					// Only the row views currently attached to the list are updated directly; the
					// selected flags in sp_list are set for every partner, on screen or not.
					for(int i = 0; i < ((ViewGroup)findViewById(R.id.selectable_partner_list)).getChildCount(); i++){
						final CheckBox nextChild = (CheckBox) ((ViewGroup) findViewById(R.id.selectable_partner_list)).getChildAt(i).findViewById(R.id.partner_check_box);
						nextChild.setChecked(true);
					}
				} else {
					MainActivity.user_settings.setNum_partners_selected(0);
					for(int i = 0; i < sp_adapter.getCount(); i++){
						sp_list.get(i).setSelected(false); 
					}
					for(int i = 0; i < ((ViewGroup)findViewById(R.id.selectable_partner_list)).getChildCount(); i++){
						final CheckBox nextChild = (CheckBox) ((ViewGroup) findViewById(R.id.selectable_partner_list)).getChildAt(i).findViewById(R.id.partner_check_box);
						nextChild.setChecked(false);
					}		
				}
			}
			
		});
	}
	    
	 public void CallOnBackPressed(View view){
	    	onBackPressed();
	 }
	    
	 @Override
	 public void onBackPressed() {
	    	
		 // While the loading view is visible, back leaves without saving. Otherwise it acts like
		 // the confirm button and does not call finish itself.
		 if(findViewById(R.id.loading_partners_layout).getVisibility() == View.VISIBLE){
			 
			 finish();
			 overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		 } else {
			 boolean ok = savePartnerList();
			 if(ok){			
				 PriceRangeLimit limit_request = new PriceRangeLimit(this);
			     limit_request.execute(new String[]{MainActivity.user_settings.getCity()});
			 }
		 }
	 }
	    
	 private void setReloadListener(){
		 RelativeLayout reload_layout = (RelativeLayout) findViewById(R.id.reload_layout);
		 
		 reload_layout.setOnClickListener(new OnClickListener(){
		
			public void onClick(View v) {
				// A retry makes the same online check as onCreate.
				if(connection_controller.isOnline(SelectPartners.this)){
					LaunchRemotePartnersRequest();
				} else {
					connection_controller.setLaunch_requested(true);
					connection_controller.setCalling_activity_index(connection_controller.SELECT_PARTNERS);
				}
			}
	    	
		 });
	 }
}
