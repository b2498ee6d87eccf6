/*
 * Fetches an activity's icon on the executor and delivers it to a listener on the thread whose
 * looper was current when the loader was built. loadIcon looks up the activity by package and
 * activity name. resolveIcon prefers the activity's icon, falls back to the application's icon,
 * and adds the user badge. An activity that can no longer be found yields a null icon, which is
 * still delivered to the listener.
 */
package com.shamanland.handystart;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.concurrent.Executor;

public class IconLoader {
    private final Context context;
    private final Executor executor;
    private final Handler handler;

    public IconLoader(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;

        this.handler = new Handler();
    }

    public void loadIcon(AppEntry app, IconListener listener) {
        executor.execute(() -> {
            Drawable icon = null;
            PackageManager pm = context.getPackageManager();
            try {
                ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(app.getPackageName(), app.getActivityName()), 0);
                icon = resolveIcon(pm, activityInfo);
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            final Drawable finalIcon = icon;
            handler.post(() -> listener.onIconLoaded(app, finalIcon));
        });
    }

    private static Drawable resolveIcon(PackageManager pm, ActivityInfo activityInfo) {
        Drawable icon = null;
        ApplicationInfo appInfo = activityInfo.applicationInfo;
        if (appInfo != null) {
            // first, we try to get the activity's own icon
            icon = pm.getDrawable(activityInfo.packageName, activityInfo.icon, appInfo);

            // if we didn't get it, then we fall back to the application's icon
            if (icon == null) {
                icon = pm.getDrawable(appInfo.packageName, appInfo.icon, appInfo);
            }
        }

        if (icon != null) {
            // Lets the package manager add a badge for the current user, such as the work-profile
            // marker, where one applies.
            icon = pm.getUserBadgedIcon(icon, android.os.Process.myUserHandle());
        }

        return icon;
    }

    public interface IconListener {
        void onIconLoaded(AppEntry app, Drawable icon);
    }
}
