/*
 * Runs an app-launching screen as a window anchored at the top. Each text change in the search
 * field goes to the repository, and the results it publishes feed the adapter; tapping an item
 * starts that activity and closes the screen. Long-pressing an item opens a menu for app details
 * and for adding, editing or removing a stored alias through a dialog whose result returns to
 * onLabelConfirmed. Alias changes and onResume re-run the current query. Outside touches, the root
 * view, or the close button on an empty query finish the activity with no transition animation.
 */
package com.shamanland.handystart;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.Executor;

public class MainActivity extends AppCompatActivity implements AppClickListener, EditLabelDialogFragment.EditLabelListener {

    /**
     * Tag shared by the add and edit alias dialogs; onLabelConfirmed ignores results that carry
     * any other tag.
     */
    private static final String ALIAS_DIALOG_TAG = "6038395f4e296566";

    protected AppListAdapter adapter;

    private RecyclerView recyclerView;
    private EditText searchEditText;

    private ServiceLocator getAppComponent() {
        return ServiceLocator.getInstance(this);
    }

    protected LabelStorage getAliasStore() {
        return getAppComponent().getLabelStorage();
    }

    protected Executor getExecutor() {
        return getAppComponent().getExecutor();
    }

    protected IconLoader getIconLoader() {
        return getAppComponent().getIconLoader();
    }

    protected AppPreferences getSettings() {
        return getAppComponent().getSettings();
    }

    protected AppRepository getSearchModel() {
        return getAppComponent().getAppRepository();
    }

    /**
     * Picks the item layout from settings: list rows when the results-list option is set, grid
     * cells otherwise.
     */
    private static int getItemLayout(AppPreferences settings) {
        return settings.isResultsList() ? R.layout.suggestion_list_item : R.layout.suggestion_grid_item;
    }

    private void showAddAliasDialog(AppEntry app) {
        EditLabelDialogFragment.newInstance(getString(R.string.enter_alias_for, app.getLabel()), null, app)
                .show(getSupportFragmentManager(), ALIAS_DIALOG_TAG);
    }

    @Override
    public void onLabelConfirmed(String tag, String label, Parcelable data) {
        if (!ALIAS_DIALOG_TAG.equals(tag)) {
            return;
        }

        // Empty labels, data that is not an AppEntry, and a label equal to the entry's current
        // alias are all ignored, so nothing is saved or toasted when the text is unchanged.
        if (!(data instanceof AppEntry) || TextUtils.isEmpty(label)) {
            return;
        }
        AppEntry app = (AppEntry) data;
        if (app.getAlias().equals(label)) {
            return;
        }

        // After saving, the query is re-run so the results show the new alias.
        getAliasStore().saveLabel(app, label);
        Toast toast = Toast.makeText(getApplicationContext(), R.string.alias_saved, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelOffset(R.dimen.offset_toast_top));
        toast.show();
        refreshSearch();
    }

    @Override
    public void onLabelCancelled(String tag) {
    }

    private void showEditAliasDialog(AppEntry app, String oldLabel) {
        EditLabelDialogFragment.newInstance(getString(R.string.edit_alias_for, app.getLabel()), oldLabel, app)
                .show(getSupportFragmentManager(), ALIAS_DIALOG_TAG);
    }

    /**
     * Deletes the stored alias and re-runs the query so the list no longer reflects it.
     */
    private void removeAlias(AppEntry app) {
        getAliasStore().removeLabel(app);
        Toast toast = Toast.makeText(getApplicationContext(), R.string.alias_removed, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelOffset(R.dimen.offset_toast_top));
        toast.show();
        refreshSearch();
    }

