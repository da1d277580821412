/*
 * Builds the notification posted when a geofence enter fires. The message comes from a string
 * resource filled with the location name, and the click intent opens the map activity.
 */
package com.syvarex.android.polyfazer.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.fcm.messages.SimpleTextNotification;
import com.syvarex.android.polyfazer.MainMapActivity;
import com.syvarex.android.polyfazer.model.location.Location;

/**
 * Notification naming the nearby location. Tapping it opens MainMapActivity the way the launcher
 * would.
 */
@Deprecated
public class StationNearbyNotification extends SimpleTextNotification {

    public StationNearbyNotification(Location location, Context context, int notificationId) {
        super(context, notificationId);
        setMessage(context.getString(R.string.notification_station_nearby, location.getName()));
        Intent intent = new Intent(context, MainMapActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // NEW_TASK is needed because the activity starts from a notification rather than from
        // inside an existing activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 and the same intent mean every such notification shares one
        // PendingIntent; FLAG_UPDATE_CURRENT only refreshes it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setClickIntent(contentIntent);
    }
}
