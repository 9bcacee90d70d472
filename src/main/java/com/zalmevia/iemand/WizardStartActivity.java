/*
 * Opens the booking wizard: starts a new clean request on first creation, takes a postcode, checks
 * it against four digits plus two letters, saves it in the current request and moves on to the
 * frequency step. Prices are reloaded on every creation, and while none are stored yet a blocking
 * progress dialog stays up until a finished PricesLoadedEvent arrives through EventBus.
 * Registration with EventBus in onCreate is paired with unregistering in onDestroy. A successful
 * login closes this screen and opens the dashboard.
 */
package com.zalmevia.iemand;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.CleanRequestManager;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.skynetsoftware.jutils.AndroidUtils;

public class WizardStartActivity extends WizardActivity {

    /**
     * Four digits, optional whitespace, two letters; matches needs the whole text, so "1234 ab"
     * and "1234AB" pass while "1234-AB" or surrounding spaces fail.
     */
    public static final Pattern POST_CODE_PATTERN = Pattern.compile("[0-9]{4}\\s*[a-zA-Z]{2}");

    private EditText etPostcode;

    private ProgressDialog mLoaderDialog;

    private boolean mPricesLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        etPostcode = findViewByIdC(R.id.etPostcode);

        // start a fresh request only on first creation
        if (savedInstanceState == null) {
            CleanRequestManager.getInstance().newRequest();
        }

        if (User.isLoggedIn()) {
            // This prefill can be replaced in onResume by a postcode already stored in the
            // request.
            etPostcode.setText(User.get().getAddress_post_code());
        }

        etPostcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verify();
                }
                // Returning false leaves the action unconsumed, so the editor's default DONE
                // handling still runs.
                return false;
            }
        });

        // The blocking dialog is shown only when no prices are stored; otherwise the reload below
        // runs without it.
        final boolean shouldDisplayLoader = App.get().getDaoSession().getPriceDao().count() == 0;
        if (shouldDisplayLoader) {
            mLoaderDialog = new ProgressDialog(this);
            mLoaderDialog.setCancelable(false);
            mLoaderDialog.setMessage(getString(R.string.please_wait));
            mLoaderDialog.show();
        }

        // Registering before loadPrices means an event posted during that call still reaches this
        // screen.
        EventBus.getDefault().register(this);
        Price.loadPrices();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mLoaderDialog != null) {
            mLoaderDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from later steps shows the postcode saved in the request instead of the
        // login prefill.
        if (!TextUtils.isEmpty(CleanRequestManager.getInstance().getCurrentRequest().getPostcode())) {
            etPostcode.setText(CleanRequestManager.getInstance().getCurrentRequest().getPostcode());
        }
    }

    @Override
    protected boolean showToolbar() {
        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLogin:
                startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.REQUEST_CODE_LOGIN);
                break;

            case R.id.btnMake:
                verify();
                break;

            case R.id.tvTerms:
                AndroidUtils.openLink(this, "https://company.example/static/algemene-voorwaarden.pdf");
                break;
        }
    }

    private void verify() {
        String postcode = etPostcode.getText().toString();

        if (!POST_CODE_PATTERN.matcher(postcode).matches()) {
            etPostcode.setError(getString(R.string.invalid_postcode));
            etPostcode.requestFocus();
        } else {
            // Stored exactly as typed, keeping any inner whitespace and letter case.
            CleanRequestManager.getInstance().getCurrentRequest().setPostcode(etPostcode.getText().toString());
            CleanRequestManager.getInstance().save();

            WizardFrequencyActivity.startFromStart(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginActivity.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            // Finishing first drops this screen from the back stack behind the dashboard.
            finish();
            DashboardActivity.start(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void onEventMainThread(Price.PricesLoadedEvent event) {
        // Once a finished event has arrived later ones are ignored, and unfinished events never
        // change state.
        if (mPricesLoaded) {
            // we have already finished
            return;
        }

        if (event.isFinished()) {
            mPricesLoaded = true;
            hideProgressDialog();
        }
    }

    private void hideProgressDialog() {
        // Does nothing when no dialog was created or it is already hidden.
        if (mPricesLoaded && mLoaderDialog != null && mLoaderDialog.isShowing()) {
            mLoaderDialog.dismiss();
        }
    }
}
