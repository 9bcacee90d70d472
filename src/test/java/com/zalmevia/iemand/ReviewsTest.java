/*
 * Takes a client through reviewing a booking that has ended. The review screen is opened from the
 * dashboard, where a send without a rating must be refused, and a tap on the rating bar then
 * allows the send. The saved review is checked on the server, on the professional's public profile
 * and on the professional's own reviews screen.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevia.iemand.model.DashboardItem;
import com.zalmevia.iemand.widget.RatingBar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewsTest extends ServerTest {

    private static final String TEXT = "Spotless, thank you";

    @Test
    public void clientReviewsEndedBookingAndProfessionalSeesIt() throws Exception {
        String proEmail = uniqueEmail();
        long proId = register(proEmail, PASSWORD, false, "1234AC");
        String clientToken = signInNew(true);
        // The negative day offset dates the booking in the past, as an ended booking needs.
        long bookingId = order(clientToken, me().getId(), proId, day(-2), 1);
        String proToken = login(proEmail);
        // The professional accepts the booking, so it goes on from pending before the client
        // reviews it.
        accept(proToken, proId, bookingId);

        // The dashboard offers the ended booking for a review.
        Activity dashboard = open(DashboardActivity.class);
        ListView lvDashboard = dashboard.findViewById(R.id.lvDashboard);
        // reviewItem returns -1 until the dashboard lists an item of view type 5. Clicking that
        // item opens the add-review screen.
        waitFor(() -> reviewItem(lvDashboard) >= 0);
        lvDashboard.performItemClick(null, reviewItem(lvDashboard), 0);
        Activity addReview = openNext(dashboard);
        ((EditText) addReview.findViewById(R.id.etReview)).setText(TEXT);

        // Without a rating nothing is sent.
        click(addReview.getWindow().getDecorView(), addReview.getString(R.string.add_review_send));
        // The error is shown as a toast, and the screen stays open so the text is not lost.
        assertEquals(addReview.getString(R.string.rating_error), ShadowToast.getTextOfLatestToast());
        assertFalse(addReview.isFinishing());

        // A tap on the fourth star gives the rating.
        RatingBar ratingBar = addReview.findViewById(R.id.ratingBar);
        // A single ACTION_UP event is sent at 70% of the bar's width. The rating of 4 asserted
        // below follows from that position.
        ratingBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ratingBar.getWidth() * 0.7f, 10, 0));
        click(addReview.getWindow().getDecorView(), addReview.getString(R.string.add_review_send));
        // The screen finishes only after the send succeeds, and it returns RESULT_OK to its
        // caller.
        waitFor(addReview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(addReview).getResultCode());
        JSONArray reviews = api("GET", "review", clientToken).getJSONArray("reviews");
        // The client has reviewed only this booking, so the list holds exactly this one review.
        assertEquals(1, reviews.length());
        assertEquals(4, reviews.getJSONObject(0).getInt("rating"));
        assertEquals(TEXT, reviews.getJSONObject(0).getString("reviewText"));

        // The professional's profile shows the rating, the count and the review.
        Activity profile = open(UserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                UserProfileActivity.class).putExtra(UserProfileActivity.INTENT_EXTRA_USER_ID, proId));
        TextView tvReviewCount = profile.findViewById(R.id.tvReviewCount);
        // Polls until the count text equals the formatted string for one review, which means the
        // profile has finished loading.
        waitFor(() -> profile.getString(R.string.reviews_count, 1).contentEquals(tvReviewCount.getText()));
        assertEquals(4, ((RatingBar) profile.findViewById(R.id.ratingBar)).getRating());
        ListView lvProfileReviews = profile.findViewById(R.id.lvReviews);
        // The review text is read from adapter position 1. A null convertView makes the adapter
        // inflate a fresh row.
        assertTrue(texts(lvProfileReviews.getAdapter().getView(1, null, lvProfileReviews)).contains(TEXT));

        // The professional's own reviews screen lists it with the client and the hours.
        signIn(proEmail, PASSWORD);
        Activity reviewsScreen = open(ReviewsActivity.class);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ListView list = reviewsScreen.findViewById(R.id.lvReviews);
            // The list view may not exist until loading ends, so a missing list counts as not
            // ready yet.
            return list != null && list.getCount() == 1;
        });
        ListView lvReviews = reviewsScreen.findViewById(R.id.lvReviews);
        // The row's texts are joined with no separator: the client's name, the review text and the
        // two hours formatted by duration_formatted.
        assertEquals("Test Client" + TEXT + reviewsScreen.getString(R.string.duration_formatted, 2),
                texts(lvReviews.getAdapter().getView(0, null, lvReviews)));
    }

    /**
     * Scans the dashboard entries in order and returns the position of the first one of view type
     * 5. It returns -1 when there is none yet, which keeps waitFor polling.
     */
    private static int reviewItem(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((DashboardItem) list.getItemAtPosition(i)).getViewType() == 5) {
                return i;
            }
        }
        return -1;
    }
}
