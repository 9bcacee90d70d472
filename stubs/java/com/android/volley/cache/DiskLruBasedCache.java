// Stand-in for VolleyPlus' DiskLruBasedCache: holds only the cache settings the app passes to SimpleImageLoader.
package com.android.volley.cache;

import android.content.Context;

import java.io.File;

public class DiskLruBasedCache {

    public static class ImageCacheParams {
        static final int DEFAULT_MEM_CACHE_SIZE = 4 * 1024 * 1024;

        final File diskCacheDir;
        int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public int diskCacheSize = 10 * 1024 * 1024;
        public boolean diskCacheEnabled = true;
        public boolean memoryCacheEnabled = true;

        public ImageCacheParams(Context context, String diskCacheDirName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
        }

        /**
         * Sizes the memory cache as a share (0..1) of the memory the app may use.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }
    }
}
