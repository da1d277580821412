// Stand-in for the wearable data layer's DataItem (play-services-wearable).
package com.google.android.gms.wearable;

public final class DataItem {
    private final String path;

    DataItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
