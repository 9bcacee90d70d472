// Stand-in for the dataloader library's DataLoader: asks its providers in order and reports to its listener.
package org.skynetsoftware.dataloader;

import java.util.ArrayList;
import java.util.List;

public abstract class DataLoader<T> {

    /**
     * When true, loads run on a shared thread pool instead of a thread of their own.
     */
    public static boolean GLOBAL_USE_THREAD_POOL_EXECUTOR = false;

    static final int STATUS_OK = 1001;
    static final int STATUS_NO_DATA = 1002;

    private List<DataProvider<T>> providers = new ArrayList<>();
    private volatile LoadListener<T> listener;

    public void addProvider(DataProvider<T> provider) {
        providers.add(provider);
    }

    public void setProviders(List<DataProvider<T>> providers) {
        this.providers = new ArrayList<>(providers);
    }

    public void setListener(LoadListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Asks the providers in order off the main thread. Each one that produces data is reported with
     * onDataLoaded; after the first, only providers that force loading are asked. onLoadingFinished comes
     * last, with STATUS_OK when any provider delivered. Listener calls come on the main thread, to the
     * listener set at that time.
     */
    public void loadData() {
        final List<DataProvider<T>> providers = new ArrayList<>(this.providers);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LoadListener<T> current = listener;
                if (current != null) {
                    current.onLoadStarted();
                }
            }
        });
        runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean delivered = false;
                for (DataProvider<T> provider : providers) {
                    if (delivered && !provider.forceLoading()) {
                        continue;
                    }
                    if (provider.load()) {
                        delivered = true;
                        final Result<T> result = new Result<>(STATUS_OK, provider.getResult());
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadListener<T> current = listener;
                                if (current != null) {
                                    current.onDataLoaded(result);
                                }
                            }
                        });
                    }
                }
                final int status = delivered ? STATUS_OK : STATUS_NO_DATA;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadListener<T> current = listener;
                        if (current != null) {
                            current.onLoadingFinished(status);
                        }
                    }
                });
            }
        });
    }

    protected abstract void runInBackground(Runnable task);

    protected abstract void runOnMainThread(Runnable task);

    public interface LoadListener<T> {
        void onLoadStarted();

        void onDataLoaded(Result<T> result);

        void onLoadingFinished(int status);
    }

    public static class Result<T> {
        public int status;
        public T data;

        Result(int status, T data) {
            this.status = status;
            this.data = data;
        }
    }
}
