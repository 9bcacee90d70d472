/*
 * Shows the professionals found for the current clean request as swipeable cards and lets the user
 * drop some before going on. onCreate builds a POST search from the request held by
 * CleanRequestManager, and a data loader first asks an in-memory cache and then the network. The
 * loader callbacks fill the adapter, hide the spinner and either enable Next or close the screen
 * when nothing was found. Tapping a card opens the profile screen for deselection, and its result
 * removes that user from the adapter list and records the id. next writes the kept and removed ids
 * into the request, saves it and routes onward.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.Utils;
import com.zalmevia.iemand.widget.RatingBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.ResponseHandler;

public class WizardProfessionalsActivity extends WizardActivity implements DataLoader.LoadListener<List<User>> {

    private DataLoader<List<User>> mDataLoader;
    private ProfessionalsAdapter mProfessionalsAdapter;
    private ProgressBar pbLoading;

    /**
     * Ids of deselected professionals; turned into the request's unselected list in next and only
     * ever appended to here.
     */
    private List<Long> removedProfessinalsIds = new ArrayList<>();

    /**
     * Passed to the profile screen when a card is tapped and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_DESELECT_PROFESSIONAL = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_professionals);

        pbLoading = findViewByIdC(R.id.pbLoading);

        ViewPager viewPager = findViewByIdC(R.id.viewPager);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.dp_20));

        // The adapter starts empty and keeps this list instance; loads replace its contents in
        // place through addAll with clear set.
        mProfessionalsAdapter = new ProfessionalsAdapter(this, new ArrayList<User>());
        viewPager.setAdapter(mProfessionalsAdapter);

        TextView tvNext = (TextView) findViewById(R.id.tvNext);
        tvNext.setText(R.string.to_your_personal_data);

        mDataLoader = new AndroidDataLoader<>();

        // The policy turns off both error and success messages on the request itself.
        IemandRequest request = new IemandRequest<Void, List<User>>(null, Request.Method.POST, false, false);
        request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showErrorMessages(false).showSuccessMessages(false));
        request.addUrlPart("booking/searchProfessionals");

        // Postal code choice: the someone-else postcode wins, then the request's own postcode, and
        // only if both are invalid is the user id sent instead of postalCode.
        if (StringUtils.isStringValid(CleanRequestManager.getInstance().getCurrentRequest().getSomeone_postcode())) {
            request.addParam("postalCode", CleanRequestManager.getInstance().getCurrentRequest().getSomeone_postcode());
        } else if (StringUtils.isStringValid(CleanRequestManager.getInstance().getCurrentRequest().getPostcode())){
            request.addParam("postalCode", CleanRequestManager.getInstance().getCurrentRequest().getPostcode());
        } else {
            request.addParam("userId", User.get().getId());
        }

        request.addParam("start", Constants.SERVER_TIME_FORMAT.format(CleanRequestManager.getInstance().getCurrentRequest().getTime()));
        // The duration is multiplied by 60 and truncated by the int cast, so 2.5 becomes 150 and
        // 1.99 becomes 119.
        request.addParam("duration", (int) (CleanRequestManager.getInstance().getCurrentRequest().getDuration() * 60f));
        request.addParam("frequencyId", CleanRequestManager.getInstance().getCurrentRequest().getPrice().getId());

        NetworkDataProvider<List<User>> networkDataProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_SEARCH_PROFESSIONALS, true, this, null);
        // Created after every param has been added, because the key is derived from the finished
        // request.
        CacheDataProvider<List<User>> cacheDataProvider = new CacheDataProvider<>(Utils.buildProfessionalsCacheKey(request), MemCache.class);

        // cache is asked first, then the network
        List providers = new ArrayList<>(2);
        providers.add(cacheDataProvider);
        providers.add(networkDataProvider);

        // The listener is set before loadData so no callback from the load can be missed.
        mDataLoader.setProviders(providers);
        mDataLoader.setListener(this);
        mDataLoader.loadData();

        getHeaderProgressBar().setProgress(6);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Next stays disabled until onLoadingFinished sees at least one professional.
        disableNext();
    }

    private void showLowProfessionalsCountWarning() {
        // Fires for three or fewer cards, including zero, so an empty result shows this warning
        // before the no-professionals dialog.
        if (mProfessionalsAdapter.getCount() <= 3) {
            Alert.showMessageAlertDialog(this, R.string.low_professional_count_warning, 0, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops late loader callbacks from touching views of a destroyed
        // activity.
        mDataLoader.setListener(null);
        super.onDestroy();
    }

    /**
     * One card page per user; the activity is held weakly so pages and their click listeners do
     * not keep it alive.
     */
    public static class ProfessionalsAdapter extends PagerAdapter {

        private List<User> items;

        private WeakReference<WizardProfessionalsActivity> ref;

        public ProfessionalsAdapter(WizardProfessionalsActivity activity, List<User> items) {
            this.items = items;
            this.ref = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final User user = items.get(position);

            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_professional_card, container, false);
            // The view is inflated unattached and added here by hand; the same view is returned as
            // the page key that isViewFromObject compares by identity.
            container.addView(view);

            ImageView ivProfileImage = (ImageView) view.findViewById(R.id.ivProfileImage);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvReviewCount = (TextView) view.findViewById(R.id.tvReviewCount);
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

            App.get().getGlobalImageLoader().get(
                    user.generatePhotoUrl(),
                    ivProfileImage,
                    container.getResources().getDrawable(R.drawable.member_no_image));

            tvName.setText(user.getFirst_name());
            tvReviewCount.setText(container.getResources().getString(R.string.reviews_count, user.getNumber_of_ratings()));
            // The rating is rounded to the nearest whole star, so 3.5 shows 4 and 3.4 shows 3.
            ratingBar.setRating(Math.round(user.getRating()));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserProfileActivity.startForDeselection(ref.get(), user, REQUEST_CODE_DESELECT_PROFESSIONAL);
                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns the live list, not a copy; the activity removes from it directly and must then
         * call notifyDataSetChanged.
         */
        public List<User> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * With clear true the list is replaced, otherwise the users are appended; either way the
         * pager is told to refresh.
         */
        public void addAll(List<User> items, boolean clear) {
            if (clear) {
                this.items.clear();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE makes the pager rebuild every page on each data change, so a
            // removed user's card disappears and later cards shift into place.
            return POSITION_NONE;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                next(CleanRequestManager.getInstance().getCurrentRequest());
                break;
        }
    }

    private void next(CleanRequest cleanRequest) {
        // Both lists are stored as CSV ids; the selected list is whatever is still in the adapter.
        cleanRequest.setUnselected_professionals(Utils.idsListToCsvIds(removedProfessinalsIds));
        cleanRequest.setSelected_professionals(Utils.userIdsListToCsvIds(mProfessionalsAdapter.getItems()));
        // The request is saved before navigating so the next screens read the updated selection.
        CleanRequestManager.getInstance().save();

        // Users who are not logged in go to registration; logged-in users go to the address screen
        // when booking for someone else and to the overview otherwise.
        if (User.isLoggedIn()) {
            if (User.get().getPaymentInfo()) {
                if (CleanRequestManager.getInstance().getCurrentRequest().getBooking_for_someone()) {
                    startActivity(new Intent(this, BookingAddressActivity.class));
                } else {
                    startActivity(new Intent(this, WizardOverviewActivity.class));
                }
            } else {
                if (CleanRequestManager.getInstance().getCurrentRequest().getBooking_for_someone()) {
                    startActivity(new Intent(this, BookingAddressActivity.class));
                } else {
                    startActivity(new Intent(this, WizardOverviewActivity.class));
                }
            }
        } else {
            RegisterActivity.startForClient(this, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for code 1001 marks the request as just registered, saves it and
        // opens the overview.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            CleanRequestManager.getInstance().getCurrentRequest().setJust_registered(true);
            CleanRequestManager.getInstance().save();
            if (User.get().getPaymentInfo()) {
                startActivity(new Intent(this, WizardOverviewActivity.class));
            } else {
                startActivity(new Intent(this, WizardOverviewActivity.class));
            }
        } else if (requestCode == REQUEST_CODE_DESELECT_PROFESSIONAL && resultCode == RESULT_OK) {
            // With one or no card left the deselection is refused with a warning, so a non-empty
            // list never drops below one professional.
            if (mProfessionalsAdapter.getCount() <= 1) {
                Alert.showMessageAlertDialog(this, R.string.low_professional_count_warning, 0, null);
                return;
            }
            // Missing extras give -1 and only positive ids are acted on; an id no longer in the
            // list is ignored, so it is never added twice to the removed ids.
            long removedProfessionalId = data.getLongExtra("professional_id", -1);
            if (removedProfessionalId > 0) {
                int professionalPos = findProfessionalPositionForId(removedProfessionalId);
                if (professionalPos >= 0) {
                    removedProfessinalsIds.add(removedProfessionalId);
                    mProfessionalsAdapter.getItems().remove(professionalPos);
                    // Needed because the item was removed from the list directly rather than
                    // through the adapter.
                    mProfessionalsAdapter.notifyDataSetChanged();
                    showLowProfessionalsCountWarning();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Linear scan returning the first matching index, or -1 when no user has that id.
     */
    private int findProfessionalPositionForId(long id) {
        for (int i = 0; i < mProfessionalsAdapter.getItems().size(); i++) {
            if (mProfessionalsAdapter.getItems().get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onLoadingFinished(int status) {
        // The spinner is hidden whatever the final status was.
        pbLoading.setVisibility(View.GONE);
        showLowProfessionalsCountWarning();

        if (mProfessionalsAdapter.isEmpty()) {
            // The dialog cannot be dismissed by back or outside taps; its button finishes the
            // screen, since there is nothing to pick.
            Alert.showMessageAlertDialog(this, R.string.no_professionals, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setCancelable(false);
        } else {
            enableNext();
        }
    }

    @Override
    public void onDataLoaded(DataLoader.Result<List<User>> result) {
        // Only status 1001 with non-null data replaces the list; any other result leaves the
        // adapter as it was.
        if (result.status == 1001 && result.data != null) {
            pbLoading.setVisibility(View.GONE);
            mProfessionalsAdapter.addAll(result.data, true);
        }
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }
}
