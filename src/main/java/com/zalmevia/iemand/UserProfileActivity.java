/*
 * Shows a user's profile: rating, review count, name, HTML description, photo and reviews list.
 * start opens it for viewing. startForDeselection also shows a deselect button which, once
 * confirmed, returns the user id as INTENT_EXTRA_PROFESSIONAL_ID with RESULT_OK. In deselect mode
 * the user is read directly from the local DAO. Otherwise a DataLoader runs a network provider and
 * a database provider under the same request code, and each delivered result is rendered through
 * setView. The progress bar shows on onLoadStarted and hides on onLoadingFinished or when setView
 * runs.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevia.iemand.adapter.ReviewsAdapter;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.model.UserDao;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.Utils;
import com.zalmevia.iemand.widget.RatingBar;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.snet.Request;

public class UserProfileActivity extends AbsActivity implements DataLoader.LoadListener<User>, View.OnClickListener {

    public static final String INTENT_EXTRA_USER_ID = "uid";
    public static final String INTENT_EXTRA_PROFESSIONAL_ID = "professional_id";
    public static final String INTENT_EXTRA_CAN_DESELECT = "can_deselect";

    private long userId;
    private ProgressBar pbLoading;
    private ReviewsAdapter reviewsAdapter;
    private ImageView ivImage;
    private TextView tvName;
    private TextView tvReviewCount;
    private TextView tvDescription;
    private RatingBar ratingBar;

    private boolean canDeselect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both start methods always put this extra; -1 only appears if the activity is launched
        // some other way.
        userId = getIntent().getLongExtra(INTENT_EXTRA_USER_ID, -1);
        canDeselect = getIntent().getBooleanExtra(INTENT_EXTRA_CAN_DESELECT, false);

        setContentView(R.layout.activity_user_profile);

        ListView lvReviews = findViewByIdC(R.id.lvReviews);
        pbLoading = findViewByIdC(R.id.pbLoading);
        lvReviews.addHeaderView(LayoutInflater.from(this).inflate(R.layout.user_profile_list_header, lvReviews, false));

        ivImage = findViewByIdC(R.id.ivImage);
        tvName = findViewByIdC(R.id.tvName);
        tvReviewCount = findViewByIdC(R.id.tvReviewCount);
        tvDescription = findViewByIdC(R.id.tvDescription);
        Button btnDeselect = findViewByIdC(R.id.btnDeselect);
        // The button is visible only when the activity was opened through startForDeselection.
        btnDeselect.setVisibility(canDeselect ? View.VISIBLE : View.GONE);
        btnDeselect.setOnClickListener(this);
        ratingBar = findViewByIdC(R.id.ratingBar);
        // Starts with an empty list of capacity 3; setView fills it.
        reviewsAdapter = new ReviewsAdapter(this, new ArrayList<>(3), true);
        lvReviews.setAdapter(reviewsAdapter);

        // In deselect mode the user is loaded once from the local database and rendered at once,
        // with no loader or network request.
        if (canDeselect) {
            User user = App.get().getDaoSession().getUserDao().load(userId);
            setView(user);
        } else {
            DataLoader<User> loader = new AndroidDataLoader<>();

            // Asks the server for the professional's profile, sending both the logged-in user's id
            // and the shown user's id.
            IemandRequest request = new IemandRequest(null, Request.Method.GET, true);
            request.addUrlPart("account/professional");
            request.addParam("userId", User.get().getId());
            request.addParam("professionalId", userId);
            NetworkDataProvider<User> provider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_GET_USER, this, null);

            QueryBuilder<User> queryBuilder = App.get().getDaoSession().getUserDao().queryBuilder();
            queryBuilder.where(UserDao.Properties.Id.eq(userId));

            // Uses the same request code as the network provider and queries the same user id
            // locally.
            DatabaseDataProvider<User, User> dbProvider = new DatabaseDataProvider<>(NetworkDataProvider.REQUEST_CODE_GET_USER, queryBuilder);

            loader.addProvider(provider);
            loader.addProvider(dbProvider);
            // onDataLoaded renders any result whose data is not null, so whichever provider
            // delivers a user updates the screen.
            loader.setListener(this);

            loader.loadData();
        }
    }

    @Override
    public void onLoadingFinished(int id) {
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoaded(DataLoader.Result<User> result) {
        // Results with no data are ignored, leaving whatever was shown before.
        if (result.data != null) {
            setView(result.data);
        }
    }

    private void setView(User user) {
        pbLoading.setVisibility(View.GONE);
        // The rating is rounded up, so 3.2 shows 4 stars and 4.0 stays 4.
        ratingBar.setRating((int) Math.ceil(user.getRating()));
        tvReviewCount.setText(getString(R.string.reviews_count, user.getNumber_of_ratings()));
        tvName.setText(user.getFullName());
        // Java-style escapes in the remarks, such as \n, are turned back into characters first,
        // then the text is read as HTML.
        tvDescription.setText(Utils.fromHtml(StringEscapeUtils.unescapeJava(user.getRemarks())));

        // The list is cleared first, so a second render from another provider replaces the reviews
        // instead of duplicating them.
        reviewsAdapter.clear();
        reviewsAdapter.addAll(user.getReviews());
        reviewsAdapter.notifyDataSetChanged();

        App.get().getGlobalImageLoader().get(user.generatePhotoUrl(), ivImage);
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }

    public static void start(Activity activity, User user) {
        // Null users and users of type 1 are ignored silently and no screen opens.
        if (user == null || user.getType() == 1) {
            return;
        }
        activity.startActivity(new Intent(activity, UserProfileActivity.class).putExtra(INTENT_EXTRA_USER_ID, user.getId()));
    }

    public static void startForDeselection(Activity activity, User user, int requestCode) {
        if (user == null || user.getType() == 1) {
            return;
        }
        // Started for a result so the caller receives the deselected id under the given request
        // code.
        activity.startActivityForResult(new Intent(activity, UserProfileActivity.class).putExtra(INTENT_EXTRA_CAN_DESELECT, true).putExtra(INTENT_EXTRA_USER_ID, user.getId()), requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDeselect:


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.are_you_sure);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // Returns the id of the user this screen shows.
                        data.putExtra(INTENT_EXTRA_PROFESSIONAL_ID, userId);

                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
                // With a null listener the "no" button only closes the dialog.
                builder.setNegativeButton(R.string.no, null);
                builder.show();

                break;
        }
    }
}
