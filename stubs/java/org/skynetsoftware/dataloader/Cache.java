// Stand-in for the dataloader library's Cache: one shared cache per cache class, entries kept for a time.
package org.skynetsoftware.dataloader;

import java.util.HashMap;
import java.util.Map;

public abstract class Cache {

    private static final Map<Class<? extends Cache>, Cache> INSTANCES = new HashMap<>();

    public static synchronized Cache getInstance(Class<? extends Cache> type) {
        Cache cache = INSTANCES.get(type);
        if (cache == null) {
            try {
                cache = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            INSTANCES.put(type, cache);
        }
        return cache;
    }

    /**
     * Keeps the value under the key for ttl milliseconds.
     */
    public abstract void addToCache(String key, Object value, long ttl);

    /**
     * The value under the key, or null when there is none or it has expired.
     */
    public abstract Object getFromCache(String key);

    public abstract void flushCache();
}
