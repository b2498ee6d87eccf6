/*
 * Stores user-chosen labels in SharedPreferences under a key made of the package and activity
 * names joined by a slash, such as "pkg/pkg.Main". Saved labels are trimmed, and changes are
 * written asynchronously through apply.
 */
package com.shamanland.handystart;

import android.content.SharedPreferences;

public class LabelStorage {
    private final SharedPreferences prefs;

    public LabelStorage(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private static String buildKey(AppEntry app) {
        return app.getPackageName() + "/" + app.getActivityName();
    }

    public String getLabel(AppEntry app) {
        return prefs.getString(buildKey(app), null);
    }

    public void removeLabel(AppEntry app) {
        prefs.edit().remove(buildKey(app)).apply();
    }

    public void saveLabel(AppEntry app, String label) {
        prefs.edit().putString(buildKey(app), label.trim()).apply();
    }
}
