// Stand-in for Unity Ads meta data: values set on an instance reach the shared `committed` map on commit().
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    public static final Map<String, Object> committed = new ConcurrentHashMap<>();
    private final Map<String, Object> pending = new HashMap<>();

    /**
     * Context ignored here, unlike Unity Ads.
     */
    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        pending.put(key, value);
    }

    public void commit() {
        committed.putAll(pending);
        pending.clear();
    }
}