    /**
     * Opens the system details screen for the entry's package; any exception from starting it
     * becomes a toast instead of propagating.
     */
    private void openAppInfo(AppEntry app) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", app.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_info, app.getAlias()), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelOffset(R.dimen.offset_toast_top));
            toast.show();
        }
    }

    /**
     * Starts the exact activity by package and class name, then finishes this screen; if
     * startActivity throws, the screen stays open and a toast names the alias.
     */
    private void launchApp(final AppEntry app) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName(app.getPackageName(), app.getActivityName()));
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_start, app.getAlias()), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, getResources().getDimensionPixelOffset(R.dimen.offset_toast_top));
            toast.show();
        }
    }

    @Override
    public void onItemClick(View v, AppEntry app) {
        launchApp(app);
    }

    @Override
    @SuppressLint("ShowToast")
    public void onItemLongClick(View v, final AppEntry app) {
        // The menu always offers app info, then edit and remove when a stored alias exists, or add
        // when none does.
        PopupMenu menu = new PopupMenu(v.getContext(), v);

        Menu menuItems = menu.getMenu();
        menuItems.add(Menu.NONE, R.id.app_info, Menu.NONE, R.string.menu_item_app_info);
        // Read once when the menu opens; the edit dialog is prefilled with this value even if the
        // store changes before an item is chosen.
        String oldLabel = getAliasStore().getLabel(app);
        if (oldLabel != null) {
            menuItems.add(Menu.NONE, R.id.edit_alias, Menu.NONE, getString(R.string.menu_item_edit_alias, oldLabel));
            menuItems.add(Menu.NONE, R.id.remove_alias, Menu.NONE, getString(R.string.menu_item_remove_alias, oldLabel));
        } else {
            menuItems.add(Menu.NONE, R.id.add_alias, Menu.NONE, R.string.menu_item_add_alias);
        }
        menu.setOnMenuItemClickListener(item -> {
            final int itemId = item.getItemId();
            if (itemId == R.id.app_info) {
                openAppInfo(app);
            } else if (itemId == R.id.add_alias) {
                showAddAliasDialog(app);
            } else if (itemId == R.id.edit_alias) {
                showEditAliasDialog(app, oldLabel);
            } else if (itemId == R.id.remove_alias) {
                removeAlias(app);
            }
            return true;
        });
        menu.show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Re-runs the search with the field's current text; skipped before onCreate has found the
     * field.
     */
    protected void refreshSearch() {
        if (searchEditText != null) {
            getSearchModel().search(searchEditText.getText());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anchors the window at top-start and lets touches outside it reach whatever lies behind.
        // It also reports those touches here as ACTION_OUTSIDE, which onTouchEvent turns into
        // finish.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.gravity = Gravity.TOP | Gravity.START;
        attrs.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        attrs.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.main);

        // The item layout chosen here is set again in onResume in case settings changed.
        adapter = new AppListAdapter(new Handler(Looper.getMainLooper()), getExecutor(), getIconLoader(), getItemLayout(getSettings()));
        adapter.setItemListener(this);

        getSearchModel().registerPackageReceiver();

        // Each result list the repository publishes is passed to adapter.submitItems.
        getSearchModel().getResults().observe(this, adapter::submitItems);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        // With no item animator, list changes appear at once as the query changes.
        recyclerView.setItemAnimator(null);

        searchEditText = findViewById(R.id.edit_text);
        searchEditText.requestFocus();
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Go action launches the first result, if there is one; the action is
            // consumed even when the list is empty.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                AppEntry first = adapter.getItem(0);
                if (first != null) {
                    launchApp(first);
                }
                return true;
            }

            return false;
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence charSequence, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(
                    CharSequence charSequence, int start, int before, int count) {
                // Searches on every keystroke with the full current text.
                getSearchModel().search(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // do nothing
            }
        });

        findViewById(R.id.root).setOnClickListener(v -> finish());

        // Opens settings; a layout choice made there is applied in onResume when this screen
        // returns.
        findViewById(R.id.image_button_1).setOnClickListener(v -> {
            startActivity(new Intent(this, SettingsActivity.class));
        });

        findViewById(R.id.image_button_2).setOnClickListener(v -> {
            // Clears a non-empty query first; pressing again on the empty field closes the screen.
            if (TextUtils.isEmpty(searchEditText.getText())) {
                finish();
            } else {
                searchEditText.setText(null);
            }
        });

        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (recyclerView != null) {
            // Rebuilt on each resume so a layout option changed in settings takes effect. For the
            // grid, the span count is screen width divided by 96dp in pixels, at least 1: a
            // 1080px-wide screen at density 3 gives 288px items and 3 spans.
            if (getSettings().isResultsList()) {
                recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            } else {
                int w = getResources().getDisplayMetrics().widthPixels;
                int itemWidth = (int) (96 * getResources().getDisplayMetrics().density);
                int spanCount = itemWidth != 0 ? Math.max(1, w / itemWidth) : 1;
                recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
            }
        }

        if (adapter != null) {
            adapter.setLayoutId(getItemLayout(getSettings()));
        }

        refreshSearch();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // These events arrive because FLAG_WATCH_OUTSIDE_TOUCH was set in onCreate.
        if (e.getAction() == MotionEvent.ACTION_OUTSIDE) {
            finish();
        }

        return super.onTouchEvent(e);
    }
}
