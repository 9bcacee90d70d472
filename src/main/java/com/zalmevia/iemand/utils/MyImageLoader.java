/*
 * Subclass of Volley's SimpleImageLoader that adds no behaviour of its own. Every constructor
 * hands its arguments unchanged to the matching superclass constructor: a request queue with an
 * optional image cache and resources, or an activity or context with optional disk cache
 * parameters. getCache and getImageCache are overridden only to return the superclass results.
 */
package com.zalmevia.iemand.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.cache.DiskLruBasedCache;
import com.android.volley.cache.ImageCache;
import com.android.volley.cache.SimpleImageLoader;

public class MyImageLoader extends SimpleImageLoader {

    public MyImageLoader(RequestQueue queue) {
        super(queue);
    }

    public MyImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    public MyImageLoader(RequestQueue queue, ImageCache imageCache, Resources resources) {
        super(queue, imageCache, resources);
    }

    public MyImageLoader(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public MyImageLoader(FragmentActivity activity, DiskLruBasedCache.ImageCacheParams diskParams) {
        super(activity, diskParams);
    }

    public MyImageLoader(Context context) {
        super(context);
    }

    public MyImageLoader(Context context, DiskLruBasedCache.ImageCacheParams diskParams) {
        super(context, diskParams);
    }

    @Override
    public Cache getCache() {
        return super.getCache();
    }

    @Override
    public ImageCache getImageCache() {
        return super.getImageCache();
    }
}
