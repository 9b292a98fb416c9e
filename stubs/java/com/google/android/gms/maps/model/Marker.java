// Stand-in for Google Maps: a marker whose info window is the adapter's view, added to the map's view; clicking it calls the map's info window listener.
package com.google.android.gms.maps.model;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	public final BitmapDescriptor icon;
	private View window;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isInfoWindowShown() {
		return window != null;
	}

	public void showInfoWindow() {
		if (map.shown_marker != null)
			map.shown_marker.hideInfoWindow();
		if (map.info_window_adapter == null)
			return;
		View v = map.info_window_adapter.getInfoWindow(this);
		if (v == null)
			v = map.info_window_adapter.getInfoContents(this);
		if (v == null)
			return;
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		v.setOnClickListener(clicked -> {
			if (map.info_window_click_listener != null)
				map.info_window_click_listener.onInfoWindowClick(this);
		});
		// The adapter's live view is added centred on the map, unlike Google Maps, which draws it
		// as an image above the marker.
		map.view.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		window = v;
		map.shown_marker = this;
	}

	public void hideInfoWindow() {
		if (window != null)
			map.view.removeView(window);
		window = null;
		if (map.shown_marker == this)
			map.shown_marker = null;
	}
}
