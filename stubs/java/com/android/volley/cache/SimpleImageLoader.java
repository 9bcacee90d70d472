// Stand-in for VolleyPlus' SimpleImageLoader: loads images into ImageViews through Volley's ImageLoader.
package com.android.volley.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SimpleImageLoader {

    private final RequestQueue requestQueue;
    private final ImageCache imageCache;
    private final ImageLoader imageLoader;
    private ContentResolver contentResolver;
    /** Requests still loading, by view, so that a rebound view drops its older request. */
    private final Map<ImageView, ImageLoader.ImageContainer> pending = new HashMap<>();

    public SimpleImageLoader(RequestQueue queue) {
        this(queue, new ImageCache(DiskLruBasedCache.ImageCacheParams.DEFAULT_MEM_CACHE_SIZE));
    }

    public SimpleImageLoader(RequestQueue queue, ImageCache imageCache) {
        this(queue, imageCache, null);
    }

    /**
     * The resources are not needed: bitmaps are shown with the view's own resources.
     */
    public SimpleImageLoader(RequestQueue queue, ImageCache imageCache, Resources resources) {
        this.requestQueue = queue;
        this.imageCache = imageCache;
        this.imageLoader = new ImageLoader(queue, imageCache);
    }

    public SimpleImageLoader(FragmentActivity activity) {
        this((Context) activity);
    }

    public SimpleImageLoader(FragmentActivity activity, DiskLruBasedCache.ImageCacheParams params) {
        this((Context) activity, params);
    }

    public SimpleImageLoader(Context context) {
        this(context, new DiskLruBasedCache.ImageCacheParams(context, "images"));
    }

    public SimpleImageLoader(Context context, DiskLruBasedCache.ImageCacheParams params) {
        this(newRequestQueue(params), new ImageCache(params.memoryCacheEnabled ? params.memCacheSize : 0), context.getResources());
        contentResolver = context.getContentResolver();
    }

    private static RequestQueue newRequestQueue(DiskLruBasedCache.ImageCacheParams params) {
        Cache cache = params.diskCacheEnabled ? new DiskBasedCache(params.diskCacheDir, params.diskCacheSize) : new NoCache();
        RequestQueue queue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    /**
     * Resolver for content:// images.
     */
    public void setResources(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /** Drops the bitmaps held in memory. */
    public void flushCache() {
        imageCache.clear();
    }

    /** Drops the downloaded responses. */
    public void clearCache() {
        requestQueue.getCache().clear();
    }

    public void get(String url, ImageView view) {
        get(url, view, null);
    }

    /**
     * Shows the placeholder, then the image at the URL once loaded. An empty URL leaves the
     * placeholder.
     */
    public void get(String url, final ImageView view, Drawable placeholder) {
        ImageLoader.ImageContainer previous = pending.remove(view);
        if (previous != null) {
            previous.cancelRequest();
        }
        view.setImageDrawable(placeholder);
        if (url == null || url.isEmpty()) {
            return;
        }
        if (url.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            loadContent(url, view);
            return;
        }
        ImageLoader.ImageContainer container = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                }
                if (!isImmediate) {
                    pending.remove(view);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                pending.remove(view);
            }
        });
        if (container.getBitmap() == null) {
            pending.put(view, container);
        }
    }

    private void loadContent(String url, ImageView view) {
        try (InputStream in = contentResolver.openInputStream(Uri.parse(url))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        } catch (IOException | SecurityException e) {
            // the placeholder stays
        }
    }
}
