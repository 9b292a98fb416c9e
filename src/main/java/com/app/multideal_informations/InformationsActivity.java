/*
 * Shows an information screen whose action bar title and version line are filled in
 * onCreateOptionsMenu, after the custom action-bar layout has been set. Back navigation, from the
 * system key or from the action bar's back view through CallOnBackPressed, finishes with a
 * slide-out transition.
 */
package com.app.multideal_informations;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.app.multideal.MDSherlockActivity;
import com.app.multideal.R;

public class InformationsActivity extends MDSherlockActivity {

	/** ACTION_BAR **/
	private ActionBar action_bar;

	/** ON CREATE **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.informations);

		action_bar = getSupportActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the custom view stays visible; the title view is looked up after setCustomView
		// because it belongs to the act_bar_text layout set just below.
		action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action_bar.setCustomView(R.layout.act_bar_text);
		((TextView) findViewById(R.id.text_actionbar_title)).setText(R.string.informations_action_bar_title);
		((TextView) findViewById(R.id.multideal_version)).setText(getString(R.string.multideal_version) + " " + getString(R.string.app_version));

		return true;

	}

	/**
	 * OVERRIDE BACK BUTTON INPUT: finish with a slide transition
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * see xml.file of the ACTION_BAR in order to access the relative CALLBACK
	 */
	public void CallOnBackPressed(View v) {
		// Delegating keeps the action-bar back view and the system back key on the same
		// finish-and-slide path.
		onBackPressed();
	}

}
