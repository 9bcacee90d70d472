/*
 * Creates one SyncAdapter shared by every instance of this service, under a class lock on the
 * first onCreate, and returns its binder to the sync manager from onBind.
 */
package com.zalmevia.iemand.acm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the {@link SyncAdapter} for the system's sync manager
 *
 **/
public class SyncService extends Service {

    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        synchronized (SyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
