/*
 * Robolectric tests that drive the launcher, the details screen and the web view screen against
 * the stub server from AppTestBase. Each test registers a Milan user, builds MainActivity and
 * waits for the deal list. It then taps rows, clicks views and checks texts, drawables, started
 * intents and the favourites stored through MainActivity.SQLITE_MANAGER. The server is stopped and
 * restarted, and connectivity is toggled with setOnline, to reach the failure, offline and SQLite
 * paths. The helpers share the main and uuid fields, so openList must run before tap, starDeal or
 * any uuid check.
 */
package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J6 deal details, J7 favourites, J8 share, view deal and the deal web view. */
public class DealDetailsFavouritesShareTest extends AppTestBase {

	/**
	 * Kept so a test can call newIntent, pause, stop, restart and resume on the same launcher
	 * instance.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Read by the share test, where the view-deal link must carry this uuid.
	 */
	private String uuid;

	/** Starts the launcher for a user registered in Milan and waits for the deal list. */
	private MainActivity openList() throws Exception {
		// registerUser stores the uuid in the preferences before the activity is built, so the
		// launcher finds a registered user.
		uuid = registerUser("IT", "Milano");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// waitFor idles the main looper while the request runs; a non-empty adapter means the
		// deals have arrived.
		waitFor(() -> main.get().getDeal_list_fragment().getAdapter().getCount() > 0);
		return main.get();
	}

