/*
 * Content provider that keeps recent search queries for search suggestions under a fixed
 * authority, which must match the provider's manifest declaration.
 */
package de.pelnotro.onlineradio.misc;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "de.pelnotro.onlineradio.misc.RecentSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public RecentSuggestionsProvider() {
            setupSuggestions(AUTHORITY, MODE);
    }
}
