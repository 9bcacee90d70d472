/*
 * Application singleton that sets up shared services once per process: crash reporting, the
 * network layer with its default API URL, the local database session, and the image loader with
 * its cache settings. get() returns the instance stored in onCreate. It also holds the currently
 * resumed activity, which AuthenticatorActivity sets and clears, and uses lifecycle callbacks to
 * track the classes of activities that are created but not yet destroyed.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.android.volley.VolleyLog;
import com.android.volley.cache.DiskLruBasedCache;
import com.crashlytics.android.Crashlytics;
import com.zalmevia.iemand.model.DaoMaster;
import com.zalmevia.iemand.model.DaoSession;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandInternet;
import com.zalmevia.iemand.utils.DatabaseHelper;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.MyImageLoader;
import com.zalmevia.iemand.utils.SettingsManager;

import de.greenrobot.dao.query.QueryBuilder;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.snet.AndroidNetwork;
import org.skynetsoftware.snet.AndroidRequestManager;
import org.skynetsoftware.snet.AndroidTextManager;
import org.skynetsoftware.snet.AndroidUI;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.SNet;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; null before that.
     */
    private static App app;

    private MyImageLoader mGlobalImageLoader;
    private DiskLruBasedCache.ImageCacheParams cacheParams;
    private DaoSession daoSession;
    private Activity mCurrentActivity = null;
    /**
     * Holds classes, not instances, so two live activities of the same class add two entries and
     * each destroy removes one of them.
     */
    private List<Class<? extends Activity>> runningActivities;

    public static App get() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception while starting crash reporting is ignored, so the rest of startup still
        // runs.
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
        }

        app = this;

        // Network services are initialised before the default URL and the request manager are
        // configured.
        SNet.initialize(new AndroidNetwork(this), new IemandInternet(this), new AndroidUI(this), new AndroidTextManager(this));
        Request.setDefaultRequestUrl(API.API_REQUEST_URL);
        RequestManager.initialize(new AndroidRequestManager());

        SNet.LOGGING = SettingsManager.DEBUG();


        DatabaseHelper helper = new DatabaseHelper(this, "iemand.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        // This session is the one getDaoSession returns for the life of the process.
        daoSession = daoMaster.newSession();

        if (SettingsManager.DEBUG()) {
            QueryBuilder.LOG_SQL = true;
        }

        // When a stored active account has a positive id but no current user is found, a minimal
        // local record holding only the id and email is inserted. The memory cache is then
        // flushed, which drops results cached before the insert.
        if (SettingsManager.getActiveAccount() != null && SettingsManager.getActiveAccountId() > 0 && User.get() == null) {
            // Recreate the local user record for the stored active account
            User user = new User();
            user.setId(SettingsManager.getActiveAccountId());
            user.setEmail(SettingsManager.getActiveAccount());
            daoSession.getUserDao().insert(user);
            Cache.getInstance(MemCache.class).flushCache();
        }

        initImageLoader();

        DataLoader.GLOBAL_USE_THREAD_POOL_EXECUTOR = true;

        // Created just before the callbacks are registered, so the list exists when the first
        // onActivityCreated arrives.
        runningActivities = new ArrayList<>();
        registerActivityLifecycleCallbacks(this);
    }

    public void initImageLoader() {
        cacheParams = new DiskLruBasedCache.ImageCacheParams(this, ".cache");

        cacheParams.setMemCacheSizePercent(.1f); // Set memory cache to 10% of app memory


        // 1024 * 1024 * 200 = 209,715,200 bytes, which is 200 MiB of disk cache.
        cacheParams.diskCacheSize = 1024 * 1024 * 200;
        cacheParams.diskCacheEnabled = true;
        cacheParams.memoryCacheEnabled = false;

        VolleyLog.DEBUG = SettingsManager.DEBUG();

        mGlobalImageLoader = new MyImageLoader(this, cacheParams);
        mGlobalImageLoader.setResources(getContentResolver());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * AuthenticatorActivity sets this on resume and clears it to null on pause, so it is null
     * between screens.
     */
    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Applies the saved language to the default Locale and to the app's resources by replacing the
     * resource configuration.
     */
    public void changeLanguage() {
        Locale locale = LocaleManager.getInstance().getLocale(SettingsManager.getLanguage());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees both the shared memory cache and the image loader's cache.
        Cache.getInstance(MemCache.class).flushCache();
        mGlobalImageLoader.flushCache();
    }

    public DiskLruBasedCache.ImageCacheParams getCacheParams() {
        return cacheParams;
    }

    public MyImageLoader getGlobalImageLoader() {
        return mGlobalImageLoader;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        runningActivities.add(activity.getClass());
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        runningActivities.remove(activity.getClass());
    }

    public List<Class<? extends Activity>> getRunningActivities() {
        // Returns the live list itself, so callers see later changes.
        return runningActivities;
    }
}
