/*
 * Keeps a label-sorted index of launcher activities from other packages, filters it by search
 * queries and publishes the matches through LiveData. The first search that finds no index reads a
 * file cache and scans the package manager, both on the executor. Each source, when done, stores
 * the index and re-runs the latest query, and the scan then rewrites the cache. A filter result is
 * posted only if its query is still the latest. Once registered, the package receiver triggers
 * further scans.
 */
package com.shamanland.handystart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AppRepository {
    private final Context context;
    private final Executor executor;
    private final LabelStorage labelStorage;
    private final AppPreferences settings;
    private final String cacheFileName;

    private final MutableLiveData<List<AppEntry>> results;
    private final AtomicReference<String> query;
    /**
     * Set by the first search that finds no index and never cleared, so only that search starts
     * the cache read and the first scan.
     */
    private final AtomicBoolean loading;

    private BroadcastReceiver packageReceiver;
    /**
     * Maps a label to all entries sharing it. It is replaced as a whole by the loaders and read
     * without locking, hence volatile.
     */
    private volatile SortedMap<String, List<AppEntry>> appsByLabel;

    public AppRepository(Context context, Executor executor, LabelStorage labelStorage, AppPreferences settings, String cacheFileName) {
        this.results = new MutableLiveData<>();
        this.query = new AtomicReference<>();
        this.loading = new AtomicBoolean();

        this.context = context;
        this.executor = executor;
        this.labelStorage = labelStorage;
        this.settings = settings;
        this.cacheFileName = cacheFileName;
    }

    private static AppEntry newItem(String label, String alias, String packageName, String activityName) {
        return new AppEntry(label, alias, packageName, activityName);
    }

    /**
     * The query arrives trimmed and lowercased. In words-only mode the label is split on
     * whitespace, plus and minus, and any word starting with the query matches: "cal" matches
     * "Photo Calendar" through "calendar". Otherwise a plain substring match is used. An empty
     * query matches everything. A label match adds every entry under that label.
     */
    private void filterApps(SortedMap<String, List<AppEntry>> items, String query) {
        List<AppEntry> newItems = new ArrayList<>();

        boolean searchWordsOnly = settings.isSearchWordsOnly();

        for (Map.Entry<String, List<AppEntry>> entry : items.entrySet()) {
            String label = entry.getKey();

            String target = label.toLowerCase();
            if (searchWordsOnly) {
                for (String word : target.split("[\\s+-]")) {
                    if (word.startsWith(query)) {
                        newItems.addAll(entry.getValue());
                        break;
                    }
                }
            } else /* entire phrase */ {
                if (target.contains(query)) {
                    newItems.addAll(entry.getValue());
                }
            }

            // Aliases are checked even when the label already matched, so an app can appear twice:
            // once under its label and once as a new entry carrying its alias.
            loop:
            for (AppEntry app : entry.getValue()) {
                String alias = labelStorage.getLabel(app);
                if (alias != null) {
                    target = alias.toLowerCase();
                    if (searchWordsOnly) {
                        for (String word : target.split("[\\s+-]")) {
                            if (word.startsWith(query)) {
                                newItems.add(newItem(label, alias, app.getPackageName(), app.getActivityName()));
                                continue loop;
                            }
                        }
                    } else /* entire phrase */ {
                        if (target.contains(query)) {
                            newItems.add(newItem(label, alias, app.getPackageName(), app.getActivityName()));
                        }
                    }
                }
            }
        }

        // Drops the result if search was called again while this filter ran.
        if (query.equals(this.query.get())) {
            this.results.postValue(newItems);
        }
    }

    private void loadInstalledApps() {
        SortedMap<String, List<AppEntry>> items = new TreeMap<>();

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        String packageName = context.getPackageName();

        for (ResolveInfo res : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo activityInfo = res.activityInfo;
            // Skips resolutions without an activity and this app's own activities.
            if (activityInfo != null && !packageName.equals(activityInfo.packageName)) {
                CharSequence labelSequence = res.loadLabel(pm);
                if (labelSequence != null) {
                    String label = labelSequence.toString().trim();

                    List<AppEntry> apps = items.get(label);
                    if (apps == null) {
                        apps = new LinkedList<>();
                        items.put(label, apps);
                    }

                    // The alias starts equal to the label; custom names are applied from
                    // LabelStorage at filter time instead.
                    apps.add(newItem(label, label, activityInfo.packageName, activityInfo.name));
                }
            }
        }

        // The index is published before the query is re-run, so search takes the filter path
        // instead of starting another load.
        appsByLabel = items;
        search(query.get());

        // Written after the filter is dispatched, so results are not held up by file output;
        // failures to open the file are ignored.
        saveCache(items);
    }

    private void saveCache(SortedMap<String, List<AppEntry>> items) {
        // Each entry is written as four lines, label, alias, package and activity, which is the
        // order loadCache reads back.
        try (PrintStream out = new PrintStream(context.openFileOutput(cacheFileName, Context.MODE_PRIVATE))) {
            for (List<AppEntry> value : items.values()) {
                for (AppEntry app : value) {
                    out.println(app.getLabel());
                    out.println(app.getAlias());
                    out.println(app.getPackageName());
                    out.println(app.getActivityName());
                }
            }
        } catch (IOException ignored) {
        }
    }

    public void search(CharSequence query) {
        // A null query is treated as empty, which matches every app.
        String normalized = "";
        if (query != null) {
            normalized = query.toString().trim().toLowerCase();
        }

        this.query.set(normalized);

        SortedMap<String, List<AppEntry>> items = appsByLabel;
        if (items != null) {
            String saved = normalized;
            executor.execute(() -> filterApps(items, saved));
        } else if (loading.compareAndSet(false, true)) {
            executor.execute(this::loadCache);
            reloadApps();
        }
    }

    public LiveData<List<AppEntry>> getResults() {
        return results;
    }

    public void registerPackageReceiver() {
        if (packageReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);

        context.registerReceiver(packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadApps();
            }
        }, filter);
    }

    protected void loadCache() {
        SortedMap<String, List<AppEntry>> items = new TreeMap<>();

        // A missing cache file ends in an IOException, which leaves the map empty.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(cacheFileName)))) {
            while (true) {
                String label = reader.readLine();
                String alias = reader.readLine();
                String packageName = reader.readLine();
                String activityName = reader.readLine();

                if (label == null) {
                    break;
                }

                List<AppEntry> apps = items.get(label);
                if (apps == null) {
                    apps = new LinkedList<>();
                    items.put(label, apps);
                }

                apps.add(newItem(label, alias, packageName, activityName));
            }
        } catch (IOException ignored) {
        }

        // An empty cache leaves the index unset and posts nothing, so the package scan supplies
        // the first result.
        if (items.size() > 0) {
            appsByLabel = items;
            search(query.get());
        }
    }

    protected void reloadApps() {
        // Runs the scan on the executor; called by the first search and by each package broadcast.
        executor.execute(this::loadInstalledApps);
    }
}
