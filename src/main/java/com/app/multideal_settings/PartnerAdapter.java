/*
 * Binds Partner objects to list rows that show a name, a deal count and a logo loaded through
 * Picasso, plus a checkbox when the partner's program is selectable. Ticking a checkbox sets the
 * partner's selected flag, changes the selection count kept in MainActivity.user_settings, and
 * keeps a "select all" checkbox in the hosting activity in step. New rows are inflated and their
 * child views cached in a ViewHolder stored as the view's tag, and recycled rows take the holder
 * back from that tag.
 */
package com.app.multideal_settings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.multideal.MainActivity;
import com.app.multideal.Partner;
import com.app.multideal.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PartnerAdapter extends ArrayAdapter<Partner>{

	Context context;
	int layout_row_reference;
	/**
	 * A single field reassigned on every getView call, so it only refers to the holder of the row
	 * being bound.
	 */
	ViewHolder viewHolder;
	List<Partner> partner_list;
	
	public PartnerAdapter(Context context, int partner_row_resource_id, List<Partner> partner_list) {

			super(context, partner_row_resource_id, partner_list);
    		
    		this.context = context;
    		this.partner_list = partner_list;
			viewHolder = null;
			layout_row_reference = partner_row_resource_id;
		
    	}
    	
    	//STRUTTURE
    	public class ViewHolder {
    		
    		public TextView partner_name;
    		public TextView deals_number;
    		public CheckBox partner_cb;
    		public ImageView partner_logo;
    	}
    	
    	/**
    	 * The initializer runs while the adapter is constructed and reads the static
    	 * MainActivity.user_settings, so that object must be set before any PartnerAdapter is
    	 * created.
    	 */
    	String partners = MainActivity.user_settings.getPartners_name_list();
    	    	
    	@Override
    	public View getView(final int pos, View v, ViewGroup root) {
    		
    		// The bound partner is looked up by position on every call, whether the row is new or
    		// recycled.
    		final Partner partner = getItem(pos);
    		
        	if (v == null) {

        		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = inflater.inflate(layout_row_reference, null);
        		
        		viewHolder = new ViewHolder();
    			
    			viewHolder.partner_name = (TextView)v.findViewById(R.id.partner_name);
    			viewHolder.deals_number = (TextView)v.findViewById(R.id.deals_number);
    			            			
    			//Se il programma sul quale si basa il partner può essere scelto come programma dall'utente viene 
    			//creata una checkbox
    			if(partner.isSelectable_program()) {
    				
    				viewHolder.partner_cb = (CheckBox)v.findViewById(R.id.partner_check_box);
        			    			
        			viewHolder.partner_cb.setOnClickListener( new View.OnClickListener() {  
        				
        				@Override
        				public void onClick(View v) {
        						        					
        					CheckBox cb = (CheckBox) v ;  
        				    if(cb.isChecked()) {
        				    	
        				    	// Example: with 5 rows and 4 already selected, ticking another
        				    	// raises the count to 5, which equals getCount(), so "select all"
        				    	// is ticked.
        				    	getItem(pos).setSelected(true);
        				    	MainActivity.user_settings.setNum_partners_selected(MainActivity.user_settings.getNum_partners_selected()+1);
        				    	//Se tutti i partner risultano selezionati viene spuntata anche la casella "seleziona tutti"
        				    	if (MainActivity.user_settings.getNum_partners_selected() == getCount()) {
        				    		
        				    		// The context is cast to Activity, so the adapter must be
        				    		// created with an Activity whose layout contains
        				    		// select_all_box.
        				    		CheckBox select_all_cb = (CheckBox)((Activity)context).findViewById(R.id.select_all_box);
        				    		select_all_cb.setChecked(true);
        				    		
        				    	}
        				    	
        				    } 
        				    else {
        				    	
        				    	getItem(pos).setSelected(false);
        				    	// Unticking any partner clears "select all" directly, with no
        				    	// count comparison.
        				    	MainActivity.user_settings.setNum_partners_selected(MainActivity.user_settings.getNum_partners_selected()-1);
        				    	        				    	
        				    	CheckBox select_all_cb = (CheckBox)((Activity)context).findViewById(R.id.select_all_box);
    				    		select_all_cb.setChecked(false);
        				    	        				    	
        				    }  

        				}    
        				
        			});
    				
    			}
        		
        		viewHolder.partner_logo = (ImageView)v.findViewById(R.id.partner_logo);
        		  
        		v.setTag(viewHolder);
        		
        	} else { 
        		
        		viewHolder = (ViewHolder)v.getTag();
        		
        	}
        	        	
        	viewHolder.partner_name.setText(partner.getName());
        	// Selectable partners get a label resource before their product count, and other
        	// partners show getProducts_number() alone.
        	if (partner.isSelectable_program()) viewHolder.deals_number.setText(context.getString(R.string.deals_available_for_partner) + partner.getProducts_number());
    		else viewHolder.deals_number.setText(partner.getProducts_number());
            
        	 
        	if (partner.isSelectable_program()) {
        		
        		// The checked state is set from the model on every bind, so a recycled row shows
        		// this partner's selection and not the previous one's.
        		if (partner.isSelected()) viewHolder.partner_cb.setChecked(true);
            	else viewHolder.partner_cb.setChecked(false);
        		
        	}
        	
        	//per caricare il logo del partner
        	Picasso.with(context)
			.load(partner.getImage_url())
			.placeholder(R.drawable.loading_deal) 
			.tag(context)
			.error(context.getResources().getDrawable(R.drawable.loading_deal_failed))
	    	.into(viewHolder.partner_logo);
        	      	
            return v;  
            
    	}
    	
    
}
