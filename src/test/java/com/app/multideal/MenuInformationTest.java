/*
 * Drives the sliding menu's partnership, report, information, share, contact and review rows end
 * to end on Robolectric against the stub server. Each test goes through openMenuRow, which
 * registers a user, builds MainActivity, waits for its deals and taps one menu row. The test then
 * builds the screen that tap started with startNext, or inspects the intent it started. addMailApp
 * and addApp register fake activities in the shadow package manager so that mail and browser
 * intents can resolve. assertMail takes the next started intent and checks its mailto recipient
 * and subject, and the uuid field links the user registered in openMenuRow to the report the
 * server records.
 */
package com.app.multideal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MailTo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.multideal_informations.InformationsActivity;
import com.app.multideal_informations.PartnershipActivity;
import com.app.multideal_informations.ReportProblemActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J17 partnership, J18 report a problem, J19 informations, J20 the menu's links: all from the sliding menu. */
public class MenuInformationTest extends AppTestBase {

	/**
	 * Set by each openMenuRow call; j18 compares it with the uuid the server recorded for the
	 * report.
	 */
	private String uuid;

	@Test
	public void j17_partnershipListsBrandsAndMailsWhenAMailAppExists() throws Exception {
		MainActivity main = openMenuRow(R.id.partnership_row);
		PartnershipActivity partnership = startNext(main, PartnershipActivity.class).get();
		waitFor(() -> partnership.findViewById(R.id.loading_partners_layout).getVisibility() == View.GONE);

		LinearLayout rows = (LinearLayout) partnership.findViewById(R.id.partnership_layout);
		JSONArray brands = new JSONArray(get("/json/all_brand_list?country_code=ES"));
		assertEquals(brands.length(), rows.getChildCount());
		JSONObject last = brands.getJSONObject(brands.length() - 1);
		View row = rows.getChildAt(brands.length() - 1);
		assertEquals(last.getString("name"), ((TextView) row.findViewById(R.id.partner_name)).getText().toString());
		assertEquals(last.getString("products_number"), ((TextView) row.findViewById(R.id.deals_number)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.partner_logo)).getDrawable());

