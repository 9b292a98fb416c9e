/*
 * Renders a list of location strings as rows. Entries starting with '#' become section headers
 * that show only their second character, and all other entries show as plain items, each kind with
 * its own layout.
 */
package com.app.multideal_settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.multideal.R;

import java.util.ArrayList;

public class LocationCustomAdapter extends ArrayAdapter<String> {

	ArrayList<String> location_list;
	
	
	public LocationCustomAdapter(Context context, int text_view_resource_id, ArrayList<String> location_list) {

		super(context, text_view_resource_id, location_list);
    	this.location_list = location_list;
		
	}
		
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		View view;
		
		//Le voci che iniziano con '#' sono separatori di sezione: viene mostrato il carattere successivo
		if ( location_list.get(position).charAt(0) == '#' ) { 
																				
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new view is inflated on every call and the passed-in view is not reused, so a
			// header layout is never rebound as an item or the reverse.
			view = inflater.inflate(R.layout.location_list_separator, null);
		
			TextView section_item = (TextView)view.findViewById(R.id.location_list_separator);
			section_item.setText(Character.toString(location_list.get(position).charAt(1)));		
		
		} else {
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.location_list_item, null);
		
			TextView section_item = (TextView)view.findViewById(R.id.location_list_item);
			section_item.setText(location_list.get(position));	
		
		} 
		
		return view;
	}

}
