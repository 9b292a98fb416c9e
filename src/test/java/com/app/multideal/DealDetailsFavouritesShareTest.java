package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J6 deal details, J7 favourites, J8 share, view deal and the deal web view. */
public class DealDetailsFavouritesShareTest extends AppTestBase {

	private ActivityController<MainActivity> main;

	/** Starts the launcher for a user registered in Milan and waits for the deal list. */
	private MainActivity openList() throws Exception {
		registerUser("IT", "Milano");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> main.get().getDeal_list_fragment().getAdapter().getCount() > 0);
		return main.get();
	}

	/** Taps the list row of the deal with the given id. */
	private static void tap(MainActivity m, String id) {
		ListView list = m.getDeal_list_fragment().getListView();
		CustomDealAdapter adapter = m.getDeal_list_fragment().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).getProduct_id().equals(id)) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no row for deal " + id);
	}

	/** The details view once its load is over (loading panel hidden). */
	private static View loaded(final Activity a, final int frame) {
		waitFor(() -> a.findViewById(frame).findViewById(R.id.loading_deal_details_layout) != null
				&& a.findViewById(frame).findViewById(R.id.loading_deal_details_layout).getVisibility() == View.GONE);
		return a.findViewById(frame);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private DealDetailsActivity openDetails(MainActivity m, String id) {
		tap(m, id);
		return startNext(m, DealDetailsActivity.class).get();
	}

	/**
	 * The network goes off or on. The connectivity broadcast reaches the shown activity's registered
	 * receiver with that activity as context, as on Android (Robolectric would pass a ContextImpl).
	 */
	private void setOnline(boolean online, Activity shown, BroadcastReceiver receiver) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver == receiver && w.intentFilter.matchAction(ConnectivityManager.CONNECTIVITY_ACTION)));
		receiver.onReceive(shown, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	// ---------------------------------------------------------------- J6

	@Test
	public void tappedDealOpensDetailsWithEveryField() throws Exception {
		DealDetailsActivity details = openDetails(openList(), "102");
		View v = loaded(details, R.id.deal_details_fragment);

		assertEquals("Sushi all you can eat", text(details.getWindow().getDecorView(), R.id.text_actionbar_title));
		assertEquals("Sushi all you can eat", text(v, R.id.title_content));
		assertEquals("24 $", text(v, R.id.product_price));
		assertEquals("35 $", text(v, R.id.product_price_old));
		assertTrue((((TextView) v.findViewById(R.id.product_price_old)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("-31%", text(v, R.id.price_discount));
		assertTrue(text(v, R.id.details_description_content).contains("Prenotazione obbligatoria"));
		assertEquals("Restaurants", text(v, R.id.category_description_content));
		assertEquals("Milano", text(v, R.id.city_description_content));
		assertEquals("Sakura Sushi", text(v, R.id.merchant_description_content));
		assertTrue(text(v, R.id.expiry_description_content).matches("\\d+d \\d+h \\d+m"));
		assertEquals("Corso Buenos Aires 40, Milano", text(v, R.id.address));
		assertNotNull(((android.widget.ImageView) v.findViewById(R.id.deal_details_image)).getDrawable());
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-large-land")
	public void onTabletDetailsOpenBesideTheList() throws Exception {
		MainActivity m = openList();
		// no old price, expired, no merchant
		tap(m, "109");
		assertNull(shadowOf(m).getNextStartedActivity());
		View v = loaded(m, R.id.deal_details_fragment_frame);
		assertEquals("Trattamento viso", text(v, R.id.title_content));
		assertEquals("Trattamento viso", text(m.getWindow().getDecorView(), R.id.text_actionbar_title));
		assertEquals("No previous price", text(v, R.id.product_price_old));
		assertEquals(View.GONE, v.findViewById(R.id.price_discount).getVisibility());
		assertEquals("Expired", text(v, R.id.expiry_description_content));
		assertEquals("Not available", text(v, R.id.merchant_description_content));

		// a national deal, then the same deal again
		tap(m, "131");
		waitFor(() -> text(loaded(m, R.id.deal_details_fragment_frame), R.id.title_content).equals("Box degustazione vini"));
		v = m.findViewById(R.id.deal_details_fragment_frame);
		assertEquals("National deal", text(v, R.id.city_description_content));
		Object shown = m.getSupportFragmentManager().findFragmentById(R.id.deal_details_fragment_frame);
		tap(m, "131");
		settle();
		assertSame(shown, m.getSupportFragmentManager().findFragmentById(R.id.deal_details_fragment_frame));
	}

	@Test
	public void failedLoadShowsReloadAndOfflineLoadRunsOnReconnect() throws Exception {
		MainActivity m = openList();
		server.stop();
		DealDetailsActivity details = openDetails(m, "101");
		View reload = details.findViewById(R.id.reload_deal_details_layout);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals("", text(details.findViewById(R.id.deal_details_fragment), R.id.title_content));

		server = stubserver.StubServer.start(8710);
		reload.performClick();
		View v = loaded(details, R.id.deal_details_fragment);
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals("Pizzeria Il Forno", text(v, R.id.merchant_description_content));

		setOnline(false, m, MainActivity.connection_controller);
		DealDetailsActivity offline = openDetails(m, "106");
		setOnline(false, offline, offline.getConnection_controller());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.warning_internet_layout).getVisibility());
		assertEquals("", text(offline.findViewById(R.id.deal_details_fragment), R.id.title_content));
		setOnline(true, offline, offline.getConnection_controller());
		v = loaded(offline, R.id.deal_details_fragment);
		assertEquals(View.GONE, offline.findViewById(R.id.warning_internet_layout).getVisibility());
		assertEquals("Massaggio rilassante 50 minuti", text(v, R.id.title_content));
	}
}
