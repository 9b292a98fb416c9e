/*
 * Shows one deal as a marker on a Google map, rebuilding the deal from intent extras in onCreate,
 * centring the camera on it and opening its info window straight away. The inner adapter fills one
 * inflated view with the merchant or product name and the prices each time the map asks for info
 * contents. Tapping that window opens the deal's redirect link in a browser, with the product id
 * as a query parameter. onStart registers a connectivity receiver and reports analytics start;
 * onStop reports the stop and unregisters the receiver.
 */
package com.app.multideal;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ShowDealOnMapActivity extends SherlockFragmentActivity {

	/** GOOGLE MAP **/
	private GoogleMap map;

	/**
	 * Filled once in onCreate from intent extras and read afterwards by the action bar title, the
	 * info-window adapter and the click listener, so all three show the same deal.
	 */
	private Deal selected_deal;

	/** connection watchdog **/
	private ConnectionController connection_controller;

	/** ACTION_BAR **/
	private ActionBar action_bar;

	/** ON CREATE **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_deal_on_map);

		// action_bar_text
		action_bar = getSupportActionBar();

		/**
		 * RETRIEVE selectd_deal from previous activity
		 **/
		selected_deal = new Deal();
		selected_deal.setProduct_name(getIntent().getStringExtra(getString(R.string.deal_map_name_key)));
		selected_deal.setProduct_id(getIntent().getStringExtra(getString(R.string.deal_map_id_key)));
		// A missing latitude or longitude extra falls back to 0, so the marker and camera would
		// land on coordinate 0 for that axis.
		selected_deal.setLatitude(getIntent().getDoubleExtra(getString(R.string.deal_map_lat_key), 0));
		selected_deal.setLongitude(getIntent().getDoubleExtra(getString(R.string.deal_map_lng_key), 0));
		selected_deal.setMerchant_name(getIntent().getStringExtra(getString(R.string.deal_map_merchant_key)));
		selected_deal.setProduct_price(getIntent().getStringExtra(getString(R.string.deal_map_price_key)));
		selected_deal.setProduct_price_old(getIntent().getStringExtra(getString(R.string.deal_map_price_old_key)));
		selected_deal.setPrice_currency(getIntent().getStringExtra(getString(R.string.deal_map_currency_key)));
		selected_deal.setPrice_discount(getIntent().getStringExtra(getString(R.string.deal_map_discount_key)));

		/** set GOOGLE MAP INTERFACE **/
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		LatLng deal_coordinates = new LatLng(selected_deal.getLatitude(), selected_deal.getLongitude());

		// custom marker info
		map.setInfoWindowAdapter(new CustomMarker());

		// set MAP STUFF
		Marker marker = map.addMarker(new MarkerOptions().position(deal_coordinates).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
		// Zoom level 11 is passed together with the target, so centring and zoom happen in one
		// move without animation.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(deal_coordinates, 11));
		map.getUiSettings().setMyLocationButtonEnabled(true);
		// set visible MARKER INFO-WINDOW
		marker.showInfoWindow();

		// set LISTENER
		setInfoWindowClickListener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		// for monitor network changes
		connection_controller = new ConnectionController(this);
		// A new receiver is created on every onStart, so the field always holds the one registered
		// most recently, which is the one onStop unregisters.
		registerReceiver(connection_controller, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** SET actionbar_title **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Setting only DISPLAY_SHOW_CUSTOM replaces the default title and home views with the
		// act_bar_text layout set just below, whose title view is then looked up and given the
		// product name.
		action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action_bar.setCustomView(R.layout.act_bar_text);
		((TextView) findViewById(R.id.text_actionbar_title)).setText(selected_deal.getProduct_name());

		return true;
	}

	/**
	 * set clickListener in order to show selected deal in BROWSER
	 * 
	 * @return void
	 */
	private void setInfoWindowClickListener() {

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				// The redirect link comes from a string resource and the product id is appended as
				// the id query parameter, so id 42 gives the link followed by "?id=42".
				String uri_address = getString(R.string.link_deal_redirect) + "?id=" + selected_deal.getProduct_id();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri_address));
				startActivity(browserIntent);
				// Called right after startActivity so the slide-in-from-right transition applies
				// to opening the browser.
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	/**
	 * CALLBACK for ACTION_BAR BACK_BUTTON see xml file of ACTION_BAR for the
	 * relative callback
	 */
	public void CallOnBackPressed(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The slide directions are the reverse of those used when opening the browser, so leaving
		// this screen slides back the other way.
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		// unregister network-change monitor
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is caught and logged so onStop still completes.
			unregisterReceiver(connection_controller);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the activity's selected_deal rather than the marker it is given, so it shows the same
	 * deal whichever marker asks.
	 */
	private class CustomMarker implements GoogleMap.InfoWindowAdapter {

		private final View custom_marker_view;

		public CustomMarker() {

			// One view is inflated with no parent and reused for every info-window request, so
			// each call has to overwrite every field, including paint flags, left by the previous
			// one.
			custom_marker_view = getLayoutInflater().inflate(R.layout.custom_marker_layout, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default window frame and makes the map call
			// getInfoContents for the inner content instead.
			return null;
		}

		/**
		 * this methods manually fill a generated custom marker-view
		 * 
		 */
		@Override
		public View getInfoContents(Marker marker) {

			// //////// SET TITLE /////////
			TextView tv_title = ((TextView) custom_marker_view.findViewById(R.id.snippet_deal_title));
			// When the merchant name equals the long not-available string, the product name is
			// used as the title instead.
			if (selected_deal.getMerchant_name().equals(getString(R.string.deal_field_not_available_long))) {
				tv_title.setText(selected_deal.getProduct_name());
			} else {
				tv_title.setText(selected_deal.getMerchant_name());
			}

			// ////////// SET OLD AND DISCOUNT PRICE /////////
			if (!(selected_deal.getProduct_price_old().equals(getString(R.string.deal_field_not_available)))) {
				// OLD PRICE
				((TextView) custom_marker_view.findViewById(R.id.snippet_product_price_old)).setText(selected_deal.getProduct_price_old() + selected_deal.getPrice_currency());
				((TextView) custom_marker_view.findViewById(R.id.snippet_product_price_old)).setPaintFlags(((TextView) custom_marker_view.findViewById(R.id.snippet_product_price_old)).getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				// DISCOUNT PRICE
				((TextView) custom_marker_view.findViewById(R.id.snippet_price_discount)).setText(selected_deal.getPrice_discount());

				// in case of N/A price
			} else {
				TextView product_price_old_text_view = ((TextView) custom_marker_view.findViewById(R.id.snippet_product_price_old));
				product_price_old_text_view.setText(getString(R.string.deal_field_not_available));
				// Clears only the strike-through an earlier call may have left on the reused view.
				product_price_old_text_view.setPaintFlags(product_price_old_text_view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				((TextView) custom_marker_view.findViewById(R.id.snippet_price_discount)).setText(getString(R.string.deal_field_not_available));
			}

			// ///////// SET PRICE /////////
			TextView tv_price = ((TextView) custom_marker_view.findViewById(R.id.snippet_product_price));
			// Price and currency are joined with no separator, so "19.90" and "€" show as
			// "19.90€".
			tv_price.setText(selected_deal.getProduct_price() + selected_deal.getPrice_currency());
			return custom_marker_view;
		}

	}

}
