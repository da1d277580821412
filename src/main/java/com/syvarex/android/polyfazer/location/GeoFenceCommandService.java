/*
 * Registers and removes circular geofences around the locations returned by the availability
 * request. handleAppStartup reads two default preferences and decides whether to start this
 * service with the setup action or the teardown action. onStartCommand handles that action on the
 * main thread. The first start builds one GoogleApiClient, and its connection callback runs the
 * requested work; later starts reuse that client directly. Setup registers one fence per location
 * against a cached PendingIntent aimed at GeoFenceIntentService, then stores the success time that
 * gates the daily refresh. Teardown removes every fence registered under that same PendingIntent.
 */
package com.syvarex.android.polyfazer.location;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.syvarex.android.polyfazer.CustomApplication;
import com.syvarex.android.polyfazer.model.location.LocationState;
import com.syvarex.android.polyfazer.net.livedata.BaseObserverAdapter;
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository;
import com.syvarex.android.polyfazer.net.livedata.LiveDataRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

@Deprecated
public class GeoFenceCommandService extends IntentService implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    private static final String TAG = GeoFenceCommandService.class.getSimpleName();
    /**
     * Intent actions that handleAppStartup builds and onStartCommand dispatches on.
     */
    public static final String ACTION_SETUP_GEOFENCES = "action_setup_geofences";
    public static final String ACTION_TEAR_DOWN_GEOFENCES = "action_tear_down_geofences";
    /**
     * Default-preference key holding the time of the last successful setup; while it exists,
     * handleAppStartup treats fences as possibly registered.
     */
    private static final String PREF_LAST_GEOFENCE_TIME = "pref_last_geofencing_time";

    /**
     * 3,600,000,000 ms is 1,000 hours, about 41.7 days, so fences stay registered even if many
     * daily refreshes are missed.
     */
    private final static long GEOFENCE_EXPIRATION_IN_MILLISECONDS = 3600000000L;
    private final static float GEOFENCE_RADIUS_IN_METERS = 500;

    /**
     * Built by the first start and reused by every later start; disconnected in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;
    private PendingIntent pendingIntent;

    public GeoFenceCommandService() {
        super(GeoFenceCommandService.class.getSimpleName());
    }

    /**
     * Sets up nothing unless "pref_geofencing" is on; with it off, a recorded setup is torn down. A
     * missing last-run time reads as 0, the epoch, so the first start always triggers a setup.
     */
    public static void handleAppStartup(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_geofencing", false)) {
            // do not geofence location; fences set up before the setting was turned off go
            if (PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_LAST_GEOFENCE_TIME)) {
                // Removing the key before starting teardown means later startups with the setting
                // off do not request teardown again.
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_LAST_GEOFENCE_TIME).apply();
                Intent i = new Intent(context, GeoFenceCommandService.class);
                i.setAction(ACTION_TEAR_DOWN_GEOFENCES);
                context.startService(i);
            }
        } else {
            Date lastAlarmDate = new Date(PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_LAST_GEOFENCE_TIME, 0));
            Calendar cal = Calendar.getInstance();
            // The cutoff is now minus one day. Example: last setup at 09:00 yesterday and now
            // 10:00 gives a cutoff of 10:00 yesterday, which is after it, so setup runs; at 08:00
            // it would not.
            cal.add(Calendar.DATE, -1);
            if (cal.getTime().after(lastAlarmDate)) {
                // recreated geofences as once a day
                Intent i = new Intent(context, GeoFenceCommandService.class);
                i.setAction(ACTION_SETUP_GEOFENCES);
                context.startService(i);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }


    /**
     * Work is dispatched here and super.onStartCommand is not called, so IntentService never
     * queues the intent and onHandleIntent stays empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if we have an intent to avoid crashes
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_SETUP_GEOFENCES:
                    // Setting them up!
                    Log.d(TAG, "Setting up geofences");
                    // With no client yet, the callbacks passed here run addGeofences once
                    // connect() completes; a later start finds the client and calls addGeofences
                    // directly.
                    if (mGoogleApiClient == null) {
                        mGoogleApiClient = createGoogleAPIClient(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                addGeofences();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // do nothing
                            }
                        });
                        mGoogleApiClient.connect();
                    } else {
                        addGeofences();
                    }
                    break;
                case ACTION_TEAR_DOWN_GEOFENCES:
                    // By the book tear them down
                    if (mGoogleApiClient == null) {
                        // Same lazy pattern as setup, with the connection callback running the
                        // teardown instead.
                        mGoogleApiClient = createGoogleAPIClient(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                disableGeofences();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // do nothing
                            }
                        });
                        mGoogleApiClient.connect();
                    } else {
                        disableGeofences();
                    }
                    break;
            }
        }
        // If the process is killed, the system does not restart the service to redeliver the
        // action.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Builds only when no client exists, so only the first caller's callbacks are ever attached.
     * The service itself is always the failure listener.
     */
    private GoogleApiClient createGoogleAPIClient(GoogleApiClient.ConnectionCallbacks callbacks) {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(callbacks)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        addGeofences();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failure is only logged: no timestamp is stored, so the next startup more than a day
        // after the last success tries setup again.
        Log.e(TAG, "Google services connection failed.");
    }

    /**
     * Fences every station, by its id, and stores the time of a successful setup so
     * handleAppStartup repeats it once a day.
     */
    private void addGeofences() {
        LiveDataRequest<List<LocationState>> request = new LiveDataRequest<>(null, true, false);
        // The observer is attached before execute is called, so the fetched list reaches
        // onSuccess.
        request.getData().observeForever(new BaseObserverAdapter<List<LocationState>>(this, null) {
            @Override
            public void onSuccess(List<LocationState> result, Response<List<LocationState>> response) {
                List<Geofence> geofences = new ArrayList<>();
                // The request id is the location id as a decimal string; GeoFenceIntentService
                // parses it back with Integer.parseInt.
                for (LocationState location : result) {
                    geofences.add(new Geofence.Builder()
                            .setRequestId(String.valueOf(location.getLocationID()))
                            .setCircularRegion(location.getCoordinates().getLatitude(), location.getCoordinates().getLongitude(), GEOFENCE_RADIUS_IN_METERS)
                            .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                }
                // With no locations, nothing is registered and no time is stored, so the next
                // startup retries.
                if (geofences.isEmpty()) {
                    return;
                }
                // INITIAL_TRIGGER_ENTER makes fences the device is already inside fire an enter
                // event right away.
                GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofences)
                        .build();
                LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofencingRequest, getGeofencePendingIntent()).setResultCallback(status -> {
                    // Only a successful registration stamps the time that handleAppStartup
                    // compares against one day ago.
                    if (status.isSuccess()) {
                        Log.d(TAG, "Geofences set up");
                        PreferenceManager.getDefaultSharedPreferences(GeoFenceCommandService.this).edit()
                                .putLong(PREF_LAST_GEOFENCE_TIME, System.currentTimeMillis()).apply();
                    }
                });
            }
        });
        request.execute(((CustomApplication) getApplication()).getLiveDataRepository()
                .getLocationsAvailability(new LiveDataRepository.LocationAvailabilityParams()), false);
    }

    /**
     * Removes all fences tied to the cached PendingIntent; the result is only logged.
     */
    private void disableGeofences() {
        if (mGoogleApiClient == null) {
            return;
        }

        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(status -> {
            if (status.isSuccess()) {
                Log.d(TAG, "Geofences tore down");
            }
        });
    }

    /**
     * Returns one PendingIntent for both setup and teardown. Because request code 0 and the same
     * intent match an existing PendingIntent, a new service instance can still remove fences an
     * earlier instance registered.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }

        Intent intent = new Intent(this, GeoFenceIntentService.class);

        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent and only refreshes its extras.
        pendingIntent= PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

}
