/*
 * Receives the geofence transitions registered by GeoFenceCommandService and runs on the
 * IntentService worker thread. An enter event loads the first triggering location by its numeric
 * request id and posts a nearby notification under a fixed id. An exit event cancels that id.
 * Errors and any other transition are only logged.
 */
package com.syvarex.android.polyfazer.location;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.syvarex.android.polyfazer.CustomApplication;
import com.syvarex.android.polyfazer.model.location.Location;
import com.syvarex.android.polyfazer.net.livedata.LiveDataRepository;

import java.util.List;

import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@Deprecated
public class GeoFenceIntentService extends IntentService {
    private static final String TAG = GeoFenceIntentService.class.getSimpleName();

    /**
     * Enter and exit share one id, so an exit cancels whatever an enter posted, and a new enter
     * replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 110;

    public GeoFenceIntentService() {
        super(GeoFenceIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable transition, so it is dropped after logging.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Geofence error: " + geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // When several fences fire together, only the first one is used.
            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();
            if (!triggeredGeofences.isEmpty()) {
                int id = Integer.parseInt(triggeredGeofences.get(0).getRequestId());
                // This runs on the service's worker thread, so the station is fetched in place.
                try {
                    // blockingFirst waits for the first response, so the notification is built on
                    // this thread; a failure surfaces as a RuntimeException caught below.
                    Response<Location> response = ((CustomApplication) getApplication()).getLiveDataRepository()
                            .getLocation(new LiveDataRepository.GetLocationParams(id)).blockingFirst();
                    // An unsuccessful or empty response shows nothing.
                    if (response.isSuccessful() && response.body() != null) {
                        new StationNearbyNotification(response.body(), this, NOTIFICATION_ID).show();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Nearby station not loaded", e);
                }
            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // getSystemService can return null, in which case there is nothing to cancel.
            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationMgr != null) {
                notificationMgr.cancel(NOTIFICATION_ID);
            }
        } else {
            // Setup registers only enter and exit, so any other value is logged and ignored.
            Log.e(TAG, "Unknown transition type: " + geofenceTransition);
        }
    }
}
