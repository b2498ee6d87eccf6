package com.shamanland.handystart;

import static com.shamanland.handystart.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AppRepositoryTest {
    private static List<String> shown(AppRepository repository) {
        List<String> aliases = new ArrayList<>();
        List<AppEntry> results = repository.getResults().getValue();
        if (results != null) {
            for (AppEntry entry : results) {
                aliases.add(entry.getAlias());
            }
        }
        return aliases;
    }

    @Test
    public void savedIndexIsReadBackBeforeAnyScan() throws Exception {
        MainActivityTest.installApps();
        Application app = RuntimeEnvironment.getApplication();
        ServiceLocator locator = ServiceLocator.getInstance(app);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) locator.getExecutor();
        AppRepository scanned = locator.getAppRepository();
        scanned.search("");
        List<String> apps = Arrays.asList("Calculator", "Mail", "Photo Editor");
        // The scan saves the index after it publishes the results.
        waitFor(() -> apps.equals(shown(scanned)) && executor.getActiveCount() == 0);

        for (String packageName : new String[]{"com.example.mail", "com.example.calc", "com.example.photo"}) {
            shadowOf(app.getPackageManager()).removePackage(packageName);
        }
        AppRepository restarted = new AppRepository(app, executor, locator.getLabelStorage(), locator.getSettings(), app.fileList()[0]);
        restarted.loadCache();
        waitFor(() -> apps.equals(shown(restarted)));
        assertEquals(apps, shown(restarted));
    }
}
