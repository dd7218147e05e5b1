/*
 * Asks for location permission, then subscribes to every location provider that is enabled at that
 * moment, and forwards each fix to the host activity through LocationCallback. Permission checks
 * and subscription share one path: checkPermissions either requests permissions or calls
 * initLocationService, which stores the LocationManager. A null manager therefore means updates
 * are not running yet, and onResume retries while it stays null. Updates are removed on both
 * detach and destroy.
 */
package cn.alderio.kingcompass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

public class LocationFragment extends Fragment implements LocationListener {
    private LocationManager locationManager;
    private Context context;

    interface LocationCallback {
        void onLocation(Location location);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach if the host cannot receive fixes; the message says the host class must
        // implement the interface.
        if (!(context instanceof LocationCallback)) {
            throw new RuntimeException(context.getClass().getName() + "必须实现" + LocationCallback.class.getName() + "接口");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This context is later used by checkPermissions and initLocationService, so it must be
        // set before checkPermissions runs just below.
        this.context = getContext();

        checkPermissions(true);

    }

    /**
     * Returns true when at least one of fine or coarse location is granted, and in that case also
     * starts updates as a side effect; otherwise it prompts only when reqPermission is true.
     */
    private boolean checkPermissions(boolean reqPermission) {
        // The denial branch needs both permissions to be missing, so coarse access alone is enough
        // to start updates.
        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            if (reqPermission) {
                // The request code is not compared in onRequestPermissionsResult, which re-checks
                // the granted state instead.
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        64
                );
            }
            return false;
        } else {
            initLocationService();
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Passes false so that a denial does not prompt again; if the user granted access, this
        // call starts the updates.
        if (checkPermissions(false)) {
            Log.i("LocationFragment", "onRequestPermissionsResult: false");
        }
    }


    /**
     * The lint warning is suppressed because this method is reached only from the granted branch
     * of checkPermissions.
     */
    @SuppressLint("MissingPermission")
    private void initLocationService() {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        // Each provider that is enabled now is registered with a minimum interval of 1000 ms and a
        // minimum distance of 1 m. A provider enabled later is not picked up, because
        // onProviderEnabled only logs.
        for (int i = 0; i < providers.size(); i++) {
            String provider = providers.get(i);
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 1, this);
                Log.i("LocationFragment", "initLocationService: watch provider," + provider);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i("LocationFragment", "onLocationChanged: " + location.toString());
        // getActivity() is null once the fragment is detached, and the instanceof test is false
        // for null, so late fixes are dropped.
        if (getActivity() instanceof LocationCallback) {
            ((LocationCallback) getActivity()).onLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i("LocationFragment", "onStatusChanged: " + provider + ", " + status + "," + extras.toString());
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("LocationFragment", "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i("LocationFragment", "onProviderDisabled: " + provider);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null until permission was granted and initLocationService has run.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries without prompting, so updates start on resume if permission was granted while
        // the screen was paused.
        if (locationManager == null) {
            checkPermissions(false);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching also stops updates, so no fix reaches a host that is gone.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


}
