// Stand-in for the dataloader library's DataProvider: one source of data for a DataLoader.
package org.skynetsoftware.dataloader;

public interface DataProvider<T> {

    /**
     * Called off the main thread; returns true when it produced a result.
     */
    boolean load();

    /**
     * True when the provider is asked even after an earlier one delivered.
     */
    boolean forceLoading();

    T getResult();

    Object getMetadata();
}
