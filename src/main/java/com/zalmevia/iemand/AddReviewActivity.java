/*
 * Screen where the user rates and reviews the professional on a stored booking, then posts the
 * review and returns RESULT_OK once the server accepts it. start passes the booking id. onCreate
 * loads the booking and its professional from the local database and closes at once if either is
 * missing. The activity registers with the shared RequestManager in onCreate and unregisters in
 * onDestroy. onResponse acts only on the add-review request code with error code 0.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.widget.RatingBar;

import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class AddReviewActivity extends AbsActivity implements ResponseHandler {
    public static final String INTENT_EXTRA_BOOKING_ID = "b_id";

    private RatingBar ratingBar;
    private EditText etReview;
    private TextView tvNote;
    private Booking booking;
    private User pro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_review);

        long bookingId = getIntent().getLongExtra(INTENT_EXTRA_BOOKING_ID, -1);
        // -1 is the fallback when no id was passed. If loadDeep finds no booking, or the booking
        // has no professional, the screen finishes before any view or response handler is set up.
        if ((booking = App.get().getDaoSession().getBookingDao().loadDeep(bookingId)) == null || (pro = booking.getProfessional()) == null) {
            finish();
            return;
        }

        ratingBar = findViewByIdC(R.id.ratingBar);
        etReview = findViewByIdC(R.id.etReview);
        tvNote = findViewByIdC(R.id.tvNote);

        tvNote.setText(getString(R.string.review_note, pro.getFullName()));
        etReview.setHint(getString(R.string.review_hint_2, pro.getFullName()));

        // Paired with the removal in onDestroy; responses reach onResponse only while this handler
        // is registered.
        RequestManager.getInstance().addResponseHandler(this);
    }

    @Override
    protected boolean showToolbar() {
        return false;
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }

    public void addReview(View view) {
        // A rating of 0 means none was chosen, and it blocks sending; the review text may be
        // empty.
        if (ratingBar.getRating() == 0) {
            Alert.showToast(this, R.string.rating_error);
        } else {
            // The reply comes back through onResponse, matched by REQUEST_CODE_ADD_REVIEW.
            Request r = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
            r.addUrlPart("review/add");
            r.addParam("userId", User.get().getId());
            r.addParam("professionalId", pro.getId());
            r.addParam("reviewText", etReview.getText().toString());
            r.addParam("rating", ratingBar.getRating());
            r.addParam("bookingId", booking.getId());

            RequestManager.getInstance().executeAsync(r, IemandRequestHandler.REQUEST_CODE_ADD_REVIEW);
        }
    }

    public void back(View view) {
        onBackPressed();
    }

    /**
     * The caller receives the outcome in onActivityResult under its own requestCode; RESULT_OK
     * means the server accepted the review.
     */
    public static void start(Activity context, long bookingId, int requestCode) {
        context.startActivityForResult(new Intent(context, AddReviewActivity.class)
                .putExtra(INTENT_EXTRA_BOOKING_ID, bookingId), requestCode);
    }

    @Override
    public void onResponse(int id, int errorCode, ResponseParser parser) {
        if (id == IemandRequestHandler.REQUEST_CODE_ADD_REVIEW) {
            // Only success is handled here. Any other error code leaves the screen open, so the
            // user can send again.
            switch (errorCode) {
                case 0:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
            }
        }
    }
}
