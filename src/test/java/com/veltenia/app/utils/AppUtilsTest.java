/*
 * Checks the screen-size helpers against a fixed Robolectric screen and checks the app's
 * SharedPreferencesUtils store. The store test puts typed values, reads them back, confirms that
 * the raw preferences file holds neither the plain key nor the plain value, and switches between
 * two files to show that removal and clearing act only on the file currently selected.
 */
package com.veltenia.app.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The screen figures and the app's own encrypted store. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenFigures() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1080, ScreenSizeUtils.getScreenWidth(app));
        assertEquals(1920, ScreenSizeUtils.getScreenHeight(app));
        assertEquals(480, ScreenSizeUtils.getScreenDensityDpi(app));
        assertEquals(0, NotchSizeUtils.getNotchHeight(app));
        int statusBar = ScreenSizeUtils.getStatusBarHeight(app);
        assertTrue(statusBar > 0);
        // With no notch, the reserved height is just the status bar height.
        assertEquals(statusBar, ScreenSizeUtils.getReservedHeight(app));
        // The status bar height is scaled by 480/1080 and rounded. For example, a 72-pixel bar
        // would give 32.
        assertEquals(Math.round(480.0 / 1080 * statusBar), ScreenSizeUtils.getH5StatusHeight(app));

        // A null context gives 0 instead of throwing.
        assertEquals(0, ScreenSizeUtils.getScreenWidth(null));
        assertEquals(0, ScreenSizeUtils.getScreenHeight(null));
        assertEquals(0, ScreenSizeUtils.getScreenDensityDpi(null));

        assertFalse(ScreenSizeUtils.isScreenLandscape(app));
        // "+land" adds the landscape qualifier on top of the current configuration.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(ScreenSizeUtils.isScreenLandscape(app));
    }

    @Test
    public void storeKeepsValuesEncryptedUnderHashedKeys() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils store = SharedPreferencesUtils.getInstance();
        store.setSharedPreferencesName("app_store", app);
        assertTrue(store.putString("loadUrl", "https://app.example/a.html", app));
        store.putInt("count", 3, app);
        store.putBoolean("agreed", true, app);
        store.putLong("time", 5L, app);

        assertEquals("https://app.example/a.html", store.getString("loadUrl", "", app));
        assertEquals(3, store.getInt("count", 0, app));
        assertTrue(store.getBoolean("agreed", false, app));
        assertEquals(5L, store.getLong("time", 0L, app));
        assertEquals("default", store.getString("absent", "default", app));
        Map<String, ?> file = app.getSharedPreferences("app_store", 0).getAll();
        // The raw file must hold neither the plain key nor the plain value, since the store hashes
        // keys and encrypts values.
        assertFalse(file.containsKey("loadUrl"));
        assertFalse(file.containsValue("https://app.example/a.html"));

        store.setSharedPreferencesName("other_store", app);
        assertEquals("other_store", store.getSharedPreferencesName());
        // Switching the file name points the store at another file, where loadUrl is absent, so
        // the default comes back.
        assertEquals("none", store.getString("loadUrl", "none", app));
        assertTrue(store.removeByKey("count", app));
        store.setSharedPreferencesName("app_store", app);
        // Removing count from other_store left app_store untouched. Clearing then empties only the
        // file currently selected.
        assertEquals(3, store.getInt("count", 0, app));
        assertTrue(store.clearSharedPreferencesData(app));
        assertEquals(0, store.getInt("count", 0, app));
    }
}
