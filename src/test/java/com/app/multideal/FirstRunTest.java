/*
 * Walks the first run with no saved user: MainActivity opens the country or city screen, and a tap
 * on a city registers the user on the stub server. The j2 tests run in an Italian locale with the
 * FixedGeocoder shadow, which answers SelectCity with the locality that setLocation stores.
 * openCity keeps the SelectCity controller in cityScreen, so lifecycle calls on that field only
 * work after openCity. Outcomes travel back to MainActivity through receiveResult, using the
 * intent it first started for a result.
 */
package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.multideal_settings.SelectCity;
import com.app.multideal_settings.SelectCountry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J1 (first run: country) and J2 (first run: city, registration, first deals). */
public class FirstRunTest extends AppTestBase {

	/** The geocoder answers the address the test gives it (UserLocation makes its own Geocoder). */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Static because Robolectric creates the shadow instances itself; setLocation replaces the
		 * list.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return addresses;
		}
	}

	@Test
	public void j1_countryListFiltersAndTapGoesOnToCity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SelectCountry country = startNext(main, SelectCountry.class).get();
		ListView list = (ListView) country.findViewById(R.id.country_list);
		// Five countries are listed once loaded; typing fr leaves only France.
		waitFor(() -> list.getCount() == 5);

		((EditText) country.findViewById(R.id.insert_country)).setText("fr");
		assertEquals(1, list.getCount());
		assertEquals("France", list.getAdapter().getItem(0));
		// The tap saves FR, finishes and starts SelectCity with FLAG_ACTIVITY_FORWARD_RESULT, so
		// the city screen's result goes straight to the screen that started the country screen.
		tap(list, 0);

		assertEquals("FR", MainActivity.user_settings.getCountry_code());
		assertTrue(country.isFinishing());
		Intent next = shadowOf(country).peekNextStartedActivity();
		assertEquals(SelectCity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// the city screen then lists the chosen country's cities
		SelectCity city = startNext(country, SelectCity.class).get();
		ListView cities = (ListView) city.findViewById(R.id.city_list);
		waitFor(() -> cities.getCount() > 0);
		assertTrue(items(cities).contains("Paris"));
	}

	@Test
	@Config(qualifiers = "it-rIT", shadows = FixedGeocoder.class)
	public void j2_cityTapRegistersAndDealsLoad() throws Exception {
		setLocation("Milano");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Kept to send back a result later, matched to the request MainActivity made.
		Intent asked = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
		SelectCity city = openCity(main.get());
		ListView list = (ListView) city.findViewById(R.id.city_list);
		assertEquals("Milano", ((TextView) city.findViewById(R.id.user_location)).getText().toString());
		// Cities are grouped by first letter, with a "#B"-style header item before each group; the
		// header row shows just the letter.
		assertEquals(Arrays.asList("#B", "Bari", "Bergamo", "Bologna", "Brescia", "#C"), items(list).subList(0, 6));
		assertEquals("B", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.location_list_separator)).getText());

		((EditText) city.findViewById(R.id.insert_city)).setText("mi");
		assertEquals(Arrays.asList("Milano"), items(list));
		// Home and back: the cities load again, and each is offered once
		cityScreen.pause().stop().restart().start().resume();
		waitFor(() -> city.findViewById(R.id.loading_city_layout).getVisibility() == android.view.View.GONE);
		((EditText) city.findViewById(R.id.insert_city)).setText("mi");
		assertEquals(Arrays.asList("Milano"), items(list));
		// MainActivity is stopped, as it would be behind the city screen, before the tap registers
		// the user.
		main.pause().stop();
		tap(list, 0);
		waitFor(city::isFinishing);

		// The uuid the app saved in its preferences is the key to the server's record of this
		// user.
		String uuid = context().getSharedPreferences(context().getString(R.string.preferences_key), Context.MODE_PRIVATE)
				.getString(context().getString(R.string.uuid_key), null);
		assertEquals("Milano", server.users.get(uuid).city);
		JSONObject limits = new JSONObject(get("/json/get_max_min_city_price?country_code=IT&city=Milano&partners=all"));
		assertEquals("Milano", MainActivity.user_settings.getCity());
		// The city maximum is the server's value rounded up, while the national minimum is
		// truncated: for example, 12.3 becomes 13 and 4.9 becomes 4.
		assertEquals((int) Math.ceil(limits.getDouble("max_price")), MainActivity.user_settings.getCity_max_price());
		assertEquals((int) limits.getDouble("min_price_national"), MainActivity.user_settings.getNational_min_price());

		// Restarts MainActivity and feeds it a cancelled result for its request before resume; it
		// then loads deals for the saved user.
		main.restart().start();
		shadowOf(main.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
		main.resume();
		// the first page of 30 (the next page may follow as the list shows its end)
		waitFor(() -> main.get().getDeal_list_fragment().getAdapter().getCount() >= 30);
	}

	@Test
	@Config(qualifiers = "it-rIT", shadows = FixedGeocoder.class)
	public void j2_failedRegistrationStaysAndOfflineTapIsReplayed() throws Exception {
		setLocation("Roma");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SelectCity city = openCity(main);
		TextView found = (TextView) city.findViewById(R.id.user_location);
		assertEquals("Roma", found.getText().toString());

		// With the server stopped, the tap on the found city fails, shows the registration error
		// and leaves the screen open.
		server.stop();
		found.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(city.getString(R.string.error_user_registration),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(city.isFinishing());

		server = StubServer.start(8710);
		// While offline a tap sends nothing; once online returns with the city screen passed, the
		// held tap is replayed and registers Roma.
		setOnline(false, null);
		found.performClick();
		settle();
		assertTrue(server.users.isEmpty());
		assertFalse(city.isFinishing());

		setOnline(true, city);
		waitFor(city::isFinishing);
		assertEquals("Roma", server.users.values().iterator().next().city);
	}

	@Test
	@Config(qualifiers = "it-rIT", shadows = FixedGeocoder.class)
	public void j2_backWithoutUuidAsksAndEndsTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
		SelectCity city = openCity(main);
		// This test never calls setLocation, so the screen shows the not-found text in place of a
		// city.
		assertEquals(city.getString(R.string.user_location_not_found),
				((TextView) city.findViewById(R.id.user_location)).getText().toString());

		// Back with no uuid asks to exit. Confirming finishes the city screen with result 1, and
		// passing 1 to MainActivity finishes it too, with no user registered.
		city.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(city.getString(R.string.exit_application_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(city::isFinishing);
		assertEquals(1, shadowOf(city).getResultCode());

		shadowOf(main).receiveResult(asked, 1, null);
		assertTrue(main.isFinishing());
		assertTrue(server.users.isEmpty());
	}

	private void setLocation(String locality) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		// FixedGeocoder never reads these coordinates; the locality alone decides the city shown.
		location.setLatitude(41.9);
		location.setLongitude(12.5);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		Address address = new Address(Locale.ITALY);
		address.setLocality(locality);
		address.setCountryCode("IT");
		FixedGeocoder.addresses = Arrays.asList(address);
	}

	/**
	 * Set by openCity; the j2 tests drive the city screen's lifecycle through it.
	 */
	private ActivityController<SelectCity> cityScreen;

	private SelectCity openCity(MainActivity main) {
		cityScreen = startNext(main, SelectCity.class);
		SelectCity city = cityScreen.get();
		waitFor(() -> city.findViewById(R.id.loading_city_layout).getVisibility() == android.view.View.GONE);
		return city;
	}

	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		// Adapter items in order, including the separator headers, as the assertions compare them.
		for (int i = 0; i < list.getCount(); i++) items.add(list.getAdapter().getItem(i));
		return items;
	}

	/** A tap on a row as the list makes it. */
	private static void tap(ListView list, int position) {
		// Builds the row with getView as the list would, so a click handler that reads the view
		// gets a real row; the position is also passed as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
