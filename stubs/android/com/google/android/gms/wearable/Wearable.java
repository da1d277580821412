// Stand-in for Google Play services' Wearable (play-services-wearable), a device link to a paired watch:
// its data layer keeps the items the app puts, where the watch would read them.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private static final DataClient DATA_CLIENT = new DataClient();

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return DATA_CLIENT;
    }
}
