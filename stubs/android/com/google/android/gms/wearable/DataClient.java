// Stand-in for the wearable data layer's DataClient (play-services-wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DataClient {
    private final Map<String, DataMap> items = new HashMap<>();

    DataClient() {
    }

    public synchronized Task<DataItem> putDataItem(PutDataRequest request) {
        items.put(request.getPath(), request.getDataMap());
        return Tasks.forResult(new DataItem(request.getPath()));
    }

    /** What the paired watch reads at a path; null when nothing was put there. */
    public synchronized DataMap dataMapAt(String path) {
        return items.get(path);
    }
}
