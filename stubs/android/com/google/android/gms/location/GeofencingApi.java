// Stand-in for Google Play services' GeofencingApi (play-services-location), a device service: it keeps
// the fences added with their PendingIntent; deliverTransition plays the device entering or leaving one.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<String, Geofence> fences = new LinkedHashMap<>();
    private PendingIntent pendingIntent;

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        for (Geofence fence : request.getGeofences()) {
            fences.put(fence.getRequestId(), fence);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (pendingIntent.equals(this.pendingIntent)) {
            fences.clear();
            this.pendingIntent = null;
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public List<Geofence> getGeofences() {
        return new ArrayList<>(fences.values());
    }

    /** The device crossing a registered fence: its PendingIntent is sent with the transition. */
    public void deliverTransition(Context context, int transition, String requestId) throws PendingIntent.CanceledException {
        if (pendingIntent == null || !fences.containsKey(requestId)) {
            return;
        }
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{requestId});
        pendingIntent.send(context, 0, fillIn);
    }
}
