/*
 * Shows the user's conversations in a list loaded through a DataLoader. The loader gets a memory
 * cache keyed by the conversations request URL, a network provider and a database provider, in
 * that order. Loaded lists go into the adapter, and the loader's start and finish callbacks show
 * and hide the progress bar. A RefreshMessagesEvent either clears the unread count of one
 * conversation locally or triggers a full reload.
 */
package com.zalmevia.iemand;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.zalmevia.iemand.adapter.InboxAdapter;
import com.zalmevia.iemand.bus.RefreshMessagesEvent;
import com.zalmevia.iemand.model.Conversation;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.NetworkDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.RVArrayAdapter;
import org.skynetsoftware.snet.Request;

public class InboxActivity extends AbsActivity
        implements RVArrayAdapter.OnItemClickListener, DataLoader.LoadListener<List<Conversation>> {

    private InboxAdapter mInboxAdapter;

    private ProgressBar pbLoading;

    private DataLoader<List<Conversation>> mDataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inbox);

        pbLoading = findViewByIdC(R.id.pbLoading);

        RecyclerView rvConversations = (RecyclerView) findViewById(R.id.rvConversations);
        mInboxAdapter = new InboxAdapter(this, new ArrayList<Conversation>());
        rvConversations.setAdapter(mInboxAdapter);
        rvConversations.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mInboxAdapter.setOnItemClickListener(this);

        mDataLoader = new AndroidDataLoader<>();

        IemandRequest inboxRequest = new IemandRequest(new IemandRequestHandler(this), Request
                .Method.GET, true);
        inboxRequest.addUrlPart("message/conversations");
        inboxRequest.addParam("userId", User.get().getId());

        // The cache key is the URL of the request built above, so the cached list is tied to that
        // request.
        CacheDataProvider<List<Conversation>> conversationCache =
                new CacheDataProvider<>(inboxRequest.getRequestUrl(), MemCache.class);

        NetworkDataProvider<List<Conversation>> conversationProvider = new NetworkDataProvider<>
                (inboxRequest, NetworkDataProvider.REQUEST_CODE_CONVERSATIONS, this, new
                        Object[0]);

        DatabaseDataProvider<List<Conversation>, Conversation> conversationDatabaseProvider = new
                DatabaseDataProvider<>(NetworkDataProvider.REQUEST_CODE_CONVERSATIONS);

        mDataLoader.addProvider(conversationCache);
        mDataLoader.addProvider(conversationProvider);
        mDataLoader.addProvider(conversationDatabaseProvider);
        mDataLoader.setListener(this);

        // Loading starts before the event bus registration; onDestroy undoes both by detaching the
        // loader listener and unregistering.
        mDataLoader.loadData();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        if (mDataLoader != null) {
            // The listener is detached so later load results no longer reach this activity's
            // views.
            mDataLoader.setListener(null);
        }

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Runs on the main thread because it touches the adapter. A mark-as-read event only zeroes the
     * matching conversation's unread count, saves it to the database and redraws, and it does
     * nothing if no conversation matches. Any other event reloads everything through the data
     * loader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(RefreshMessagesEvent event) {
        if (event.isMarkAsReadOnly()) {
            for (int i = 0; i < mInboxAdapter.getItemCount(); i++) {
                Conversation conversation = mInboxAdapter.getItem(i);
                // Stops at the first conversation whose id equals the event's id.
                if (conversation.getId() == event.getConversationId()) {
                    conversation.setUnreadCount(0);
                    App.get().getDaoSession().getConversationDao().insertOrReplace(conversation);
                    mInboxAdapter.notifyDataSetChanged();
                    return;
                }
            }
            return;
        }

        mDataLoader.loadData();
    }

    @Override
    public void onItemClick(View v, Object item, int position) {
        // Items are Conversation objects; opens the clicked conversation by its id.
        ConversationActivity.start(this, ((Conversation) item).getId());
    }

    @Override
    public void onLoadingFinished(int requestID) {
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoaded(DataLoader.Result<List<Conversation>> data) {
        // A result with null data leaves the list as it is.
        if (data.data != null) {
            mInboxAdapter.addAll(data.data, true);
        }
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }
}
