/*
 * Walks a registered user through the general settings screen and the order, price range and
 * partner screens it opens. Each test checks their displays, what lands in
 * MainActivity.user_settings and what is sent to the stub server. startMain registers the user and
 * waits for the static deal list, and openSettings taps the action bar button and waits for the
 * settings or the reload panel. openRow taps a row, pauses GeneralSettings and builds the child
 * screen. A child writes its choice to the shared MainActivity.user_settings, and the tests resume
 * the GeneralSettings controller afterwards to see it shown. Failures come from removing the user
 * from server.users or going offline.
 */
package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.multideal_settings.GeneralSettings;
import com.app.multideal_settings.SelectCity;
import com.app.multideal_settings.SelectOrder;
import com.app.multideal_settings.SelectPartners;
import com.app.multideal_settings.SelectPriceRange;

import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J11-J14: the settings screens, opened from the list's action bar as a user does. */
public class SettingsScreensTest extends AppTestBase {

	MainActivity main;
	String uuid;

	/** A registered user in Milano; the list loads. */
	void startMain() throws Exception {
		startMain("IT", "Milano");
	}

	void startMain(String country_code, String city) throws Exception {
		uuid = registerUser(country_code, city);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// deal_list is static, so this waits on state shared across the app rather than on this
		// activity instance.
		waitFor(() -> MainActivity.deal_list.size() > 0);
	}

