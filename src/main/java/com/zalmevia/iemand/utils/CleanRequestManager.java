/*
 * Holds a single CleanRequest, stored in the DAO database under the fixed id 1 and cached in
 * memory. newRequest replaces the stored row with a fresh object, getCurrentRequest loads that row
 * lazily when the cache is empty, and save writes the cached object back. All three methods
 * synchronize on the shared instance.
 */
package com.zalmevia.iemand.utils;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.model.CleanRequest;

public class CleanRequestManager {

    private static final long REQUEST_ID = 1;

    public static final CleanRequestManager instance = new CleanRequestManager();

    private CleanRequest cleanRequest;

    public static CleanRequestManager getInstance() {
        return instance;
    }


    /**
     * insertOrReplace overwrites any earlier row with id 1. Clearing the session drops greenDAO's
     * cached entities, so later loads read the new row rather than an old cached object.
     */
    public synchronized void newRequest() {
        CleanRequest cleanRequest = new CleanRequest(REQUEST_ID);
        App.get().getDaoSession().getCleanRequestDao().insertOrReplace(cleanRequest);
        App.get().getDaoSession().clear();
        this.cleanRequest = cleanRequest;
    }

    public synchronized CleanRequest getCurrentRequest() {
        // The cache is empty in a new process; the stored row is used if present, and an exception
        // is thrown only when none was ever created.
        if(cleanRequest == null) {
            CleanRequest cleanRequest = App.get().getDaoSession().getCleanRequestDao().load(REQUEST_ID);
            if(cleanRequest == null) {
                throw new IllegalStateException("You must first call 'newRequest'");
            }
            this.cleanRequest = cleanRequest;
        }

        System.out.println("professionalsSelected: " + cleanRequest.getSelected_professionals());
        System.out.println("professionalsDeselected: " + cleanRequest.getUnselected_professionals());

        return cleanRequest;
    }

    /**
     * Checks only the in-memory field, so it throws even when a row exists but neither newRequest
     * nor getCurrentRequest has run in this process.
     */
    public synchronized void save() {
        if(cleanRequest == null) {
            throw new IllegalStateException("You must first call 'newRequest'");
        }
        App.get().getDaoSession().getCleanRequestDao().insertOrReplace(cleanRequest);
        System.out.println("professionalsSelected: " + cleanRequest.getSelected_professionals());
        System.out.println("professionalsDeselected: " + cleanRequest.getUnselected_professionals());

    }
}
