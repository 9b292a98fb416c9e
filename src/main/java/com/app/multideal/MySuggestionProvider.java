/*
 * Records recent search queries as suggestions; the constructor registers this authority and the
 * query-only mode with the base provider.
 */
package com.app.multideal;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider 
{
	public final static String AUTHORITY = "com.app.multideal.MySuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public MySuggestionProvider() 
	{
		setupSuggestions(AUTHORITY, MODE);
	}
}