	/** The settings button opens GeneralSettings for result 101; waits for its settings or the reload panel. */
	ActivityController<GeneralSettings> openSettings() {
		main.findViewById(R.id.open_settings).performClick();
		// peek leaves the intent queued, so startNext can still take it and build GeneralSettings.
		assertEquals(101, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		ActivityController<GeneralSettings> gc = startNext(main, GeneralSettings.class);
		Activity gs = gc.get();
		// Either outcome ends the wait, so a failing load returns too and the caller checks which
		// panel is shown.
		waitFor(() -> gs.findViewById(R.id.loading_general_settings_layout).getVisibility() == View.GONE
				|| gs.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		return gc;
	}

	/** Taps a row of GeneralSettings, which pauses, and builds the screen it started. */
	static <T extends Activity> T openRow(ActivityController<GeneralSettings> gc, int row, Class<T> type) {
		gc.get().findViewById(row).performClick();
		// Pausing mirrors GeneralSettings going behind the child; the caller later resumes it so
		// that it shows the child's change.
		gc.pause();
		return startNext(gc.get(), type).get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * With a euro locale, range(4, 199) gives "4€ - 199€", the format the price range value shows.
	 */
	static String range(int min, int max) {
		String c = Currency.getInstance(Locale.getDefault()).getSymbol();
		return min + c + " - " + max + c;
	}

	@Test
	public void j11_settingsShowChangeAndReloadTheList() throws Exception {
		startMain();
		ActivityController<GeneralSettings> gc = openSettings();
		GeneralSettings gs = gc.get();
		assertTrue(shownTexts(gs.getWindow().getDecorView()).containsAll(Arrays.asList(
				"Popularity", range(4, 199), "Milano", "All partners")));

		gs.findViewById(R.id.info_national_deal).performClick();
		assertEquals(View.VISIBLE, gs.findViewById(R.id.hint_national_deal).getVisibility());
		gs.findViewById(R.id.hint_national_deal_confirm).performClick();
		assertEquals(View.GONE, gs.findViewById(R.id.hint_national_deal).getVisibility());
		// Toggling national deals recomputes the range: 4-199 becomes 7-129, and toggling back
		// restores 4-199.
		gs.findViewById(R.id.national_deals_checkbox).performClick();
		assertEquals(range(7, 129), text(gs, R.id.price_range_value));
		gs.findViewById(R.id.national_deals_checkbox).performClick();
		assertEquals(range(4, 199), text(gs, R.id.price_range_value));

		gs.findViewById(R.id.city_row).performClick();
		// Only the started intent is checked; taking it off the queue also lets openRow below find
		// the order screen's intent next.
		assertEquals(SelectCity.class.getName(), shadowOf(gs).getNextStartedActivity().getComponent().getClassName());
		SelectOrder order = openRow(gc, R.id.order_by_row, SelectOrder.class);
		order.findViewById(R.id.ascendant_price_row).performClick();
		gc.resume();
		assertEquals("Price: low to high", text(gs, R.id.order_by_value));

		gs.findViewById(R.id.confirm_settings_button).performClick();
		waitFor(gs::isFinishing);
		// Confirming with a change sends it: the server now stores price_asc and the screen
		// returns result 1.
		assertEquals("price_asc", server.users.get(uuid).order_by);
		assertEquals(1, shadowOf(gs).getResultCode());
		// The result is handed to MainActivity by hand; with result 1 it reloads the list, whose
		// first item is then the one expected under low-to-high price order.
		shadowOf(main).receiveResult(gs.getIntent(), 1, null);
		waitFor(() -> MainActivity.deal_list.size() > 0);
		DealListFragment list = (DealListFragment) main.getSupportFragmentManager().findFragmentById(R.id.deals_list_fragment);
		assertEquals("Stampa foto 100 pezzi", list.getAdapter().getItem(0).getProduct_name());
	}

	@Test
	public void j11_failedLoadReloadsNoChangeClosesFailedUpdateWarns() throws Exception {
		startMain();
		// The user is taken off the server so the first load fails; min_price is set to 10 before
		// the user is put back, so later loads return the edited settings.
		StubServer.User user = server.users.remove(uuid);
		GeneralSettings gs = openSettings().get();
		assertEquals(View.VISIBLE, gs.findViewById(R.id.reload_layout).getVisibility());
		user.min_price = 10;
		server.users.put(uuid, user);
		gs.findViewById(R.id.reload_layout).performClick();
		waitFor(() -> gs.findViewById(R.id.loading_general_settings_layout).getVisibility() == View.GONE);
		assertEquals("Milano", text(gs, R.id.city_value));

		// With no change since loading, confirm closes at once, without waiting, with result code
		// 0.
		gs.findViewById(R.id.confirm_settings_button).performClick();
		assertTrue(gs.isFinishing());
		assertEquals(0, shadowOf(gs).getResultCode());

		GeneralSettings again = openSettings().get();
		// The reopened screen shows the min of 10 set on the server.
		assertEquals(range(10, 199), text(again, R.id.price_range_value));
		again.findViewById(R.id.national_deals_checkbox).performClick();
		// Removing the user makes the update fail, so the screen warns and stays open.
		server.users.remove(uuid);
		again.findViewById(R.id.confirm_settings_button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Your settings could not be saved.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(again.isFinishing());
	}

	@Test
	public void j11_offlineBackRestoresConfirmReplaysOnReconnect() throws Exception {
		startMain();
		ActivityController<GeneralSettings> gc = openSettings();
		GeneralSettings gs = gc.get();
		// Offline from here on, so the order and national deals changes stay in memory only.
		setOnline(false, null);
		openRow(gc, R.id.order_by_row, SelectOrder.class).findViewById(R.id.discount_row).performClick();
		gc.resume();
		gs.findViewById(R.id.national_deals_checkbox).performClick();
		// Back with changes tries to save them and, being offline, warns instead of closing.
		gs.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your settings could not be saved.", shadowOf(dialog).getMessage().toString());
		// only OK closes it, and the screen with it
		dialog.onBackPressed();
		// The dialog ignores back; only its OK button closes it, and the screen with it.
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(gs::isFinishing);
		// After that OK the shared settings are back to the loaded values: popularity order,
		// national deals on, range 4-199.
		assertEquals("popularity", MainActivity.user_settings.getOrder_by());
		assertTrue(MainActivity.user_settings.isInclude_national_deals());
		assertEquals(range(4, 199), range(MainActivity.user_settings.getMin_price(), MainActivity.user_settings.getMax_price()));

		gc = openSettings();
		GeneralSettings again = gc.get();
		openRow(gc, R.id.order_by_row, SelectOrder.class).findViewById(R.id.discount_row).performClick();
		gc.resume();
		again.findViewById(R.id.confirm_settings_button).performClick();
		// Confirming while still offline shows the unreachable message, and the server keeps
		// popularity.
		assertEquals("The server could not be reached. Please try again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("popularity", server.users.get(uuid).order_by);
		setOnline(true, again);
		// Going online with this screen passed to setOnline sends the held change without another
		// tap: the server gets discount and the screen closes with result 1.
		waitFor(again::isFinishing);
		assertEquals("discount", server.users.get(uuid).order_by);
		assertEquals(1, shadowOf(again).getResultCode());
	}

	@Test
	public void orderAndPartnersOpenedAfterTheAppStateWasLostClose() {
		// Built directly, without MainActivity having loaded any settings, both screens finish
		// during create.
		assertTrue(Robolectric.buildActivity(SelectOrder.class).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(SelectPartners.class).create().get().isFinishing());
	}

	@Test
	public void j12_selectOrderShowsCurrentAndStoresTap() throws Exception {
		startMain();
		// Set on the server before opening, so the settings load shows expiry.
		server.users.get(uuid).order_by = "expiry";
		ActivityController<GeneralSettings> gc = openSettings();
		assertEquals("Expiry date", text(gc.get(), R.id.order_by_value));
		SelectOrder order = openRow(gc, R.id.order_by_row, SelectOrder.class);
		// Only the current order's image is visible; the others are invisible, not gone.
		for (int id : new int[] { R.id.popularity_image, R.id.insertion_date_image, R.id.discount_image,
				R.id.ascendant_price_image, R.id.descendant_price_image })
			assertEquals(View.INVISIBLE, order.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, order.findViewById(R.id.expiry_date_image).getVisibility());
		order.findViewById(R.id.discount_row).performClick();
		// A tap stores the order in the shared settings and closes the screen at once, with no
		// confirm step.
		assertTrue(order.isFinishing());
		assertEquals("discount", MainActivity.user_settings.getOrder_by());
		gc.resume();
		assertEquals("Discount", text(gc.get(), R.id.order_by_value));
	}

	/** Drags the min thumb of the bar from its left end to the middle. */
	static void dragMinToMiddle(View bar) {
		long t = SystemClock.uptimeMillis();
		// r is 12dp in pixels, where the down event lands to catch the min thumb at the left end;
		// the move and up events go to a quarter and then half of the width, all with down time t.
		float y = bar.getHeight() / 2f, r = 12 * bar.getResources().getDisplayMetrics().density;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
	}

	@Test
	public void j13_selectPriceRangeBarFieldsResetConfirmBack() throws Exception {
		startMain();
		ActivityController<GeneralSettings> gc = openSettings();
		SelectPriceRange price = openRow(gc, R.id.price_range_row, SelectPriceRange.class);
		TextView city = (TextView) price.findViewById(R.id.city_reminder_label);
		assertTrue(city.getText().toString().endsWith("Milano"));
		assertEquals("roboto_bold_italic.ttf", shadowOf(city.getTypeface()).getFontDescription().getFamilyName());
		assertEquals("4", text(price, R.id.min_price_edit_text));
		assertEquals("199", text(price, R.id.max_price_edit_text));
		View bar = ((ViewGroup) price.findViewById(R.id.price_range_slider_layout)).getChildAt(0);
		waitFor(() -> bar.getWidth() > 0);
		dragMinToMiddle(bar);
		// Half of the 4-199 span lands at 101.5, and the field shows 102.
		assertEquals("102", text(price, R.id.min_price_edit_text));
		((TextView) price.findViewById(R.id.max_price_edit_text)).setText("300");
		// 300 is above the 199 maximum, so it is refused with a toast and the max stays 199, as
		// the range after confirm shows.
		assertEquals("Price not valid", ShadowToast.getTextOfLatestToast());
		price.findViewById(R.id.confirm_price_range_button).performClick();
		assertTrue(price.isFinishing());
		gc.resume();
		assertEquals(range(102, 199), text(gc.get(), R.id.price_range_value));

		price = openRow(gc, R.id.price_range_row, SelectPriceRange.class);
		assertEquals("102", text(price, R.id.min_price_edit_text));
		price.findViewById(R.id.reset_range_button).performClick();
		assertEquals("4", text(price, R.id.min_price_edit_text));
		// Back discards the reset, so the stored min stays 102.
		price.onBackPressed();
		assertTrue(price.isFinishing());
		assertEquals(102, MainActivity.user_settings.getMin_price());
		gc.resume();
		// Back on GeneralSettings with a change sends it, as the server's min of 102 shows.
		gc.get().onBackPressed();
		waitFor(gc.get()::isFinishing);
		assertEquals(102, server.users.get(uuid).min_price);
	}

	/** Madrid's deals cost 18-49 and the national ones 19.90-79: with both the range is 18-79. */
	@Test
	public void j13_withNationalDealsTheRangeJoinsCityAndNational() throws Exception {
		// For Madrid in ES, the city deals and the national deals together give the joined 18-79
		// range.
		startMain("ES", "Madrid");
		ActivityController<GeneralSettings> gc = openSettings();
		SelectPriceRange price = openRow(gc, R.id.price_range_row, SelectPriceRange.class);
		((TextView) price.findViewById(R.id.max_price_edit_text)).setText("60");
		((TextView) price.findViewById(R.id.min_price_edit_text)).setText("18");
		// 18 and 60 lie inside that range, so neither field raises the invalid-price toast.
		assertEquals(0, ShadowToast.shownToastCount());
		price.findViewById(R.id.reset_range_button).performClick();
		assertEquals("18", text(price, R.id.min_price_edit_text));
		assertEquals("79", text(price, R.id.max_price_edit_text));
	}

	static CheckBox box(View row) {
		return (CheckBox) row.findViewById(R.id.partner_check_box);
	}

	/** Opens SelectPartners as the user does and waits for its rows. */
	static SelectPartners openPartners(ActivityController<GeneralSettings> gc) {
		SelectPartners partners = openRow(gc, R.id.partners_row, SelectPartners.class);
		waitFor(() -> partners.findViewById(R.id.loading_partners_layout).getVisibility() == View.GONE);
		return partners;
	}

	@Test
	public void j14_selectPartnersNoneAlertsChoiceSavedAllIsDefault() throws Exception {
		startMain();
		ActivityController<GeneralSettings> gc = openSettings();
		// The partner answer comes at once, before the options menu is made.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The inline executor makes the partner request finish before the options menu is made;
		// passing null afterwards restores the default executor.
		SelectPartners partners = openPartners(gc);
		ShadowPausedAsyncTask.overrideExecutor(null);
		ViewGroup selectable = (ViewGroup) partners.findViewById(R.id.selectable_partner_list);
		// Six partners can be chosen, all checked by default; CinemaCard and BookCorner sit in the
		// other list, outside the selectable one.
		assertEquals(6, selectable.getChildCount());
		for (int i = 0; i < 6; i++)
			assertTrue(box(selectable.getChildAt(i)).isChecked());
		assertEquals(Arrays.asList("CinemaCard", "BookCorner"), Arrays.asList(
				partnerName(partners, R.id.other_partner_list, 0), partnerName(partners, R.id.other_partner_list, 1)));
		CheckBox all = (CheckBox) partners.findViewById(R.id.select_all_box);
		assertTrue(all.isChecked());
		// Select all starts checked with every partner checked, and tapping it unchecks them all.
		all.performClick();
		assertFalse(box(selectable.getChildAt(0)).isChecked());
		partners.findViewById(R.id.confirm_partners_button).performClick();
		assertEquals("Select at least one partner.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Resetting clears the latest dialog, so the check after back proves that back raised a
		// new one and kept the screen open.
		ShadowAlertDialog.reset();
		partners.onBackPressed();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(partners.isFinishing());

		// Rows 1 and 2 are saved as codes "2,3", and the city price bounds narrow to those
		// partners' 15-65.
		box(selectable.getChildAt(1)).performClick();
		box(selectable.getChildAt(2)).performClick();
		partners.findViewById(R.id.confirm_partners_button).performClick();
		waitFor(partners::isFinishing);
		UserSettings settings = MainActivity.user_settings;
		assertEquals("2,3", settings.getPartners_code_list());
		assertEquals(15, settings.getCity_min_price());
		assertEquals(65, settings.getCity_max_price());
		gc.resume();
		assertEquals("GustoClub, RelaxPoint", text(gc.get(), R.id.partners_value));
		assertEquals(range(15, 65), text(gc.get(), R.id.price_range_value));

		SelectPartners again = openPartners(gc);
		ViewGroup rows = (ViewGroup) again.findViewById(R.id.selectable_partner_list);
		assertFalse(box(rows.getChildAt(0)).isChecked());
		assertTrue(box(rows.getChildAt(1)).isChecked());
		again.findViewById(R.id.select_all_box).performClick();
		// Back with all selected saves "all" and closes, and GeneralSettings then shows All
		// partners.
		again.onBackPressed();
		waitFor(again::isFinishing);
		assertEquals("all", settings.getPartners_code_list());
		gc.resume();
		assertEquals("All partners", text(gc.get(), R.id.partners_value));
	}

	static String partnerName(Activity a, int list, int row) {
		return ((TextView) ((ViewGroup) a.findViewById(list)).getChildAt(row).findViewById(R.id.partner_name)).getText().toString();
	}
}
