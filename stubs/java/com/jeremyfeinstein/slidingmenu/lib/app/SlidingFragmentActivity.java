// Stand-in for the SlidingMenu library: the behind view is added over the content of the window, hidden until toggle() shows it.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu menu;
	private View behind;

	public SlidingMenu getSlidingMenu() {
		if (menu == null)
			menu = new SlidingMenu(this);
		return menu;
	}

	public void setBehindContentView(int layout_id) {
		SlidingMenu sliding_menu = getSlidingMenu();
		sliding_menu.removeAllViews();
		behind = getLayoutInflater().inflate(layout_id, sliding_menu, false);
		behind.setVisibility(View.GONE);
		sliding_menu.addView(behind);
		if (sliding_menu.getParent() == null)
			addContentView(sliding_menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void toggle() {
		if (behind != null)
			behind.setVisibility(behind.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * Does nothing in this stub; in the SlidingMenu library it sets whether the action bar slides
	 * along with the content.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
	}
}
