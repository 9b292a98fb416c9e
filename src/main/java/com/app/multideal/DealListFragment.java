package com.app.multideal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.List;

/**
 * Shows the deals held in MainActivity.deal_list and asks for the next page of deals as the user
 * scrolls near the end of the list.
 */
public class DealListFragment extends ListFragment implements AbsListView.OnScrollListener{

	//class attributes
	private int selected_position = 0;
	private List<Deal> deal_list;
	private CustomDealAdapter adapter;
	private ListView deal_list_view;
	//number of remaining items loaded before loading more deals
	private final int	remaining_loaded_deals = 20;
	//deal selection flag
	OnDealSelectedListener deal_selector_listener;
	//previous selected view
	View previous_selected_view = null;
	//swipe listener for removal
	SwipeDismissListViewTouchListener touchListener;
	
	public interface OnDealSelectedListener{
		
		//deal selection method
		public void onDealSelected(int position, String product_id, String product_name);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement OnDealSelectedListener, otherwise the cast below throws
		// ClassCastException.
		super.onAttach(activity);
		
		//add listener to activity when clicked item on list view
		deal_selector_listener = (OnDealSelectedListener) activity;
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.deal_list_view_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getListView() only works once onCreateView has returned, and the inflated layout must
		// contain a ListView with id android.R.id.list.
		deal_list_view = getListView();
		
		//enable single selection mode
		deal_list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		//create footer view for list view
		LayoutInflater footerInflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View deal_footer_view = footerInflater.inflate(R.layout.loading_further_deals_wait_layout, null);
		deal_footer_view.setId(R.string.loading_further_deals_wait_layout);
		
		//add footer view to the list view
		deal_list_view.addFooterView(deal_footer_view, null, false);
		
		//Get items from deal list in MainActivity
		deal_list = MainActivity.deal_list;

		//Create adapter after having saved the list
		adapter = new CustomDealAdapter(getActivity(), R.layout.deal_template, deal_list, deal_list_view);
	
		//Set up adapter for this activity
		setListAdapter(adapter);
		
		deal_list_view.setOnScrollListener(this);
		
		// This only builds the swipe listener. LaunchRemoteDealsRequest attaches it, and only
		// while the favorites category is shown.
		setSwipeListener();
		
