/*
 * Wizard step for a free-text note and a booking-for-someone flag, after which the app asks the
 * server for professionals who match the current request. The next button stores both values,
 * saves the request, shows the loading overlay and then posts the search. A successful reply
 * stores the returned users' ids as a CSV string on the request and opens the professionals step.
 * onResume restores the fields from the saved request.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.Utils;

import java.util.List;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.ResponseHandler;

public class WizardOptionsActivity extends WizardActivity {

    private DataLoader<List<User>> mDataLoader;

    private EditText etNote;
    private CheckBox cbBookingForSomeone;
    private FrameLayout pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_options);
        mDataLoader = new AndroidDataLoader<>();
        etNote = findViewByIdC(R.id.etNote);
        cbBookingForSomeone = findViewByIdC(R.id.cbBookingForSomeone);

        getHeaderProgressBar().setProgress(5);

        pbLoading = (FrameLayout) findViewById(R.id.pbLoading);
    }

    private void getProfessionals() {
        // Error and success messages are both suppressed, so a failed search only hides the
        // overlay and leaves the user on this step.
        Request request = new IemandRequest(null, Request.Method.POST, false, false);
        request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showErrorMessages(false).showSuccessMessages(false));
        request.addUrlPart("booking/searchProfessionals");

        // The other person's postcode is used first, then the request's own, and the user id only
        // when neither is a valid string.
        if (StringUtils.isStringValid(CleanRequestManager.getInstance().getCurrentRequest().getSomeone_postcode())) {
            request.addParam("postalCode", CleanRequestManager.getInstance().getCurrentRequest().getSomeone_postcode());
        } else if (StringUtils.isStringValid(CleanRequestManager.getInstance().getCurrentRequest().getPostcode())) {
            request.addParam("postalCode", CleanRequestManager.getInstance().getCurrentRequest().getPostcode());
        } else {
            request.addParam("userId", User.get().getId());
        }

        request.addParam("start", Constants.SERVER_TIME_FORMAT.format(CleanRequestManager.getInstance().getCurrentRequest().getTime()));
        // Sent in whole minutes, truncated, so 2.5 hours becomes 150 and 2.75 becomes 165.
        request.addParam("duration", (int) (CleanRequestManager.getInstance().getCurrentRequest().getDuration() * 60));
        request.addParam("frequencyId", CleanRequestManager.getInstance().getCurrentRequest().getPrice().getId());

        NetworkDataProvider<List<User>> provider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_SEARCH_PROFESSIONALS, true, this, null);

        mDataLoader.addProvider(provider);
        // Captured so that the callback writes to the request that was current when the search
        // began.
        final CleanRequest cleanRequest = CleanRequestManager.getInstance().getCurrentRequest();

        mDataLoader.setListener(new DataLoader.LoadListener<List<User>>() {
            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onDataLoaded(DataLoader.Result<List<User>> result) {
                // Only status 1001 with non-null data moves the wizard forward; any other result
                // just ends with the overlay hidden.
                if (result.status == 1001 && result.data != null) {
                    cleanRequest.setSelected_professionals(Utils.userIdsListToCsvIds(result.data));
                    CleanRequestManager.getInstance().save();

                    // The professionals step lets the client drop professionals, then goes on.
                    startActivity(new Intent(WizardOptionsActivity.this, WizardProfessionalsActivity.class));
                }
            }

            @Override
            public void onLoadingFinished(int status) {
                // Hides the overlay shown by the next button once loading ends, whatever the
                // status.
                pbLoading.setVisibility(View.GONE);
            }
        });

        mDataLoader.loadData();
    }

    @Override
    public void onResume() {
        String note = CleanRequestManager.getInstance().getCurrentRequest().getNote();

        // An empty saved note leaves the field as it is, while the checkbox is always set from the
        // saved flag.
        if (!TextUtils.isEmpty(note)) {
            etNote.setText(note);
        }
        cbBookingForSomeone.setChecked(CleanRequestManager.getInstance().getCurrentRequest().getBooking_for_someone());

        super.onResume();
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // The note and flag are stored and saved before the search starts, so the request
                // holds them whatever the search returns.
                CleanRequestManager.getInstance().getCurrentRequest().setNote(etNote.getText().toString());
                CleanRequestManager.getInstance().getCurrentRequest().setBooking_for_someone(cbBookingForSomeone.isChecked());
                CleanRequestManager.getInstance().save();
                pbLoading.setVisibility(View.VISIBLE);
                getProfessionals();
                break;
        }
    }
}
