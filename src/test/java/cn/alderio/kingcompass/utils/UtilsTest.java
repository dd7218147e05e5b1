/*
 * Checks AngleFormatter's degree, minute and second text and which handler MarketUtils.openMarket
 * picks; install() registers a fake app whose activity answers VIEW intents for one scheme, so the
 * test controls which intents resolve.
 */
package cn.alderio.kingcompass.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void anglesAreDegreesMinutesSeconds() {
        Locale.setDefault(Locale.US);
        assertEquals("12°30'0.0\"", AngleFormatter.formatDegrees(12.5));
        assertEquals("0°15'0.0\"", AngleFormatter.formatDegrees(0.25));
        // 0.5125° × 60 = 30.75', and 0.75' × 60 = 45.0", giving 45°30'45.0".
        assertEquals("45°30'45.0\"", AngleFormatter.formatDegrees(45.5125));
    }

    private static void install(String packageName, String scheme) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(packageManager).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter needs it
        // to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void marketPrefersTheStoreAppAndFallsBackToTheBrowser() {
        // With activity checking on, startActivity throws when no installed activity resolves the
        // intent, so each assertion also proves the intent has a handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install("org.browser", "https");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MarketUtils.openMarket(activity, "cn.alderio.kingcompass");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=cn.alderio.kingcompass", opened.getDataString());

        install("com.android.vending", "market");
        MarketUtils.openMarket(activity, "cn.alderio.kingcompass");
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=cn.alderio.kingcompass", opened.getDataString());
        // With the store app present the market intent is aimed at its package.
        assertEquals("com.android.vending", opened.getPackage());
    }
}
