// Stand-in for the dataloader library's MemCache: a Cache in memory.
package org.skynetsoftware.dataloader;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemCache extends Cache {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    @Override
    public void addToCache(String key, Object value, long ttl) {
        entries.put(key, new Entry(value, SystemClock.elapsedRealtime() + ttl));
    }

    @Override
    public Object getFromCache(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt <= SystemClock.elapsedRealtime()) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    @Override
    public void flushCache() {
        entries.clear();
    }

    private static class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
