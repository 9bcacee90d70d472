/*
 * Lists the logged-in user's reviews in a ListView, with a progress bar shown while loading.
 * onCreateView builds the adapter, then starts a DataLoader fed by a database provider and a
 * network provider for the "review" endpoint filtered by userId. The fragment is the loader's
 * listener. onLoadStarted and onLoadingFinished toggle the progress bar, and onDataLoaded replaces
 * the adapter's contents.
 */
package com.zalmevia.iemand.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalmevia.iemand.R;
import com.zalmevia.iemand.adapter.ReviewsAdapter;
import com.zalmevia.iemand.model.Review;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.NetworkDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.snet.Request;

public class ReviewsFragment extends Fragment implements DataLoader.LoadListener<List<Review>> {

    /**
     * Set in onCreateView and used by the listener callbacks, so those callbacks assume the view
     * has been created.
     */
    private ProgressBar pbLoading;
    private ReviewsAdapter mReviewsAdapter;

    public static ReviewsFragment newInstance() {
        Bundle args = new Bundle();
        ReviewsFragment fragment = new ReviewsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_layout_reviews, container, false);

        ListView listView = (ListView) root.findViewById(R.id.lvReviews);
        pbLoading = (ProgressBar) root.findViewById(R.id.pbLoading);

        // The adapter starts empty and is filled only by onDataLoaded.
        mReviewsAdapter = new ReviewsAdapter(getActivity(), new ArrayList<Review>());
        listView.setAdapter(mReviewsAdapter);

        DataLoader<List<Review>> loader = new AndroidDataLoader<>();
        IemandRequest request = new IemandRequest(null, Request.Method.GET, true);
        request.addUrlPart("review");
        // User.get() is called without a login check, so this screen expects a logged-in user.
        request.addParam("userId", User.get().getId());
        NetworkDataProvider<List<Review>> npp = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_REVIEWS, true, getActivity(), null);

        // Both providers share REQUEST_CODE_REVIEWS, which ties the cached and fetched review
        // lists to one key.
        DatabaseDataProvider<List<Review>, Review> dbdp = new DatabaseDataProvider<>(NetworkDataProvider.REQUEST_CODE_REVIEWS);

        List<org.skynetsoftware.dataloader.DataProvider<List<Review>>> list = new ArrayList<>();
        // The database provider is placed ahead of the network provider in the list given to the
        // loader.
        list.add(dbdp);
        list.add(npp);
        loader.setProviders(list);
        loader.setListener(this);
        // The load starts inside onCreateView, so each time the view is recreated a new load runs.
        loader.loadData();

        return root;
    }

    @Override
    public void onLoadingFinished(int errorOrSuccessMessageResId) {
        // The bar is hidden whatever the result code says, on success or error alike.
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoaded(DataLoader.Result<List<Review>> data) {
        // A null result leaves the current list as it is; otherwise clear then addAll swaps in the
        // new list wholesale.
        if (data.data != null) {
            mReviewsAdapter.clear();
            mReviewsAdapter.addAll(data.data);
            mReviewsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }
}
