// Stand-in for the SlidingMenu library: the frame the activity puts its behind view in; the settings are kept or ignored.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private boolean sliding_enabled = true;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setSlidingEnabled(boolean enabled) {
		sliding_enabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return sliding_enabled;
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setShadowDrawable(int res_id) {
	}

	public void setShadowWidthRes(int res_id) {
	}

	public void setBehindOffsetRes(int res_id) {
	}

	public void setSelectorEnabled(boolean enabled) {
	}

	public void setSelectedView(View view) {
	}

	public void setFadeDegree(float degree) {
	}
}
