/*
 * Checks the two map screens against the stub server: ShowDealOnMapActivity, reached from a deal's
 * details, and MapActivity, reached from the list's map icon. Tests start MainActivity with a
 * registered user, follow each started activity with startNext, then read the GoogleMap's markers,
 * camera target and info-window view. openDealsMap seeds a last known network location in Milano
 * before the tap. Favourites saved on a details screen carry over to the favourites category of
 * both the list and the map.
 */
package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.multideal_settings.GeneralSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J9 (one deal on the map from its details) and J10 (the deals map from the list's map icon), from
 * the launcher with a user registered in Milano.
 */
public class DealMapsTest extends AppTestBase {

	/**
	 * Waits for more than one row so that openDetails has loaded deals to search.
	 */
	private MainActivity startMain() throws Exception {
		registerUser("IT", "Milano");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DealListFragment list = (DealListFragment) main.getSupportFragmentManager().findFragmentById(R.id.deals_list_fragment);
		waitFor(() -> list.getListView().getCount() > 1);
		return main;
	}

	/** Taps the list row of the named deal and builds the details screen it starts, loaded. */
	private static DealDetailsActivity openDetails(MainActivity main, String name) {
		DealListFragment fragment = (DealListFragment) main.getSupportFragmentManager().findFragmentById(R.id.deals_list_fragment);
		// A linear scan for the first item with exactly this name. The name must be among the
		// loaded deals, since the loop has no other exit.
		int position = 0;
		while (!fragment.getAdapter().getItem(position).getProduct_name().equals(name))
			position++;
		// A null view is passed with the position; the list's item-click listener is what starts
		// DealDetailsActivity.
		fragment.getListView().performItemClick(null, position, 0);
		// startNext builds the activity that the tap started, and loaded waits until its loading
		// layout is GONE.
		return loaded(startNext(main, DealDetailsActivity.class).get());
	}

	private static DealDetailsActivity loaded(DealDetailsActivity details) {
		waitFor(() -> details.findViewById(R.id.loading_deal_details_layout).getVisibility() == View.GONE);
		return details;
	}

	/**
	 * Both map screens host a SupportMapFragment; the id picks which one (map for a single deal,
	 * main_map for the deals map).
	 */
	private static GoogleMap map(FragmentActivity activity, int id) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	/** The phone's last network fix is in Milano's centre: the deals map opens there. */
	private void inMilano() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		// The same point the later test moves the camera back to when it returns over Milano.
		here.setLatitude(45.4642);
		here.setLongitude(9.19);
		// Set on the network provider, so it is that provider's last fix that the deals map reads.
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	private MapActivity openDealsMap(MainActivity main) {
		inMilano();
		main.findViewById(R.id.show_map).performClick();
		// The list activity finishes as the map opens, so the two screens replace each other
		// rather than stack.
		assertTrue(main.isFinishing());
		MapActivity map_activity = startNext(main, MapActivity.class).get();
		// Returns only once the first markers have been added.
		waitFor(() -> !map(map_activity, R.id.main_map).markers.isEmpty());
		return map_activity;
	}

	private static boolean pinned(Marker marker, int pin) {
		// Compares the icon bitmap's source resource with a pin drawable, which tells which
		// category pin a marker got.
		return shadowOf(marker.icon.bitmap).getCreatedFromResId() == pin;
	}

	@Test
	public void dealOnMapFromDetails() throws Exception {
		DealDetailsActivity details = openDetails(startMain(), "Pizza e birra per due");
		// The arrow is VISIBLE for a deal with coordinates; the next test shows it GONE for one
		// without.
		assertEquals(View.VISIBLE, details.findViewById(R.id.view_map_arrow).getVisibility());
		details.findViewById(R.id.go_to_map_linear_layout).performClick();
		ShowDealOnMapActivity on_map = startNext(details, ShowDealOnMapActivity.class).get();

		assertEquals("Pizza e birra per due", ((TextView) on_map.findViewById(R.id.text_actionbar_title)).getText().toString());
		GoogleMap map = map(on_map, R.id.map);
		assertEquals(1, map.markers.size());
		// The single marker and the camera target both sit on the deal's coordinates, compared to
		// nine decimals.
		assertEquals(45.4512, map.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(9.173, map.markers.get(0).getPosition().longitude, 1e-9);
		assertEquals(45.4512, map.target.latitude, 1e-9);
		assertEquals(9.173, map.target.longitude, 1e-9);
		// The info-window texts in order are merchant, price, old price and discount; 19.90
		// against 40 shows -50%.
		assertEquals(List.of("Pizzeria Il Forno", "19.90 $", "40 $", "-50%"), shownTexts(map.view));

		((View) map.view.findViewById(R.id.snippet_deal_title).getParent()).performClick();
		Intent browser = shadowOf(on_map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(SERVER + "/deal_redirect?id=101", browser.getDataString());
	}

	@Test
	public void dealOnMapWithoutMerchantOldPriceOrCoordinates() throws Exception {
		MainActivity main = startMain();
		DealDetailsActivity details = openDetails(main, "Trattamento viso");
		details.findViewById(R.id.go_to_map_linear_layout).performClick();
		GoogleMap map = map(startNext(details, ShowDealOnMapActivity.class).get(), R.id.map);
		// Here the deal's own name is in the first slot, and the missing old price and discount
		// show dashes.
		assertEquals(List.of("Trattamento viso", "35 $", "-", "-"), shownTexts(map.view));

		details = openDetails(main, "Weekend sul Lago di Como");
		// Without coordinates the arrow is GONE and tapping the map row starts nothing.
		assertEquals(View.GONE, details.findViewById(R.id.view_map_arrow).getVisibility());
		details.findViewById(R.id.go_to_map_linear_layout).performClick();
		assertEquals(null, shadowOf(details).getNextStartedActivity());

		// as a favourite it has no place on the favourites map
		details.findViewById(R.id.is_favourite).performClick();
		details.onBackPressed();
		MapActivity map_activity = openDealsMap(main);
		map_activity.findViewById(R.id.open_menu).performClick();
		map_activity.findViewById(R.id.Favorites_row).performClick();
		waitFor(() -> ShadowToast.showedToast("No deals found in this area."));
		assertTrue(map(map_activity, R.id.main_map).markers.isEmpty());
	}

	@Test
	public void dealsMapShowsTheVisibleDealsAndOpensTheirDetails() throws Exception {
		MapActivity map_activity = openDealsMap(startMain());
		GoogleMap map = map(map_activity, R.id.main_map);
		// the Milano deals in the first view around the centre (one lies east of it; national deals have no place)
		assertEquals(19, map.markers.size());
		// Marker titles hold deal ids; deals 101 and 106 check the restaurant and wellness pins.
		for (Marker marker : map.markers)
			if (marker.getTitle().equals("101"))
				assertTrue(pinned(marker, R.drawable.restaurant_pin));
			else if (marker.getTitle().equals("106"))
				assertTrue(pinned(marker, R.drawable.wellness_pin));
		// the camera frames the markers
		LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
		// The visible box must reach from latitude 45.4392 to 45.4932 while spanning under 0.2
		// degrees.
		assertTrue(shown.southwest.latitude < 45.4392 && shown.northeast.latitude > 45.4932);
		assertTrue(shown.northeast.latitude - shown.southwest.latitude < 0.2);

		Marker museum = null;
		for (Marker marker : map.markers)
			if (marker.getTitle().equals("122"))
				museum = marker;
		// Both images load through Picasso, so the wait is for each image view to hold a
		// PicassoDrawable before the texts are read.
		museum.showInfoWindow();
		waitFor(() -> map.view.findViewById(R.id.deal_image) != null
				&& ((ImageView) map.view.findViewById(R.id.deal_image)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable")
				&& ((ImageView) map.view.findViewById(R.id.program_image)).getDrawable() != null
				&& ((ImageView) map.view.findViewById(R.id.program_image)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
		assertEquals(List.of("Ingresso al museo della scienza", "12 $", "20 $", "-40%"), shownTexts(map.view));

		((View) map.view.findViewById(R.id.deal_image).getParent()).performClick();
		DealDetailsActivity details = loaded(startNext(map_activity, DealDetailsActivity.class).get());
		assertTrue(shownTexts(details.getWindow().getDecorView()).contains("Museo Scienza"));
	}

	@Test
	public void dealsMapMenuReloadSettingsAndList() throws Exception {
		MapActivity map_activity = openDealsMap(startMain());
		GoogleMap map = map(map_activity, R.id.main_map);

		map_activity.findViewById(R.id.open_menu).performClick();
		// The restaurants load starts here; the marker tapped below belongs to the list that was
		// shown before it.
		map_activity.findViewById(R.id.Restaurants_row).performClick();
		// a marker of the list before, tapped while the restaurants load: no window for it
		for (Marker marker : map.markers)
			if (marker.getTitle().equals("122"))
				marker.showInfoWindow();
		// The menu closes and the title changes at once; the markers follow when the 5 restaurants
		// arrive, each with the restaurant pin.
		assertFalse(map_activity.findViewById(R.id.Restaurants_row).isShown());
		assertEquals("Restaurants", ((TextView) map_activity.findViewById(R.id.actionbar_title)).getText().toString());
		waitFor(() -> map.markers.size() == 5);
		for (Marker marker : map.markers)
			assertTrue(pinned(marker, R.drawable.restaurant_pin));

		// panned to Rome: the reload asks again and finds nothing there
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.9, 12.5), 13));
		// Reload asks for the area now in view; around 41.9, 12.5 nothing comes back, so the
		// markers clear and the toast shows.
		map_activity.findViewById(R.id.reload_map_button).performClick();
		waitFor(() -> map.markers.isEmpty() && ShadowToast.showedToast("No deals found in this area."));

		// back over Milano, settings changed: the map asks again
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.4642, 9.19), 13));
		map_activity.findViewById(R.id.open_settings).performClick();
		// Settings is started for a result. Code 0 leaves the map as it is (still no markers),
		// while code 1 makes it ask again, which gives 4 markers over Milano.
		Intent settings = shadowOf(map_activity).getNextStartedActivityForResult().intent;
		assertEquals(GeneralSettings.class.getName(), settings.getComponent().getClassName());
		shadowOf(map_activity).receiveResult(settings, 0, null);
		settle();
		assertTrue(map.markers.isEmpty());
		shadowOf(map_activity).receiveResult(settings, 1, null);
		waitFor(() -> map.markers.size() == 4);

		// a favourite saved on its details shows alone, with the favourites pin
		map.markers.get(0).showInfoWindow();
		((View) map.view.findViewById(R.id.deal_image).getParent()).performClick();
		// Details opened from the first marker's info window; marking the deal favourite and going
		// back leaves exactly one favourite.
		DealDetailsActivity details = loaded(startNext(map_activity, DealDetailsActivity.class).get());
		details.findViewById(R.id.is_favourite).performClick();
		details.onBackPressed();
		map_activity.findViewById(R.id.open_menu).performClick();
		map_activity.findViewById(R.id.Favorites_row).performClick();
		waitFor(() -> map.markers.size() == 1);
		// A favourite uses its own pin instead of its category pin.
		assertTrue(pinned(map.markers.get(0), R.drawable.favorites_pin));

		// the list and the map in turn, each time with the favourite
		for (int i = 0; i < 10; i++) {
			// Each turn finishes the map, lists only the favourite in a new MainActivity, then
			// shows only its marker in a new MapActivity; ten turns check that the category
			// survives repeated swaps.
			map_activity.findViewById(R.id.show_list).performClick();
			assertTrue(map_activity.isFinishing());
			MainActivity main = startNext(map_activity, MainActivity.class).get();
			waitFor(() -> main.getDeal_list_fragment().getAdapter().getCount() == 1);
			main.findViewById(R.id.show_map).performClick();
			MapActivity next = startNext(main, MapActivity.class).get();
			waitFor(() -> map(next, R.id.main_map).markers.size() == 1);
			// The next turn starts from the newest map screen.
			map_activity = next;
		}
	}

	@Test
	public void anEndDateInAnotherFormatShowsNoCountdownInTheListDetailsFavouritesAndMap() throws Exception {
		// The Paris user gets a single deal; per the test name its end date uses another format,
		// and the countdown shows a dash wherever the deal appears.
		registerUser("FR", "Paris");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DealListFragment list = main.getDeal_list_fragment();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("-", list.getAdapter().getItem(0).getExpiry_countdown());

		DealDetailsActivity details = openDetails(main, "Croisière sur la Seine");
		assertTrue(shownTexts(details.getWindow().getDecorView()).contains("Dîner croisière pour deux."));
		details.findViewById(R.id.is_favourite).performClick();
		details.onBackPressed();
		// The wait also needs the saved category to be favorites and the loading layout hidden, so
		// the dash below is read from the favourites list.
		main.findViewById(R.id.Favorites_row).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && MainActivity.user_settings.getCategory().equals("favorites")
				&& !main.findViewById(R.id.loading_deals_layout).isShown());
		assertEquals("-", list.getAdapter().getItem(0).getExpiry_countdown());

		MapActivity map_activity = openDealsMap(main);
		// The deals map still places that favourite.
		assertEquals(1, map(map_activity, R.id.main_map).markers.size());
	}

	@Test
	public void dealsMapBackAsksToExit() throws Exception {
		MapActivity map_activity = openDealsMap(startMain());
		map_activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to close the app?", shadowOf(dialog).getMessage().toString());
		// Back alone does not finish; only the positive button does.
		assertFalse(map_activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(map_activity.isFinishing());
	}

	@Test
	public void dealsMapOfflineWarnsThenAsksOnReconnect() throws Exception {
		MainActivity main = startMain();
		setOnline(false, null);
		inMilano();
		main.findViewById(R.id.show_map).performClick();
		MapActivity map_activity = startNext(main, MapActivity.class).get();
		// Set again with the new map activity passed, so it is in the offline state: the warning
		// shows and there are no markers.
		setOnline(false, map_activity);
		assertTrue(map_activity.findViewById(R.id.warning_internet_layout).isShown());
		assertTrue(map(map_activity, R.id.main_map).markers.isEmpty());

		// Back online, the map asks for deals by itself and the warning goes.
		setOnline(true, map_activity);
		waitFor(() -> !map(map_activity, R.id.main_map).markers.isEmpty());
		assertFalse(map_activity.findViewById(R.id.warning_internet_layout).isShown());
	}

	@Test
	public void mapsNeedPlayServices() throws Exception {
		MainActivity main = startMain();
		// Makes the Play services check report SERVICE_MISSING; both map entry points then show
		// the same dialog and start nothing.
		GooglePlayServicesUtil.availability_result = ConnectionResult.SERVICE_MISSING;
		main.findViewById(R.id.show_map).performClick();
		assertEquals("The map service is not available on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.isFinishing());

		DealDetailsActivity details = openDetails(main, "Pizza e birra per due");
		// Clears the dialog record so that the next check reads the dialog from the details
		// screen, not the earlier one.
		ShadowAlertDialog.reset();
		details.findViewById(R.id.go_to_map_linear_layout).performClick();
		assertEquals("The map service is not available on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(details).getNextStartedActivity());
	}
}