		// Before any mail app is registered the tap starts nothing, so the null check covers the
		// no-handler path; after addMailApp the same tap must start a mail intent.
		partnership.findViewById(R.id.promote_your_deals_image).performClick();
		assertNull(shadowOf(partnership).getNextStartedActivity());
		addMailApp();
		partnership.findViewById(R.id.promote_your_deals_image).performClick();
		assertMail(partnership, R.string.promote_activity_info_subject);
		// Each assertMail consumes one started intent, so this second tap is checked against the
		// become-partner subject, not the earlier one.
		partnership.findViewById(R.id.become_partner_image).performClick();
		assertMail(partnership, R.string.become_partner_info_subject);
	}

	@Test
	public void j17_failedLoads() throws Exception {
		MainActivity main = openMenuRow(R.id.partnership_row);
		// Stopped only after openMenuRow, so the main list has already loaded and just the
		// partnership screen's brand request fails.
		server.stop();
		// unreachable: no brand list, the list part is hidden
		PartnershipActivity partnership = startNext(main, PartnershipActivity.class).get();
		waitFor(() -> partnership.findViewById(R.id.partner_list_layout).getVisibility() == View.GONE);

		// an unreadable answer (a page instead of the list): the reload panel
		HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8710), 0);
		// Binds the stub's port 8710 on loopback, left free by the stop above, and answers every
		// path with the six bytes of "<html>" (hence length 6), which cannot be read as a brand
		// list.
		page.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("<html>".getBytes());
			ex.close();
		});
		page.start();
		try {
			main.findViewById(R.id.partnership_row).performClick();
			PartnershipActivity again = startNext(main, PartnershipActivity.class).get();
			waitFor(() -> again.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		} finally {
			// Stopped with no delay inside finally, so the port is released even when the wait
			// fails.
			page.stop(0);
		}
	}

	@Test
	public void j18_reportIsPostedWithTheUuidAndCloses() throws Exception {
		MainActivity main = openMenuRow(R.id.report_problem_row);
		ReportProblemActivity report = startNext(main, ReportProblemActivity.class).get();
		((EditText) report.findViewById(R.id.user_email_textfield)).setText("me@example.org");
		((EditText) report.findViewById(R.id.user_problem_message)).setText("No deals in Córdoba");
		report.findViewById(R.id.send_problem).performClick();
		// The screen finishes once the send has an outcome, so the toast and the server's record
		// are only read after that.
		waitFor(report::isFinishing);

		assertEquals(report.getString(R.string.message_sent_toast), ShadowToast.getTextOfLatestToast());
		// reports holds one map of posted fields per accepted report; the first entry is the one
		// just sent.
		Map<String, String> sent = server.reports.get(0);
		assertEquals(uuid, sent.get("uuid"));
		assertEquals("me@example.org", sent.get("user_email"));
		assertEquals("No deals in Córdoba", sent.get("problem_description"));
	}

	@Test
	public void j18_refusedReportOrUnreachableServerSaysNotSent() throws Exception {
		MainActivity main = openMenuRow(R.id.report_problem_row);
		// the server answers an empty report with an error status
		ReportProblemActivity refused = startNext(main, ReportProblemActivity.class).get();
		// Both fields are left empty, which the stub refuses; the screen still closes with the
		// not-sent toast, and no report is stored.
		refused.findViewById(R.id.send_problem).performClick();
		waitFor(refused::isFinishing);
		assertEquals(refused.getString(R.string.error_message_sent_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(server.reports.isEmpty());

		main.findViewById(R.id.report_problem_row).performClick();
		ReportProblemActivity report = startNext(main, ReportProblemActivity.class).get();
		// Stopped after the screen is built, so only the send itself meets an unreachable server.
		server.stop();
		report.findViewById(R.id.send_problem).performClick();
		waitFor(report::isFinishing);
		assertEquals(report.getString(R.string.error_message_sent_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j19_informationsShowsTheVersion() throws Exception {
		MainActivity main = openMenuRow(R.id.info_row);
		InformationsActivity info = startNext(main, InformationsActivity.class).get();
		assertEquals("Information", ((TextView) info.findViewById(R.id.text_actionbar_title)).getText().toString());
		// Compared as a fixed string, so this test must change whenever the app's version text
		// does.
		assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.multideal_version)).getText().toString());
	}

	@Test
	public void j20_suggestContactAndReview() throws Exception {
		MainActivity main = openMenuRow(R.id.suggest_app_row);
		// The suggest row starts a chooser at once, with no screen in between; the ACTION_SEND it
		// wraps carries the store link as its text.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.google_play_app_link), share.getStringExtra(Intent.EXTRA_TEXT));

		addMailApp();
		main.findViewById(R.id.contact_us_row).performClick();
		assertMail(main, R.string.contact_us_subject);

		// Activity checking is not on yet, so the store link intent is recorded as started without
		// needing a handler.
		main.findViewById(R.id.review_row).performClick();
		assertEquals(main.getString(R.string.android_app_play_store_link), shadowOf(main).getNextStartedActivity().getDataString());

		// no store app: the browser link
		shadowOf(main.getApplication()).checkActivities(true);
		// With checking on, an intent that no registered app handles cannot start; only an https
		// view handler is added here, and the test expects the app to fall back to the browser
		// link.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		addApp("Browser", web);
		main.findViewById(R.id.review_row).performClick();
		assertEquals(main.getString(R.string.android_app_browser_link), shadowOf(main).getNextStartedActivity().getDataString());
	}

	/**
	 * A registered user's list, its menu opened with the open-menu button, and a tap on a row. The
	 * user is in Madrid, not in the app's default country.
	 */
	private MainActivity openMenuRow(int row) throws Exception {
		// ES and Madrid differ from the app's default country, so screens that use the user's
		// country run with them.
		uuid = registerUser("ES", "Madrid");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for deals keeps the menu tap from racing the first list load.
		waitFor(() -> main.getDeal_list_fragment().getAdapter().getCount() > 0);
		main.findViewById(R.id.open_menu).performClick();
		// isShown is true only if the row and every parent are visible, so this proves the menu
		// opened.
		assertTrue(main.findViewById(row).isShown());
		main.findViewById(row).performClick();
		return main;
	}

	private void addMailApp() {
		IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		mail.addDataScheme("mailto");
		addApp("Mail", mail);
	}

	private void addApp(String name, IntentFilter filter) {
		// For "Mail" this gives package org.example.mail and class org.example.Mail; the filter
		// added next makes the shadow package manager resolve matching implicit intents to it.
		ComponentName app = new ComponentName("org.example." + name.toLowerCase(), "org.example." + name);
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	private static void assertMail(Activity from, int subject) {
		// getNextStartedActivity removes the intent it returns, so successive calls check
		// successive taps in order.
		Intent mail = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// MailTo.parse splits the mailto URI into recipient and subject for the two checks below.
		MailTo to = MailTo.parse(mail.getDataString());
		assertEquals(from.getString(R.string.info_contact_us_mail), to.getTo());
		assertEquals(from.getString(subject), to.getSubject());
	}
}
