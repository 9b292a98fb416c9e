package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** J16: GCM registration on start, and a GCM message shown as a notification that opens the deal. */
public class PushNotificationTest extends AppTestBase {

	// Android has no content handlers: URL.getContent() answers the stream whatever the type. The JVM
	// answers an image producer for a png, so it is made to answer as Android does (once per JVM).
	static {
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error already_set) {
		}
	}

	/** Puts the given activity on top of the running tasks, as the system reports them. */
	private void topActivity(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** GCM delivers a message with the deal as the server sends it: the broadcast and the service it starts. */
	private Notification push(JSONObject deal) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context().getPackageName());
		for (String key : new String[] { "product_id", "product_name", "program_image_url", "product_price_old",
				"product_price", "price_discount", "product_image_url" })
			message.putExtra(key, deal.getString(key));
		message.putExtra("category", deal.getString("product_category"));
		context().sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(NotificationService.class, started).create().handleIntent();
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void registersForPushAndShowsTheDealThatOpensItsDetails() throws Exception {
		String uuid = registerUser("IT", "Milano");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		SharedPreferences preferences = context().getSharedPreferences(context().getString(R.string.preferences_key), Context.MODE_PRIVATE);
		String key = context().getString(R.string.notification_id_key);
		waitFor(() -> preferences.contains(key));
		assertEquals(preferences.getString(key, null), server.users.get(uuid).ns_id);

		JSONObject deal = new JSONObject(get("/json/get_deal_details?id=101"));
		// the app in the foreground: no notification, and the receiver's wake lock is let go
		topActivity(main.get().getComponentName());
		assertNull(push(deal));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// the user has left the app
		main.pause().stop();
		topActivity(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		Notification notification = push(deal);
		assertNotNull(notification);
		View content = notification.contentView.apply(context(), null);
		String currency = " " + Currency.getInstance(Locale.getDefault()).getSymbol();
		assertEquals("Pizza e birra per due", text(content, R.id.deal_title));
		assertEquals("19.90" + currency, text(content, R.id.product_price));
		assertEquals("40" + currency, text(content, R.id.product_price_old));
		assertEquals("-50%", text(content, R.id.price_discount));
		assertNotNull(((ImageView) content.findViewById(R.id.deal_image)).getDrawable());
		assertNotNull(((ImageView) content.findViewById(R.id.program_image)).getDrawable());

		// its tap: MainActivity, then the deal's details above it
		Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(2, opened.length);
		assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(DealDetailsActivity.class.getName(), opened[1].getComponent().getClassName());
		DealDetailsActivity details = Robolectric.buildActivity(DealDetailsActivity.class, opened[1]).setup().get();
		waitFor(() -> details.findViewById(R.id.loading_deal_details_layout).getVisibility() != View.VISIBLE);
		assertTrue(shownTexts(details.getWindow().getDecorView()).contains(deal.getString("product_short_description")));

		// no task of the app is running: the system lists none
		((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		assertNotNull(push(deal));
	}
}
