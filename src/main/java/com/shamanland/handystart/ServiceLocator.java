/*
 * Holds one process-wide set of shared services, each created lazily on its first request and then
 * reused. Only the application context is kept, so the static instance does not hold on to an
 * activity. Services that depend on others get them through these getters, so the repository and
 * the icon loader share one executor, and the repository uses the same label storage and settings
 * as everyone else.
 */
package com.shamanland.handystart;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.concurrent.Executor;

public class ServiceLocator {
    @SuppressLint("StaticFieldLeak")
    private static ServiceLocator instance;

    private final Context context;

    private Executor executor;
    private LabelStorage labelStorage;
    private IconLoader iconLoader;
    private AppPreferences settings;
    private AppRepository appRepository;

    private ServiceLocator(Context context) {
        this.context = context;
    }

    public static ServiceLocator getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceLocator(context.getApplicationContext());
        }

        return instance;
    }

    public LabelStorage getLabelStorage() {
        if (labelStorage == null) {
            labelStorage = new LabelStorage(context.getSharedPreferences("754cc8a65c7c9ead", Context.MODE_PRIVATE));
        }

        return labelStorage;
    }

    public Executor getExecutor() {
        if (executor == null) {
            // No core threads and up to optimalPoolSize workers, each exiting after 30 idle
            // seconds.
            executor = ExecutorFactory.newExecutor(0, ExecutorFactory.optimalPoolSize(), "0466f3d54f635915", 30);
        }

        return executor;
    }

    public IconLoader getIconLoader() {
        if (iconLoader == null) {
            iconLoader = new IconLoader(context, getExecutor());
        }

        return iconLoader;
    }

    public AppPreferences getSettings() {
        if (settings == null) {
            settings = new AppPreferences(context.getSharedPreferences("01af0b2326651450", Context.MODE_PRIVATE));
        }

        return settings;
    }

    public AppRepository getAppRepository() {
        if (appRepository == null) {
            appRepository = new AppRepository(context, getExecutor(), getLabelStorage(), getSettings(), "d07e1010e617f64b");
        }

        return appRepository;
    }
}
