/*
 * Shows two switches bound to the stored options: each starts at the saved value and writes every
 * toggle straight back through AppPreferences. The up button closes the screen.
 */
package com.shamanland.handystart;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPreferences settings = ServiceLocator.getInstance(getApplicationContext()).getSettings();

        setContentView(R.layout.settings);

        Switch searchWordsOnly = findViewById(R.id.switch_search_words_only);
        // Each switch is wired only if the layout contains it.
        if (searchWordsOnly != null) {
            searchWordsOnly.setChecked(settings.isSearchWordsOnly());
            searchWordsOnly.setOnCheckedChangeListener((v, checked) -> settings.setSearchWordsOnly(checked));
        }

        Switch resultsList = findViewById(R.id.switch_results_list);
        if (resultsList != null) {
            resultsList.setChecked(settings.isResultsList());
            resultsList.setOnCheckedChangeListener((v, checked) -> settings.setResultsList(checked));
        }

        // Null when the theme provides no action bar, in which case no up button is set up.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, returning to the previous screen; every item is
        // reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
