// Stand-in for Google Maps: keeps camera (target, zoom) and markers, derives the visible region from them and the view size, shows info windows in its view.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public class GoogleMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public final FrameLayout view;
	public final List<Marker> markers = new ArrayList<Marker>();
	public LatLng target = new LatLng(0, 0);
	public float zoom = 2;
	public InfoWindowAdapter info_window_adapter;
	public OnInfoWindowClickListener info_window_click_listener;
	public Marker shown_marker;
	private final UiSettings ui_settings = new UiSettings();

	GoogleMap(FrameLayout view) {
		this.view = view;
	}

	// degrees of longitude per pixel at a zoom level (256 dp world tile at zoom 0)
	private double degreesPerPixel(double z) {
		return 360 / (256 * view.getResources().getDisplayMetrics().density * Math.pow(2, z));
	}

	private int width() {
		return view.getWidth() > 0 ? view.getWidth() : 256;
	}

	private int height() {
		return view.getHeight() > 0 ? view.getHeight() : 256;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			target = update.target;
			zoom = update.zoom;
			return;
		}
		LatLngBounds b = update.bounds;
		target = b.getCenter();
		// Google Maps throws IllegalStateException for newLatLngBounds before the map is laid out;
		// this stub instead assumes a 256-pixel view.
		double d = Math.max((b.northeast.longitude - b.southwest.longitude) / Math.max(width() - 2 * update.padding, 1),
				(b.northeast.latitude - b.southwest.latitude) / Math.max(height() - 2 * update.padding, 1));
		zoom = d > 0 ? (float) Math.max(2, Math.min(21, Math.log(degreesPerPixel(0) / d) / Math.log(2))) : 21;
	}

	/**
	 * Moves at once, unlike Google Maps, which animates the camera.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		double d = degreesPerPixel(zoom);
		// Latitude spans linearly here, unlike the Mercator projection of Google Maps.
		double half_lat = height() * d / 2, half_lng = width() * d / 2;
		return new Projection(new VisibleRegion(new LatLngBounds(
				new LatLng(target.latitude - half_lat, target.longitude - half_lng),
				new LatLng(target.latitude + half_lat, target.longitude + half_lng))));
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		if (shown_marker != null)
			shown_marker.hideInfoWindow();
		markers.clear();
	}

	// fires once the view has been laid out
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		final Runnable fire = () -> callback.onMapLoaded();
		if (view.isLaidOut()) {
			view.post(fire);
			return;
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				view.post(fire);
			}
		});
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		info_window_adapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		info_window_click_listener = listener;
	}

	/**
	 * Ignored here; Google Maps turns on its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return ui_settings;
	}
}
