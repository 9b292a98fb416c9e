// Stand-in for Google Analytics: a tracker that only keeps its configuration resource.
package com.google.android.gms.analytics;

public class Tracker {

	public final int config_res_id;

	Tracker(int config_res_id) {
		this.config_res_id = config_res_id;
	}
}
