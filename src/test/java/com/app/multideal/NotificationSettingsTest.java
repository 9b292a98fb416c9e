/*
 * Opens the notification settings screen from the sliding menu and checks what it loads and how
 * its frequency and category rows toggle their check images. It also checks which update reaches
 * the stub server's users map. Each test registers a user before openNotifications, which builds
 * MainActivity and then the NotificationActivity it started; the tests then poll with waitFor for
 * the loading or reload panels. Failure paths come from removing the user from server.users or
 * stopping the server.
 */
package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.app.multideal_informations.NotificationActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** J15: the Notifications row of the sliding menu opens the notification settings. */
public class NotificationSettingsTest extends AppTestBase {

	/** The registered user starts the app, opens the menu and taps Notifications. */
	private static NotificationActivity openNotifications() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.open_menu).performClick();
		main.findViewById(R.id.notifications_row).performClick();
		return startNext(main, NotificationActivity.class).get();
	}

	private static boolean visible(NotificationActivity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog exists or it was dismissed, so waitFor keeps polling until a showing
		// dialog carries the expected text.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void waitLoaded(NotificationActivity screen) {
		waitFor(() -> !visible(screen, R.id.loading_notifications_layout));
	}

	@Test
	public void loadsDefaultsAndSavesTheChangeWithTheNotificationId() throws Exception {
		String uuid = registerUser("IT", "Milano");
		NotificationActivity screen = openNotifications();
		waitLoaded(screen);
		// The loaded defaults are daily frequency and all categories.
		assertTrue(visible(screen, R.id.daily_image) && visible(screen, R.id.all_image));
		assertFalse(visible(screen, R.id.weekly_image) || visible(screen, R.id.restaurants_image));

		screen.findViewById(R.id.none_row).performClick();
		assertTrue(visible(screen, R.id.none_image));
		// Choosing none hides the category block; choosing a frequency again brings it back and
		// clears the none mark.
		assertEquals(View.GONE, screen.findViewById(R.id.favourite_category_layout).getVisibility());
		screen.findViewById(R.id.weekly_row).performClick();
		assertTrue(visible(screen, R.id.favourite_category_layout) && !visible(screen, R.id.none_image));
		screen.findViewById(R.id.restaurants_row).performClick();

		// the start registered for notifications: the update carries the stored id
		SharedPreferences preferences = context().getSharedPreferences(context().getString(R.string.preferences_key), Context.MODE_PRIVATE);
		String key = context().getString(R.string.notification_id_key);
		// The update must carry the id stored at start, so confirm waits until it is saved;
		// confirming earlier could send without it.
		waitFor(() -> preferences.contains(key));
		screen.findViewById(R.id.confirm_notifications_button).performClick();
		waitFor(screen::isFinishing);
		StubServer.User user = server.users.get(uuid);
		assertEquals("weekly", user.frequency);
		assertEquals("restaurants", user.category);
		assertEquals(preferences.getString(key, null), user.ns_id);
	}

	@Test
	public void failedLoadAndUpdateThenNoChangeCloses() throws Exception {
		String uuid = registerUser("IT", "Milano");
		// Removed so the first load fails and shows the reload panel; the same object is edited
		// and put back, so the reload shows monthly and wellness.
		StubServer.User user = server.users.remove(uuid);
		user.frequency = "monthly";
		user.category = "wellness";
		NotificationActivity screen = openNotifications();
		waitFor(() -> visible(screen, R.id.reload_layout));

		server.users.put(uuid, user);
		screen.findViewById(R.id.reload_layout).performClick();
		waitLoaded(screen);
		assertTrue(visible(screen, R.id.monthly_image) && visible(screen, R.id.wellness_image));

		// back with a change sends it; the server cannot be reached: error dialog, confirm usable again
		screen.findViewById(R.id.other_row).performClick();
		server.stop();
		// Back with an unsaved change sends it instead of closing; with the server down, the error
		// dialog shows and the screen stays open with confirm clickable.
		screen.onBackPressed();
		waitFor(() -> screen.getString(R.string.error_user_registration).equals(latestDialogMessage()));
		assertTrue(screen.findViewById(R.id.confirm_notifications_button).isClickable());
		assertFalse(screen.isFinishing());

		// going back to the loaded values: confirm closes without a request
		server = StubServer.start(8710);
		server.users.put(uuid, user);
		// A marker: any update sent from here on would overwrite it, so its survival after settle
		// shows that returning to wellness, the loaded value, closed the screen without a request.
		user.category = "unchanged";
		screen.findViewById(R.id.wellness_row).performClick();
		screen.findViewById(R.id.confirm_notifications_button).performClick();
		assertTrue(screen.isFinishing());
		settle();
		assertEquals("unchanged", user.category);
	}

	@Test
	public void withoutPlayServicesADialogClosesTheScreen() throws Exception {
		// Set before the screen opens; the screen reads it as the Play services check result and
		// shows the not-available dialog.
		GooglePlayServicesUtil.availability_result = ConnectionResult.SERVICE_MISSING;
		registerUser("IT", "Milano");
		NotificationActivity screen = openNotifications();
		assertEquals(screen.getString(R.string.notifications_service_not_available), latestDialogMessage());
		// The neutral button is the dialog's only way out, and it closes the screen as well.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(screen::isFinishing);
	}
}
