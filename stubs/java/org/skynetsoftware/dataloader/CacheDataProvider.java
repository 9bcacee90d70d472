// Stand-in for the dataloader library's CacheDataProvider: delivers what a Cache holds under a key.
package org.skynetsoftware.dataloader;

public class CacheDataProvider<T> implements DataProvider<T> {

    private final String key;
    private final Class<? extends Cache> cacheType;
    private T result;

    public CacheDataProvider(String key, Class<? extends Cache> cacheType) {
        this.key = key;
        this.cacheType = cacheType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean load() {
        result = (T) Cache.getInstance(cacheType).getFromCache(key);
        return result != null;
    }

    @Override
    public boolean forceLoading() {
        return false;
    }

    @Override
    public T getResult() {
        return result;
    }

    @Override
    public Object getMetadata() {
        return null;
    }
}
