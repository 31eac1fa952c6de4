/*
 * Stores recent search queries for suggestion lookups; the authority string must match the
 * provider's declared authority for the framework to reach it.
 */
package com.appyet.activity;

import android.content.SearchRecentSuggestionsProvider;

/** Recent searches, offered as suggestions by the lists' search view. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("kasal.photo.news.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
