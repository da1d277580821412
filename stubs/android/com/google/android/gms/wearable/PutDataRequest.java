// Stand-in for the wearable data layer's PutDataRequest (play-services-wearable).
package com.google.android.gms.wearable;

/**
 * Keeps the DataMap itself; the library's request carries its data as bytes.
 */
public final class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    String getPath() {
        return path;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