		ShowHintView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//put the index of clicked deal in the fragment saved state
		outState.putInt(getString(R.string.deal_index_key), selected_position);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// onScroll fires many times during one scroll, so this flag is the only thing that stops a
		// new request from starting on each call.
		if (((MainActivity)getActivity()).isCan_send_request()){
			// totalItemCount also counts the footer view. For example, with 50 rows and the first
			// visible at index 35, 15 are left, which is under 20, so a request starts.
			if (totalItemCount - firstVisibleItem < remaining_loaded_deals){
			
				//load the next page of deals when few items remain below the visible ones
				new RemoteDealsFurtherRequest(getActivity(), MainActivity.user_settings.getCategory(), MainActivity.user_settings.getUuid(), MainActivity.user_settings.getResearch_text(), adapter, ((MainActivity)getActivity()).getDeal_request_size(), ((MainActivity)getActivity()).getDeal_request_page()).execute();
		
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//this method handle the item click listener for the generic list
		//save the index of the selected item then launch the product activity or fragment
		selected_position = position;
		
		// The position is passed through unchanged, and the id and name come from the same adapter
		// row.
		deal_selector_listener.onDealSelected(position, adapter.getItem(position).getProduct_id(), adapter.getItem(position).getProduct_name());
	}
	
	//this method will be invoked when the user taps on the category or reload button
	public void LaunchRemoteDealsRequest(){
		
		//if we are looking at the favorites, we add the swipe listener, if we are looking at another category,
		//we remove it
		if (MainActivity.user_settings.getCategory().equals(getString(R.string.category_favorites))){
			// Swipe to dismiss removes favorites, so it is attached only while the favorites
			// category is shown.
			deal_list_view.setOnTouchListener(touchListener);
		}else{
			deal_list_view.setOnTouchListener(null);
		}
				
		//set the request page as zero since it is a new request
		((MainActivity)getActivity()).setDeal_request_page(0);
				
		//reset deals request flag to false to not send another request
		((MainActivity)getActivity()).setCan_send_request(false);
				
		//in order to reload the deals , the empty response view must be not visible
		this.getView().findViewById(R.id.empty_response_layout).setVisibility(View.GONE);
		this.getView().findViewById(R.id.favourites_empty_response_layout).setVisibility(View.GONE);
				
		//activate the loading deals layout
		this.getActivity().findViewById(R.id.loading_deals_layout).setVisibility(View.VISIBLE);
				
		//activate the loading deals spinner
		this.getActivity().findViewById(R.id.loading_layout_spinner).setVisibility(View.VISIBLE);
		
		//deactivate the reload deals button
		this.getActivity().findViewById(R.id.reload_deals_layout).setVisibility(View.GONE);
				
		//reactivate menu button
		this.getActivity().findViewById(R.id.open_settings).setClickable(true);
				
		// This runs after the page is reset to 0 and the request flag is cleared, so scrolling
		// cannot start a further request before the first page arrives.
		new RemoteDealsRequest(getActivity(), MainActivity.user_settings.getCategory(), MainActivity.user_settings.getUuid(), MainActivity.user_settings.getResearch_text(), ((MainActivity)getActivity()).getDeal_request_size(), adapter).execute();
	}
	
	private void setSwipeListener(){
		// getView() is not null here because this method is only called from onActivityCreated.
		touchListener = new SwipeDismissListViewTouchListener((ListView)getView().findViewById(android.R.id.list), new SwipeDismissListViewTouchListener.DismissCallbacks() {
			@Override
			public boolean canDismiss(int position) {
				// Every row in the favorites list may be swiped away.
				return true;
			}

			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {

				// Positions arrive highest first, so removing one row does not shift the indexes
				// of the rows still to be handled.
				for (int position : reverseSortedPositions) {
					adapter.getItem(position).setFavorite(false);
					// The SQLite row is deleted before adapter.remove, while getItem(position)
					// still returns this deal.
					MainActivity.SQLITE_MANAGER.DeleteFavorite(adapter.getItem(position).getProduct_id());
					adapter.remove(adapter.getItem(position));
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The hint appears whenever the preference is absent. Only its presence is checked, not its
	 * value.
	 */
	private void ShowHintView(){
		
		// This is final so the click listener below can use the same preferences object.
		final SharedPreferences preferences =  getActivity().getSharedPreferences(getString(R.string.preferences_key), Context.MODE_PRIVATE);

		String show_hint = preferences.getString(getString(R.string.show_menu_hint_key), null);
		
		//if this preference wasn't set it means that we have to show the hint view

		if (show_hint == null){
			//get the hint layout and make it visible
			getView().findViewById(R.id.hint_menu_and_settings).setVisibility(View.VISIBLE);
		}
		
		//get confirm button for the hint view and set the click listener
		getView().findViewById(R.id.confirm_menu_hint_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Check if the checkbox is selected, if it is, mark the show_menu_hint_key as checked and save preference
				if (((CheckBox)getView().findViewById(R.id.dont_show_again_menu_hint)).isChecked()){
					
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(getString(R.string.show_menu_hint_key), getString(R.string.checked));
					// commit() writes to disk synchronously before returning.
					editor.commit();
				}
				
				// The hint is hidden on every confirm, but it stays hidden on later launches only
				// if the checkbox was ticked.
				getView().findViewById(R.id.hint_menu_and_settings).setVisibility(View.GONE);
			}
		});
	
	}
	
	public CustomDealAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(CustomDealAdapter adapter) {
		this.adapter = adapter;
	}
	
}
