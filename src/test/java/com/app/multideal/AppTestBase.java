package com.app.multideal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * Starts the stub server for each test and resets the app's static state; helpers to wait for the
 * app's background requests and to read what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String SERVER = "http://localhost:8710";
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(8710);
		MainActivity.user_settings = null;
		GooglePlayServicesUtil.availability_result = ConnectionResult.SUCCESS;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, while background requests run. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets running requests finish: idles for a while. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 700;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static String get(String path) throws Exception {
		try (InputStream in = new URL(SERVER + path).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** Registers a user on the server in a city and stores the uuid as the app does. */
	protected String registerUser(String country_code, String city) throws Exception {
		String uuid = java.util.UUID.randomUUID().toString();
		get("/json/user_registration?uuid=" + uuid + "&country_code=" + country_code + "&city=" + city);
		context().getSharedPreferences(context().getString(R.string.preferences_key), Context.MODE_PRIVATE).edit()
				.putString(context().getString(R.string.uuid_key), uuid).commit();
		return uuid;
	}

	/**
	 * The network goes on or off. With a shown activity, CONNECTIVITY_ACTION then reaches the receivers
	 * it registered with that activity as their context, as on Android (Robolectric's broadcasts hand
	 * them its own context, which the app's receiver cannot cast to an Activity).
	 */
	protected static void setOnline(boolean online, Activity shown) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		if (shown == null) return;
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		boolean delivered = false;
		for (ShadowApplication.Wrapper registered : shadowOf(shown.getApplication()).getRegisteredReceivers())
			if (registered.context == shown.getBaseContext() && registered.intentFilter.hasAction(intent.getAction())) {
				registered.broadcastReceiver.onReceive(shown, intent);
				delivered = true;
			}
		if (!delivered) throw new AssertionError("no connectivity receiver registered by " + shown);
		settle();
	}

	/** Starts the activity that the given one started last, with that intent. */
	protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getName() + " started, got " + next);
		return Robolectric.buildActivity(type, next).setup();
	}

	/** The text of the TextView with the given id below a view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of the shown TextViews (buttons included) below a view. */
	protected static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
