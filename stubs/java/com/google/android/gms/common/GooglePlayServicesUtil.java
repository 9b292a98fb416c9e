// Stand-in for Google Play services: answers the availability check with availability_result (SUCCESS unless a test sets it).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int availability_result = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability_result;
	}
}
