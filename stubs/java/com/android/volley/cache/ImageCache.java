// Stand-in for VolleyPlus' ImageCache: the in-memory bitmap cache of SimpleImageLoader.
package com.android.volley.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class ImageCache implements ImageLoader.ImageCache {

    /** Null when the memory cache is off: nothing is kept. */
    private final LruCache<String, Bitmap> bitmaps;

    public ImageCache(int maxBytes) {
        bitmaps = maxBytes <= 0 ? null : new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return bitmaps == null ? null : bitmaps.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (bitmaps != null) {
            bitmaps.put(url, bitmap);
        }
    }

    public void clear() {
        if (bitmaps != null) {
            bitmaps.evictAll();
        }
    }
}
