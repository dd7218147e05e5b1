/*
 * Stores user choices (theme, first-launch flag, coordinate format and speed unit) in a private
 * SharedPreferences file, and formats speeds and geocoded addresses for display. Theme and flags
 * are read from preferences on every call. The speed unit is cached in a field, loaded once at
 * construction and written back on each change.
 */
package cn.alderio.kingcompass;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import androidx.lifecycle.AndroidViewModel;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SettingsViewModel extends AndroidViewModel {

    private SharedPreferences preferences;
    /**
     * Uses the device's default locale, so address names follow the system language.
     */
    private Geocoder geocoder = new Geocoder(getApplication(), Locale.getDefault());
    private int speedFormat = 0;

    SettingsViewModel(Application application) {
        super(application);
        preferences = application.getSharedPreferences("kingcompass_sp_files", Context.MODE_PRIVATE);
        loadSpeedFormat();
    }

    private void loadSpeedFormat() {
        // A stored 0 means unset. The first run picks mph for UK or US country codes and km/h
        // elsewhere, then saves that choice, so 0 is not stored after that and m/s is reached only
        // by cycling.
        speedFormat = preferences.getInt("SPEED_FORMAT", 0);
        if (speedFormat == 0) {
            String country = Locale.getDefault().getCountry();
            if (country.equals(Locale.UK.getCountry())
                    || country.equals(Locale.US.getCountry())) {
                speedFormat = 3;
            } else {
                speedFormat = 2;
            }
            preferences.edit().putInt("SPEED_FORMAT", speedFormat).apply();
        }
    }

    boolean isFirstLaunch() {
        return preferences.getBoolean("IS_FIRST_LAUNCHER", true);
    }

    void setFirstLaunch(boolean firstLaunch) {
        preferences.edit().putBoolean("IS_FIRST_LAUNCHER", firstLaunch).apply();
    }

    int getThemeIndex() {
        return preferences.getInt("THEME", 0);
    }

    /**
     * Cycles 0, 1, 2, 3 and back to 0; for example 3 becomes 0.
     */
    void nextTheme() {
        int theme = getThemeIndex();
        theme++;
        if (theme > 3) {
            theme = 0;
        }
        preferences.edit().putInt("THEME", theme).apply();
    }

    boolean isFloatLocationMode() {
        return preferences.getBoolean("location_mode_float", false);
    }

    void setFloatLocationMode(boolean isFloatLocationMode) {
        preferences.edit().putBoolean("location_mode_float", isFloatLocationMode).apply();
    }

    /**
     * Cycles 1, 2, 3 and back to 1, skipping 0 because 0 means unset; for example 3 becomes 1,
     * which is m/s.
     */
    void nextSpeedFormat() {
        speedFormat++;
        if (speedFormat > 3) {
            speedFormat = 1;
        }
        preferences.edit().putInt("SPEED_FORMAT", speedFormat).apply();
    }

    String formatSpeed(float speed) {
        final String format;
        switch (speedFormat) {
            case 2:
                // m/s times 3600 / 1000; for example 10 m/s gives 36.00 km/h.
                format = String.format(Locale.US, "%.2f km/h", speed * 60 * 60 / 1000);
                break;
            case 3:
                // 10 m/s is 36000 m per hour, and times 0.0006214 that gives 22.37 mph.
                format = String.format(Locale.US, "%.2f mph", speed * 60 * 60 * 0.0006214f);
                break;
            default:
                // Locale.US keeps a dot as the decimal mark whatever the device locale is.
                format = String.format(Locale.US, "%.2f m/s", speed);
                break;
        }
        return format;
    }

    Address reverseGeocode(double latitude, double longitude) {
        try {
            // Only the first match is requested. A null or empty list and an IOException both give
            // null.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    String formatAddress(Address address) {

        if (address == null) {
            return null;
        }


        String language = Locale.getDefault().getLanguage();

        String formatted;
        String adminArea = address.getAdminArea();
        String subAdminArea = address.getSubAdminArea();
        String locality = address.getLocality();
        String thoroughfare = address.getThoroughfare();

        if (adminArea == null) {
            adminArea = "";
        }

        if (subAdminArea == null) {
            subAdminArea = "";
        }

        if (locality == null) {
            locality = "";
        }

        // When the thoroughfare is missing or empty, the feature name is used instead, and an
        // empty string if that is missing too.
        if (thoroughfare == null || thoroughfare.length() <= 0) {
            thoroughfare = address.getFeatureName();
            if (thoroughfare == null) {
                thoroughfare = "";
            }
        }

        // English lists the parts from smallest to largest, separated by commas; other languages
        // list them from largest to smallest, separated by spaces. A missing part leaves an empty
        // slot, so an address with no locality gives two commas in a row.
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            formatted = String.format(Locale.US, "%s,%s,%s,%s", thoroughfare, locality, subAdminArea, adminArea);
        } else {
            formatted = String.format(Locale.US, "%s %s %s %s", adminArea, subAdminArea, locality, thoroughfare);
        }


        return formatted;
    }
}