	/** Taps the list row of the deal with the given id. */
	private static void tap(MainActivity m, String id) {
		ListView list = m.getDeal_list_fragment().getListView();
		CustomDealAdapter adapter = m.getDeal_list_fragment().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).getProduct_id().equals(id)) {
				// The row view is built fresh from the adapter, and position i is passed as both
				// position and id; an unknown deal id fails with an AssertionError.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no row for deal " + id);
	}

	/** The details view once its load is over (loading panel hidden). */
	private static View loaded(final Activity a, final int frame) {
		// The null check comes first because the loading panel is not in the frame until the
		// details layout is shown.
		waitFor(() -> a.findViewById(frame).findViewById(R.id.loading_deal_details_layout) != null
				&& a.findViewById(frame).findViewById(R.id.loading_deal_details_layout).getVisibility() == View.GONE);
		return a.findViewById(frame);
	}

	private DealDetailsActivity openDetails(MainActivity m, String id) {
		tap(m, id);
		// startNext requires that the tap started DealDetailsActivity, and builds it from that
		// same intent.
		return startNext(m, DealDetailsActivity.class).get();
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
		// This value is consistent with (35 − 24) / 35 ≈ 0.314.
		assertEquals("-31%", text(v, R.id.price_discount));
		assertTrue(text(v, R.id.details_description_content).contains("Prenotazione obbligatoria"));
		assertEquals("Restaurants", text(v, R.id.category_description_content));
		assertEquals("Milano", text(v, R.id.city_description_content));
		assertEquals("Sakura Sushi", text(v, R.id.merchant_description_content));
		// Only the shape is checked, because the remaining time depends on the clock.
		assertTrue(text(v, R.id.expiry_description_content).matches("\\d+d \\d+h \\d+m"));
		assertEquals("Corso Buenos Aires 40, Milano", text(v, R.id.address));
		// the deal's image as Picasso brings it from the server
		View image = v.findViewById(R.id.deal_details_image);
		// Waits until the loading placeholder is gone, then requires that the failure drawable was
		// not shown in its place.
		waitFor(() -> shownResId(image) != R.drawable.loading_deal);
		assertTrue(shownResId(image) != R.drawable.loading_deal_failed);
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-large-land")
	public void onTabletDetailsOpenBesideTheList() throws Exception {
		// With a large landscape screen, details load into a frame inside MainActivity, so no
		// activity is started.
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
		// Waits for the new title, because the previous deal's details stay shown until the new
		// load ends.
		waitFor(() -> text(loaded(m, R.id.deal_details_fragment_frame), R.id.title_content).equals("Box degustazione vini"));
		v = m.findViewById(R.id.deal_details_fragment_frame);
		assertEquals("National deal", text(v, R.id.city_description_content));
		Object shown = m.getSupportFragmentManager().findFragmentById(R.id.deal_details_fragment_frame);
		tap(m, "131");
		settle();
		// Tapping the deal already shown keeps the same fragment instance rather than replacing
		// it.
		assertSame(shown, m.getSupportFragmentManager().findFragmentById(R.id.deal_details_fragment_frame));
	}

	@Test
	public void failedLoadShowsReloadAndOfflineLoadRunsOnReconnect() throws Exception {
		MainActivity m = openList();
		// Stopped before the details open, so their first load fails and the reload panel appears.
		server.stop();
		DealDetailsActivity details = openDetails(m, "101");
		View reload = details.findViewById(R.id.reload_deal_details_layout);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals("", text(details.findViewById(R.id.deal_details_fragment), R.id.title_content));

		// A new server on the same port, so the reload click can succeed.
		server = stubserver.StubServer.start(8710);
		reload.performClick();
		View v = loaded(details, R.id.deal_details_fragment);
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals("Pizzeria Il Forno", text(v, R.id.merchant_description_content));

		setOnline(false, m);
		// The launcher already saw the network go off; the details screen gets its own broadcast
		// on the next line.
		DealDetailsActivity offline = openDetails(m, "106");
		setOnline(false, offline);
		assertEquals(View.VISIBLE, offline.findViewById(R.id.warning_internet_layout).getVisibility());
		assertEquals("", text(offline.findViewById(R.id.deal_details_fragment), R.id.title_content));
		// Coming back online runs the load that was held back while offline.
		setOnline(true, offline);
		v = loaded(offline, R.id.deal_details_fragment);
		assertEquals(View.GONE, offline.findViewById(R.id.warning_internet_layout).getVisibility());
		assertEquals("Massaggio rilassante 50 minuti", text(v, R.id.title_content));
	}

	// ---------------------------------------------------------------- J7

	private static int shownResId(View image) {
		// Works only on an ImageView, and reads the resource the current drawable was created
		// from.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static List<String> listedIds(MainActivity m) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < m.getDeal_list_fragment().getAdapter().getCount(); i++)
			ids.add(m.getDeal_list_fragment().getAdapter().getItem(i).getProduct_id());
		return ids;
	}

	/** Opens a deal's details and taps its star. */
	private View starDeal(MainActivity m, String id) {
		DealDetailsActivity d = openDetails(m, id);
		View star = loaded(d, R.id.deal_details_fragment).findViewById(R.id.is_favourite);
		star.performClick();
		// Back is pressed right after the click; the returned star belongs to the details screen
		// just left.
		d.onBackPressed();
		return star;
	}

	@Test
	public void starSavesDealsThatTheFavouritesListShowsAndSearches() throws Exception {
		MainActivity m = openList();
		DealDetailsActivity d = openDetails(m, "102");
		View star = loaded(d, R.id.deal_details_fragment).findViewById(R.id.is_favourite);
		assertEquals(R.drawable.favorites, shownResId(star));
		star.performClick();
		assertEquals(R.drawable.favorites_on, shownResId(star));
		assertEquals("Sakura Sushi", MainActivity.SQLITE_MANAGER.getFavourite("102").getMerchant_name());
		star.performClick();
		assertEquals(R.drawable.favorites, shownResId(star));
		assertFalse(MainActivity.SQLITE_MANAGER.CheckFavorite("102"));
		// Starred again so 102 is still a favourite for the offline and favourites checks below.
		star.performClick();
		d.onBackPressed();
		starDeal(m, "101");

		// without the server, a saved deal's details come from SQLite
		server.stop();
		d = openDetails(m, "102");
		View v = loaded(d, R.id.deal_details_fragment);
		assertEquals(View.GONE, v.findViewById(R.id.reload_deal_details_layout).getVisibility());
		assertEquals("Sushi all you can eat", text(v, R.id.title_content));
		assertEquals("Corso Buenos Aires 40, Milano", text(v, R.id.address));
		assertEquals(R.drawable.favorites_on, shownResId(v.findViewById(R.id.is_favourite)));
		d.onBackPressed();

		m.findViewById(R.id.Favorites_row).performClick();
		waitFor(() -> listedIds(m).size() == 2);
		assertTrue(listedIds(m).containsAll(Arrays.asList("101", "102")));
		// the favourites hint, dismissed for good
		assertEquals(View.VISIBLE, m.findViewById(R.id.hint_favourite).getVisibility());
		((CheckBox) m.findViewById(R.id.dont_show_again_favourite_hint)).setChecked(true);
		m.findViewById(R.id.confirm_favourite_hint_button).performClick();
		assertEquals(View.GONE, m.findViewById(R.id.hint_favourite).getVisibility());

		// A search while favourites are shown filters them: "sushi" leaves only 102, and the
		// dismissed hint stays hidden.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sushi"));
		waitFor(() -> listedIds(m).equals(Arrays.asList("102")));
		assertEquals(View.GONE, m.findViewById(R.id.hint_favourite).getVisibility());

		// removed in its details; back on the list, the list reloads
		main.pause().stop();
		d = openDetails(m, "102");
		loaded(d, R.id.deal_details_fragment).findViewById(R.id.is_favourite).performClick();
		d.onBackPressed();
		main.restart().resume();
		waitFor(() -> m.findViewById(R.id.favourites_empty_response_layout).getVisibility() == View.VISIBLE);
		// 101 is still saved, yet the list is empty, which the earlier "sushi" search accounts
		// for.
		assertTrue(listedIds(m).isEmpty());
		assertTrue(MainActivity.SQLITE_MANAGER.CheckFavorite("101"));
	}

	@Test
	public void swipingAFavouriteAwayRemovesIt() throws Exception {
		MainActivity m = openList();
		starDeal(m, "101");
		m.findViewById(R.id.Favorites_row).performClick();
		waitFor(() -> listedIds(m).size() == 1);
		// the hint closed without "don't show again" is not stored
		m.findViewById(R.id.confirm_favourite_hint_button).performClick();
		assertEquals(View.GONE, m.findViewById(R.id.hint_favourite).getVisibility());
		assertNull(m.getSharedPreferences(m.getString(R.string.preferences_key), Context.MODE_PRIVATE)
				.getString(m.getString(R.string.show_favourite_hint_key), null));

		ListView list = m.getDeal_list_fragment().getListView();
		// Lets the list lay out its rows, so getChildAt(0) returns the row.
		settle();
		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The drag goes from x = 10 to the width minus 10. On a 480 px list that is 460 px, well
		// past both the slop and the 160 px third.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
		// Lets the removal and the list refresh finish before the checks.
		settle();
		assertTrue(listedIds(m).isEmpty());
		assertFalse(MainActivity.SQLITE_MANAGER.CheckFavorite("101"));
	}

	// ---------------------------------------------------------------- J8

	@Test
	public void shareSendsNameAndLinkAndViewDealOpensTheRedirectLink() throws Exception {
		MainActivity m = openList();
		DealDetailsActivity d = openDetails(m, "102");
		View v = loaded(d, R.id.deal_details_fragment);

		v.findViewById(R.id.share_deal).performClick();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share the deal via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared.contains("Sushi all you can eat"));
		// The shared link carries only the deal id; the view-deal link below adds the uuid.
		assertTrue(shared.contains(SERVER + "/deal_redirect?id=102"));

		v.findViewById(R.id.go_to_deal).performClick();
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(SERVER + "/deal_redirect?id=102&uuid=" + uuid, view.getDataString());
		// Fetches the page from the stub server to confirm that the redirect belongs to this deal.
		assertTrue(get(view.getDataString().substring(SERVER.length())).contains("<h1>Sushi all you can eat</h1>"));
	}

	/** The WebView's page finishes loading (Robolectric's WebView calls no client by itself). */
	private static void pageLoaded(WebView web) {
		// Both callbacks are called by hand, and the arrows are checked only after them.
		shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
	}

	@Test
	public void webViewLoadsTheRedirectLinkAndItsArrowsFollowTheHistory() throws Exception {
		openList();
		// nothing in the app starts this screen: it is started as its manifest entry allows
		Intent intent = new Intent(context(), DealWebViewActivity.class).putExtra(context().getString(R.string.deal_id_key), "102");
		DealWebViewActivity w = Robolectric.buildActivity(DealWebViewActivity.class, intent).setup().get();
		WebView web = (WebView) w.findViewById(R.id.deal_webview);
		View back = w.findViewById(R.id.webview_left_arrow), forward = w.findViewById(R.id.webview_right_arrow);
		// The web view loads the redirect link without a uuid.
		assertEquals(SERVER + "/deal_redirect?id=102", shadowOf(web).getLastLoadedUrl());
		assertTrue(get("/deal_redirect?id=102").contains("Sushi all you can eat"));
		pageLoaded(web);
		assertFalse(back.isEnabled());
		assertFalse(forward.isEnabled());

		// a link followed in the page (Robolectric's WebView keeps a history only in its saved state)
		Bundle history = new Bundle();
		// These are ShadowWebView's saved-state keys; index 1 makes 101 the current page, with 102
		// one step back.
		history.putStringArrayList("ShadowWebView.History",
				new ArrayList<String>(Arrays.asList(SERVER + "/deal_redirect?id=102", SERVER + "/deal_redirect?id=101")));
		history.putInt("ShadowWebView.HistoryIndex", 1);
		web.restoreState(history);
		pageLoaded(web);
		assertTrue(back.isEnabled());
		// The white drawable goes with an enabled arrow and the gray one with a disabled arrow, as
		// the later checks also show.
		assertEquals(R.drawable.left_browser_arrow_white, shownResId(back));
		assertEquals(R.drawable.right_browser_arrow_gray, shownResId(forward));

		back.performClick();
		pageLoaded(web);
		assertEquals(SERVER + "/deal_redirect?id=102", web.getUrl());
		assertFalse(back.isEnabled());
		assertEquals(R.drawable.left_browser_arrow_gray, shownResId(back));
		assertTrue(forward.isEnabled());
		assertEquals(R.drawable.right_browser_arrow_white, shownResId(forward));

		forward.performClick();
		pageLoaded(web);
		assertEquals(SERVER + "/deal_redirect?id=101", web.getUrl());
		assertFalse(forward.isEnabled());

		w.findViewById(R.id.webview_refresh).performClick();
		// The refresh button triggers exactly one reload.
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}
}
