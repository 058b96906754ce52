/*
 * Inflates every layout id in R.layout under the app theme and creates every activity declared in
 * the package, recording only failures whose cause chain holds a missing resource or an inflate
 * error. Other exceptions are ignored. All recorded failures are joined and compared with an empty
 * string, so one failing run lists every problem at once.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Every layout inflates and every declared screen is created without a missing resource; screens
 * that need extras may fail for other reasons.
 */
public class ResourcesTest extends AppTestBase {

    @Test
    public void layoutsInflateAndActivitiesCreate() throws Exception {
        List<String> missing = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // The app theme is applied so themed attributes in layouts resolve as they would on a
        // screen.
        ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
        for (Field field : R.layout.class.getFields()) {
            try {
                // Inflating into an attached FrameLayout lets layouts with a merge root, or with
                // root params that need a parent, inflate as well.
                LayoutInflater.from(context).inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (Throwable e) {
                if (resourceError(e)) missing.add("layout " + field.getName() + ": " + e);
            }
        }
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
        for (ActivityInfo info : pkg.activities) {
            try {
                // Only create is run, so failures that first show up on start or resume are not
                // reached.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).create();
            } catch (Throwable e) {
                if (resourceError(e)) missing.add("activity " + info.name + ": " + e);
            }
        }
        assertEquals("", String.join("\n", missing));
    }

    /**
     * Walks the whole cause chain, so a NotFoundException wrapped by another exception from
     * onCreate still counts.
     */
    private static boolean resourceError(Throwable e) {
        for (; e != null; e = e.getCause()) {
            if (e instanceof Resources.NotFoundException || e instanceof InflateException) return true;
        }
        return false;
    }
}
