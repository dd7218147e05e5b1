/*
 * Builds SettingsViewModel under a chosen default locale and checks its speed and address texts;
 * the speed unit comes from the locale's country only while the saved preferences hold none.
 */
package cn.alderio.kingcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewModelTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static SettingsViewModel settingsIn(Locale locale) {
        Locale.setDefault(locale);
        return new SettingsViewModel(RuntimeEnvironment.getApplication());
    }

    @Test
    public void speedUnitDefaultsByCountryOnceThenCycles() {
        assertEquals("36.00 km/h", settingsIn(Locale.GERMANY).formatSpeed(10));
        // The first default is saved: another country later keeps it.
        assertEquals("36.00 km/h", settingsIn(Locale.UK).formatSpeed(10));

        // Clearing the saved file lets the UK locale choose its own default, mph; the cycle then
        // runs m/s and km/h.
        RuntimeEnvironment.getApplication().getSharedPreferences("kingcompass_sp_files", 0).edit().clear().commit();
        SettingsViewModel settings = settingsIn(Locale.UK);
        assertEquals("22.37 mph", settings.formatSpeed(10));
        settings.nextSpeedFormat();
        assertEquals("10.00 m/s", settings.formatSpeed(10));
        settings.nextSpeedFormat();
        assertEquals("36.00 km/h", settings.formatSpeed(10));
    }

    @Test
    public void addressFormatFollowsLanguageAndFillsMissingParts() {
        Address address = new Address(Locale.US);
        address.setFeatureName("Town Hall");
        address.setLocality("Springfield");
        address.setAdminArea("IL");
        // English order: thoroughfare, or the feature name when it is missing, then locality,
        // sub-admin area and admin area, comma-joined with empty fields kept.
        assertEquals("Town Hall,Springfield,,IL", settingsIn(Locale.US).formatAddress(address));
        address.setThoroughfare("Main St");
        address.setSubAdminArea("Sangamon");
        // Chinese order runs from admin area down to thoroughfare, space-joined; with all four
        // parts missing only the three spaces remain.
        assertEquals("IL Sangamon Springfield Main St", settingsIn(Locale.CHINA).formatAddress(address));
        assertEquals("   ", settingsIn(Locale.CHINA).formatAddress(new Address(Locale.CHINA)));
        assertNull(settingsIn(Locale.US).formatAddress(null));
    }
}
