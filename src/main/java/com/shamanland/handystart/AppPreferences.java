/*
 * Wraps SharedPreferences to read and write two boolean options, each defaulting to false when
 * never stored.
 */
package com.shamanland.handystart;

import android.content.SharedPreferences;

public class AppPreferences {

    private static final String PARAM_SEARCH_WORDS_ONLY = "00fb938e33f8299d";
    private static final String PARAM_SHOW_RESULTS_LIST = "69db4c1affe24d92";

    private final SharedPreferences prefs;

    public AppPreferences(SharedPreferences sharedPreferences) {
        prefs = sharedPreferences;
    }

    public boolean isResultsList() {
        return this.prefs.getBoolean(PARAM_SHOW_RESULTS_LIST, false);
    }

    public boolean isSearchWordsOnly() {
        return this.prefs.getBoolean(PARAM_SEARCH_WORDS_ONLY, false);
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so a read
     * right after the call already sees the new value.
     */
    public void setResultsList(boolean value) {
        this.prefs.edit().putBoolean(PARAM_SHOW_RESULTS_LIST, value).apply();
    }

    public void setSearchWordsOnly(boolean value) {
        this.prefs.edit().putBoolean(PARAM_SEARCH_WORDS_ONLY, value).apply();
    }
}
