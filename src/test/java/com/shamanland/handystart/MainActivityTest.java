package com.shamanland.handystart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        installApps();
    }

    /** Forgets the ServiceLocator of an earlier test and installs three launcher apps. */
    static void installApps() throws Exception {
        // ServiceLocator keeps the first Application it saw; each test runs in a new one.
        Field instance = ServiceLocator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        install("com.example.mail", "Mail");
        install("com.example.calc", "Calculator");
        install("com.example.photo", "Photo Editor");
    }

    static ActivityInfo install(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return info;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static List<String> shown(MainActivity activity) {
        List<String> aliases = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getItemCount(); i++) {
            aliases.add(activity.adapter.getItem(i).getAlias());
        }
        return aliases;
    }

    private static void assertShows(MainActivity activity, String... aliases) throws InterruptedException {
        List<String> expected = Arrays.asList(aliases);
        waitFor(() -> expected.equals(shown(activity)));
        assertEquals(expected, shown(activity));
    }

    private static MainActivity open() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShows(activity, "Calculator", "Mail", "Photo Editor");
        return activity;
    }

    private static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_text)).setText(text);
    }

    /** The row that shows the alias, laid out by the RecyclerView. */
    private static View row(MainActivity activity, String alias) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (alias.equals(((TextView) child.findViewById(R.id.text_view)).getText().toString())) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        });
        assertNotNull(alias, found[0]);
        return found[0];
    }

    private static void longPressAndPick(MainActivity activity, String alias, int itemId) throws InterruptedException {
        row(activity, alias).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensOverlayWithSortedAppsOfOtherPackages() throws Exception {
        MainActivity activity = open();

        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        assertEquals(Gravity.TOP | Gravity.START, attrs.gravity);
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        assertTrue(activity.findViewById(R.id.edit_text).isFocused());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void searchesAsYouTypeInPhraseAndWordsOnlyModes() throws Exception {
        MainActivity activity = open();
        type(activity, "ITO ");
        assertShows(activity, "Photo Editor");

        ServiceLocator.getInstance(app).getSettings().setSearchWordsOnly(true);
        type(activity, "ito");
        assertShows(activity);
        type(activity, "ed");
        assertShows(activity, "Photo Editor");

        ServiceLocator.getInstance(app).getLabelStorage().saveLabel(
                new AppEntry("Calculator", "Calculator", "com.example.calc", "com.example.calc.Main"), "Sums and more");
        type(activity, "mo");
        assertShows(activity, "Sums and more");
        type(activity, "");
        assertShows(activity, "Calculator", "Sums and more", "Mail", "Photo Editor");

        // Two lists in quick succession, the first not yet applied: the rows show the last one.
        List<AppEntry> all = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getItemCount(); i++) {
            all.add(activity.adapter.getItem(i));
        }
        activity.adapter.submitItems(all.subList(3, 4));
        activity.adapter.submitItems(all.subList(0, 3));
        assertShows(activity, "Calculator", "Sums and more", "Mail");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(all.get(i).getAlias(), ((TextView) list.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
    }

    @Test
    public void rowShowsAliasAndLoadedIcon() throws Exception {
        Drawable icon = new ColorDrawable(0xFF00FF00);
        install("com.example.maps", "Maps").icon = 7;
        shadowOf(app.getPackageManager()).addDrawableResolution("com.example.maps", 7, icon);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ImageView iconView = row(activity, "Maps").findViewById(R.id.image_view);
        waitFor(() -> iconView.getDrawable() != null);
        assertSame(icon, iconView.getDrawable());

        // An icon that arrives after the holder was rebound to another entry is dropped.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        AppViewHolder holder = activity.adapter.createViewHolder(list, activity.adapter.getItemViewType(0));
        holder.bind(activity.adapter.getItem(1));
        holder.onIconLoaded(activity.adapter.getItem(2), icon);
        assertNull(((ImageView) holder.itemView.findViewById(R.id.image_view)).getDrawable());
    }

    @Test
    public void tapStartsTheAppAndCloses() throws Exception {
        MainActivity activity = open();
        row(activity, "Mail").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), started.getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goStartsTheFirstResult() throws Exception {
        MainActivity activity = open();
        type(activity, "ma");
        assertShows(activity, "Mail");
        ((EditText) activity.findViewById(R.id.edit_text)).onEditorAction(EditorInfo.IME_ACTION_GO);

        assertEquals("com.example.mail", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedStartShowsErrorAndStays() throws Exception {
        MainActivity activity = open();
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removePackage("com.example.mail");
        row(activity, "Mail").performClick();

        assertEquals(activity.getString(R.string.error_start, "Mail"), toast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void appInfoOpensApplicationDetails() throws Exception {
        MainActivity activity = open();
        longPressAndPick(activity, "Mail", R.id.app_info);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.example.mail"), started.getData());
    }

    @Test
    public void appInfoWithNothingToOpenItShowsError() throws Exception {
        MainActivity activity = open();
        shadowOf(app).checkActivities(true);
        longPressAndPick(activity, "Mail", R.id.app_info);

        assertEquals(activity.getString(R.string.error_info, "Mail"), toast());
    }

    private static AlertDialog aliasDialog(MainActivity activity, String alias, int itemId) throws InterruptedException {
        longPressAndPick(activity, alias, itemId);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog, String text, int button) {
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addAliasSavesTrimmedAliasOnOk() throws Exception {
        MainActivity activity = open();
        AlertDialog dialog = aliasDialog(activity, "Mail", R.id.add_alias);
        confirm(dialog, "  Letters ", DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.alias_saved), toast());
        assertFalse(dialog.isShowing());
        assertShows(activity, "Calculator", "Mail", "Letters", "Photo Editor");
    }

    @Test
    public void addAliasWithGoSaves() throws Exception {
        MainActivity activity = open();
        AlertDialog dialog = aliasDialog(activity, "Mail", R.id.add_alias);
        EditText field = dialog.findViewById(R.id.edit_text);
        field.setText("Letters");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);

        assertShows(activity, "Calculator", "Mail", "Letters", "Photo Editor");
    }

    @Test
    public void cancelOrEmptyAliasSavesNothing() throws Exception {
        MainActivity activity = open();
        confirm(aliasDialog(activity, "Mail", R.id.add_alias), "Letters", DialogInterface.BUTTON_NEGATIVE);
        confirm(aliasDialog(activity, "Mail", R.id.add_alias), "", DialogInterface.BUTTON_POSITIVE);

        assertNull(toast());
        AppEntry mail = new AppEntry("Mail", "Mail", "com.example.mail", "com.example.mail.Main");
        assertNull(ServiceLocator.getInstance(app).getLabelStorage().getLabel(mail));
    }

    @Test
    public void editAliasIsPrefilledAndRemoveRemovesIt() throws Exception {
        MainActivity activity = open();
        confirm(aliasDialog(activity, "Mail", R.id.add_alias), "Letters", DialogInterface.BUTTON_POSITIVE);
        assertShows(activity, "Calculator", "Mail", "Letters", "Photo Editor");

        // Confirming the alias unchanged saves nothing and shows no toast.
        int toasts = ShadowToast.shownToastCount();
        confirm(aliasDialog(activity, "Letters", R.id.edit_alias), "Letters", DialogInterface.BUTTON_POSITIVE);
        assertEquals(toasts, ShadowToast.shownToastCount());

        AlertDialog dialog = aliasDialog(activity, "Letters", R.id.edit_alias);
        assertEquals("Letters", ((EditText) dialog.findViewById(R.id.edit_text)).getText().toString());
        confirm(dialog, "Post", DialogInterface.BUTTON_POSITIVE);
        assertShows(activity, "Calculator", "Mail", "Post", "Photo Editor");

        longPressAndPick(activity, "Mail", R.id.remove_alias);
        assertEquals(activity.getString(R.string.alias_removed), toast());
        assertShows(activity, "Calculator", "Mail", "Photo Editor");
    }

    @Test
    public void settingsAreStoredAndApplyBackOnTheOverlay() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertShows(main.get(), "Calculator", "Mail", "Photo Editor");
        main.get().findViewById(R.id.image_button_1).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((Switch) settings.findViewById(R.id.switch_search_words_only)).performClick();
        ((Switch) settings.findViewById(R.id.switch_results_list)).performClick();
        AppPreferences stored = ServiceLocator.getInstance(app).getSettings();
        assertTrue(stored.isSearchWordsOnly());
        assertTrue(stored.isResultsList());
        ActionBar bar = settings.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        main.resume();
        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        type(main.get(), "to");
        assertShows(main.get());
    }

    @Test
    public void clearButtonClearsThenCloses() throws Exception {
        MainActivity activity = open();
        type(activity, "ma");
        activity.findViewById(R.id.image_button_2).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_text)).getText().toString());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.image_button_2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchOutsideOrOnRootCloses() throws Exception {
        MainActivity outside = open();
        outside.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(outside.isFinishing());

        MainActivity root = open();
        root.findViewById(R.id.root).performClick();
        assertTrue(root.isFinishing());
    }

    @Test
    public void packageBroadcastRescansApps() throws Exception {
        MainActivity activity = open();
        install("com.example.notes", "Notes");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));

        assertShows(activity, "Calculator", "Mail", "Notes", "Photo Editor");
    }
}
