/*
 * Holds one analytics Tracker per application process, created lazily from the app_tracker XML
 * configuration on the first getTracker call.
 */
package com.app.multideal;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MDApplication extends Application
{
	public Tracker tracker = null;
	
	synchronized Tracker getTracker()
	{
		if (tracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			
			tracker = analytics.newTracker(R.xml.app_tracker);
		}
		
		return tracker;
	}
}
