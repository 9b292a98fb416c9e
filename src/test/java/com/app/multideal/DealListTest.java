/*
 * Drives MainActivity's deal list against the stub server. Each test registers a user, builds the
 * activity through Robolectric, then reads the list fragment's adapter, views and dialogs to check
 * paging, categories, search, exit and the device update. The helpers read the fields that start
 * sets, so start or loadFirstPage must run before deals, shown, row or text are used. Asynchronous
 * loads are met by passing conditions to waitFor, built on the adapter count and the loading
 * layout.
 */
package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The deal list of MainActivity (J3), its categories (J4), search (J5), exit (J21) and the device
 * update sent on start (J22), each reached from the launcher with a user registered in Milano
 * (25 deals there and 7 national ones: a page of 30, then a page of 2).
 */
public class DealListTest extends AppTestBase {

	/**
	 * Kept so a test can run the lifecycle (pause, stop, destroy) of the instance that start
	 * built.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The running activity; every view helper below reads it, so they only work after start.
	 */
	private MainActivity main;
	/**
	 * Read once at start; row() measures and lays out this same list view in place.
	 */
	private ListView list;

	/**
	 * setup takes the activity through create, start and resume. A second call replaces all three
	 * fields with the new instance.
	 */
	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		list = main.getDeal_list_fragment().getListView();
	}

	/**
	 * Number of deals loaded so far across pages: 30 after the first Milano page, 32 after the
	 * second.
	 */
	private int deals() {
		return main.getDeal_list_fragment().getAdapter().getCount();
	}

	/**
	 * isShown is true only when the view and all its ancestors are visible, so a layout inside a
	 * hidden parent counts as not shown. An id missing from the activity gives a null view and so
	 * an exception here.
	 */
	private boolean shown(int id) {
		return main.findViewById(id).isShown();
	}

	/** Scrolls the list to the position as the user would and lays it out; the row shown there. */
	private View row(int position) {
		// setSelection only records the position; the list has no children there until the measure
		// and layout below.
		list.setSelection(position);
		// Re-measures at the list's current size, exactly, so the layout pass refills rows from
		// the selected position without changing the list's bounds.
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Children are indexed from the first visible position. Near the end, for example at 31 of
		// 32 items, the list cannot scroll that far, so the first visible row is earlier and this
		// offset still picks the right child.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Framework ids such as the SearchView's search_button are not in the app's R class, so they
	 * are looked up by name; an unknown name gives 0.
	 */
	private static int androidId(String name) {
		return Resources.getSystem().getIdentifier(name, "id", "android");
	}

	/**
	 * Searches the whole decor view, so ids in the action bar are found as well as those in the
	 * content.
	 */
	private String text(int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	/**
	 * The condition needs both the full page and the loading layout gone, so checks after it see a
	 * settled list rather than one still showing its spinner.
	 */
	private void loadFirstPage() throws Exception {
		registerUser("IT", "Milano");
		start();
		waitFor(() -> deals() == 30 && !shown(R.id.loading_deals_layout));
	}

	// ------------------------------------------------------------------ J3

	@Test
	public void firstPageShowsTheDealsAndScrollingLoadsTheNextPage() throws Exception {
		loadFirstPage();
		assertFalse(shown(R.id.splash_screen));
		assertTrue(main.getSupportActionBar().isShowing());

		// Prices end in a space and the default locale's currency symbol, so the expected strings
		// follow the JVM locale.
		String currency = " " + Currency.getInstance(Locale.getDefault()).getSymbol();
		View top = row(0);
		assertEquals("Aperitivo sui Navigli", text(top, R.id.product_name));
		assertEquals("9.90" + currency, text(top, R.id.product_price));
		// A deal without an old price shows a dash for both the old price and the discount.
		assertEquals("-", text(top, R.id.product_price_old));
		assertEquals("-", text(top, R.id.price_discount));
		assertTrue(text(top, R.id.valid_to_date).startsWith("Ends in "));
		// Picasso replaces the placeholder with the server's image
		ImageView image = (ImageView) top.findViewById(R.id.deal_view);
		// getCreatedFromResId is -1 for a drawable not made from a resource, which tells the
		// downloaded bitmap apart from the placeholder.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
		View second = row(1);
		assertEquals("Ingresso al museo della scienza", text(second, R.id.product_name));
		assertEquals("12" + currency, text(second, R.id.product_price));
		TextView old = (TextView) second.findViewById(R.id.product_price_old);
		assertEquals("20" + currency, old.getText().toString());
		// A bit mask is used because other paint flags may be set alongside the strike-through.
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// 12 against an old price of 20 is a 40% cut, shown as -40%.
		assertEquals("-40%", text(second, R.id.price_discount));

		// 19 rows from the end the next page is asked for (the footer is still off screen), and
		// the footer spinner shows at the end; it is the last page
		row(12);
		View spinner = main.findViewById(R.id.loading_further_deals_wait_layout);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		row(29);
		// With row 29 laid out, the footer is on screen, so isShown now holds.
		assertTrue(spinner.isShown());
		// a tap on the footer opens no deal
		View footer = (View) spinner.getParent();
		// The vertical middle of the footer in list coordinates, with x at 10, inside the row.
		float y = footer.getTop() + footer.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
		// Runs the main looper for 200 ms so that any click posted by the touch runs before the
		// check that nothing started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(shadowOf(main).getNextStartedActivity());
		// Page two adds the 2 national deals, giving 30 + 2 = 32, and the spinner goes to GONE
		// once loading ends.
		waitFor(() -> deals() == 32 && spinner.getVisibility() == View.GONE);
		// at the end again: the short page was the last one
		assertEquals("Abbonamento rivista digitale", text(row(31), R.id.product_name));
		// After settling, the count stays at 32 and the spinner stays GONE, so reaching the end
		// after the short page asks for nothing more.
		settle();
		assertEquals(32, deals());
		assertEquals(View.GONE, spinner.getVisibility());

		// This row's deal shows Expired instead of a countdown, drawn in the red colour resource.
		TextView expired = (TextView) row(13).findViewById(R.id.valid_to_date);
		assertEquals("Expired", expired.getText().toString());
		assertEquals(main.getResources().getColor(R.color.multideal_red), expired.getCurrentTextColor());
	}

	@Test
	public void emptyResultShowsTheSavedSettings() throws Exception {
		String uuid = registerUser("IT", "Milano");
		get("/json/update_user_settings?uuid=" + uuid + "&country_code=IT&city=Milano&order_by=popularity"
				+ "&min_price=500&max_price=600&partners=all&include_national_deals=1");
		start();
		waitFor(() -> shown(R.id.empty_response_layout));
		String currency = Currency.getInstance(Locale.getDefault()).getSymbol();
		assertEquals("All deals", text(R.id.category_content));
		// Unlike the list prices, the range puts the symbol directly after each bound, with no
		// space.
		assertEquals("500" + currency + " - 600" + currency, text(R.id.price_range_content));
		assertEquals("All partners", text(R.id.partners_content));
		assertEquals("Milano", text(R.id.city_content));
		assertEquals(0, deals());
	}

	@Test
	public void failedRequestShowsReloadWhoseTapLoadsAgain() throws Exception {
		String uuid = registerUser("IT", "Milano");
		// Stopping the server before start makes the first deal request fail, which brings the
		// reload layout up after the splash is gone.
		server.stop();
		start();
		waitFor(() -> shown(R.id.reload_deals_layout));
		assertFalse(shown(R.id.splash_screen));
		assertTrue(main.getSupportActionBar().isShowing());

		// the server is back (with the user: it keeps users in memory only)
		server = StubServer.start(8710);
		get("/json/user_registration?uuid=" + uuid + "&country_code=IT&city=Milano");
		// A click on the reload layout itself repeats the request.
		main.findViewById(R.id.reload_deals_layout).performClick();
		waitFor(() -> deals() == 30);
		assertFalse(shown(R.id.reload_deals_layout));
	}

	@Test
	public void offlineAtStartShowsWarningAndLoadsWhenOnline() throws Exception {
		registerUser("IT", "Milano");
		// The network is off before the activity exists, so its first load has no connection.
		setOnline(false, null);
		start();
		// settle is used, not waitFor, because the check is that nothing loads, which needs
		// pending work run out rather than a condition met.
		settle();
		assertTrue(shown(R.id.warning_internet_layout));
		assertFalse(shown(R.id.splash_screen));
		assertEquals(0, deals());

		// Coming back online with the activity passed lets it load the first page without any tap.
		setOnline(true, main);
		waitFor(() -> deals() == 30);
		assertFalse(shown(R.id.warning_internet_layout));
	}

	@Test
	public void menuHintShowsUntilConfirmedWithDontShowAgain() throws Exception {
		loadFirstPage();
		assertTrue(shown(R.id.hint_menu_and_settings));
		main.findViewById(R.id.confirm_menu_hint_button).performClick();
		assertFalse(shown(R.id.hint_menu_and_settings));

		// A plain confirm hides the hint only for that instance; after destroy and a new start it
		// shows again, until it is confirmed with the checkbox ticked.
		controller.pause().stop().destroy();
		start();
		assertTrue(shown(R.id.hint_menu_and_settings));
		((CheckBox) main.findViewById(R.id.dont_show_again_menu_hint)).setChecked(true);
		main.findViewById(R.id.confirm_menu_hint_button).performClick();
		assertFalse(shown(R.id.hint_menu_and_settings));

		controller.pause().stop().destroy();
		start();
		assertFalse(shown(R.id.hint_menu_and_settings));
	}

	// ------------------------------------------------------------------ J4

	@Test
	public void categoryRowsReloadTheListAndMoveTheCheck() throws Exception {
		loadFirstPage();
		View open_menu = main.findViewById(R.id.open_menu);
		// open_menu toggles the menu: the first click shows the category rows and the second hides
		// them.
		open_menu.performClick();
		assertTrue(shown(R.id.All_deals_row));
		open_menu.performClick();
		assertFalse(shown(R.id.All_deals_row));

		// One favourite is saved straight to the database, so the Favourites row yields exactly 1
		// deal.
		MainActivity.SQLITE_MANAGER.SaveFavorite(main.getDeal_list_fragment().getAdapter().getItem(0));
		// Each entry holds a row id, its check-mark id and the first-page deal count for that
		// category (for example 6 restaurants). All deals comes last, so the loop ends on the
		// starting category.
		int[][] rows = { { R.id.Restaurants_row, R.id.restaurants_category_check, 6 },
				{ R.id.Wellness_row, R.id.wellness_category_check, 5 }, { R.id.Getaways_row, R.id.getaways_category_check, 4 },
				{ R.id.Clothing_row, R.id.clothing_category_check, 5 }, { R.id.Electronics_row, R.id.electronics_category_check, 5 },
				{ R.id.Other_row, R.id.other_category_check, 7 }, { R.id.Favorites_row, R.id.favourites_category_check, 1 },
				{ R.id.All_deals_row, R.id.all_category_check, 30 } };
		String[] titles = { "Restaurants", "Wellness", "Getaways", "Clothing", "Electronics", "Other", "Favourites", "All deals" };
		for (int i = 0; i < rows.length; i++) {
			// Copied to a final local because a lambda cannot capture the loop index i.
			final int count = rows[i][2];
			open_menu.performClick();
			main.findViewById(rows[i][0]).performClick();
			assertFalse(shown(R.id.All_deals_row));
			waitFor(() -> deals() == count && !shown(R.id.loading_deals_layout));
			assertEquals(titles[i], text(R.id.actionbar_title));
			// Only the chosen row's check mark is VISIBLE; every other one is GONE.
			for (int[] other : rows)
				assertEquals(other == rows[i] ? View.VISIBLE : View.GONE, main.findViewById(other[1]).getVisibility());
		}

		// the current category only closes the menu
		open_menu.performClick();
		// Tapping the category already chosen only closes the menu: there is no loading layout and
		// still 30 deals.
		main.findViewById(R.id.All_deals_row).performClick();
		assertFalse(shown(R.id.All_deals_row));
		assertFalse(shown(R.id.loading_deals_layout));
		assertEquals(30, deals());
	}

	// ------------------------------------------------------------------ J5

	@Test
	public void searchShowsMatchesSavesTheQueryAndClosingRestoresTheList() throws Exception {
		loadFirstPage();
		SearchView search = (SearchView) main.findViewById(R.id.deal_search_bar);
		// onCreateOptionsMenu ran under the host: the search view has its hint and listeners
		assertEquals("Search deals", search.getQueryHint().toString());

		// The SearchView's own search button expands it, which hides the title and the menu
		// button.
		search.findViewById(androidId("search_button")).performClick();
		assertFalse(shown(R.id.actionbar_title));
		assertFalse(shown(R.id.open_menu));
		// The query reaches the running activity as a new ACTION_SEARCH intent, as a system search
		// would deliver it, and narrows the list to 2 deals.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lago"));
		waitFor(() -> deals() == 2 && !shown(R.id.loading_deals_layout));
		assertEquals("lago", search.getQuery().toString());
		// Reads the saved query back from the suggestions provider, whose first row must be the
		// new query; try-with-resources closes the cursor on each poll.
		waitFor(() -> {
			try (Cursor c = main.getContentResolver().query(
					Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null)) {
				return c != null && c.moveToFirst() && c.getString(c.getColumnIndex("query")).equals("lago");
			}
		});

		// An empty query leaves the results as they are: still 2 deals.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, ""));
		settle();
		assertEquals(2, deals());

		// the close button clears the text, a second tap closes the search
		View close = search.findViewById(androidId("search_close_btn"));
		// The first tap clears the text and the second closes the search, which reloads all 30
		// deals and brings back the title and menu.
		close.performClick();
		close.performClick();
		waitFor(() -> deals() == 30 && !shown(R.id.loading_deals_layout));
		assertTrue(shown(R.id.actionbar_title));
		assertTrue(shown(R.id.open_menu));

		// a search that starts the list screen itself
		main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lago")).setup().get();
		waitFor(() -> deals() > 0 && !shown(R.id.loading_deals_layout));
		assertEquals("lago", MainActivity.user_settings.getResearch_text());
		assertEquals("lago", ((SearchView) main.findViewById(R.id.deal_search_bar)).getQuery().toString());
	}

	// ------------------------------------------------------------------ J21

	@Test
	public void backAsksToConfirmTheExit() throws Exception {
		loadFirstPage();
		// Back shows a confirmation dialog instead of finishing. The negative button only
		// dismisses it.
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to close the app?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Finishing after the positive button can follow asynchronously, so it is waited for.
		waitFor(() -> main.isFinishing());
	}

	// ------------------------------------------------------------------ J22

	@Test
	public void startSendsTheDeviceDetails() throws Exception {
		String uuid = registerUser("IT", "Milano");
		start();
		// The stub server's record for this user; its device map fills in when the app's update
		// arrives, hence the wait on device_model.
		Map<String, String> device = server.users.get(uuid).device;
		waitFor(() -> device.containsKey("device_model"));
		assertEquals(Build.MODEL, device.get("device_model"));
		// The device field is the brand and model joined by " - "; is_tablet is "0" under the
		// default test configuration.
		assertEquals(Build.BRAND + " - " + Build.MODEL, device.get("device"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.get("sdk_version"));
		assertEquals("0", device.get("is_tablet"));
		// The update leaves the registered city unchanged.
		assertEquals("Milano", server.users.get(uuid).city);
	}
}
