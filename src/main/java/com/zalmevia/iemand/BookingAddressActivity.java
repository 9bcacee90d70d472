/*
 * This screen collects contact and address details for the shared request taken from
 * CleanRequestManager, restores saved values on resume, and fills street and city from a lookup by
 * postcode and house number. Each edit to the house number restarts a 500 ms timer. When it fires,
 * getAddress moves to the UI thread, cancels any earlier address request, sends a GET and
 * registers a response handler that fills or clears street and city. When a logged-in user presses
 * Next, validateInpur copies the fields into the request one by one, saving after each, and opens
 * the overview screen only if street and city are filled.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalmevia.iemand.model.Address;
import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import java.util.Timer;
import java.util.TimerTask;

import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class BookingAddressActivity extends WizardActivity {

    /**
     * Obtained from CleanRequestManager in onCreate; validateInpur writes into it and then calls
     * the manager's save(), and onResume reads it back into the fields.
     */
    CleanRequest cleanRequest;

    private TextInputLayout tilName, tilSurname, tilPostcode, tilHouseNumber, tilHouseNumberAdditional;

    private TextInputLayout tilMobileNumber;
    private EditText etName, etSurname, etPostcode, etHouseNumber, etHouseNumberAdditional, etMobileNumber, etStreet, etCity;

    private Button btnNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_address);

        // Must be set before iniComponents, which reads the postcode from it.
        cleanRequest = CleanRequestManager.getInstance().getCurrentRequest();
        iniComponents();
    }


    private void iniComponents() {

        tilName = findViewByIdC(R.id.tilFirstName);
        tilSurname = findViewByIdC(R.id.tilLastName);
        tilPostcode = findViewByIdC(R.id.tilPostcode);
        tilHouseNumber = findViewByIdC(R.id.tilHouseNumber);
        tilHouseNumberAdditional = findViewByIdC(R.id.tilHouseNumberAdditional);
        tilMobileNumber = findViewByIdC(R.id.tilMobileNumber);


        etName = findViewByIdC(R.id.etFirstName);
        etSurname = findViewByIdC(R.id.etLastName);
        etPostcode = findViewByIdC(R.id.etPostcode);
        etPostcode.setText(cleanRequest.getSomeone_postcode());

        etHouseNumber = findViewByIdC(R.id.etHouseNumber);
        etHouseNumberAdditional = findViewByIdC(R.id.etHouseNumberAdditional);
        etMobileNumber = findViewByIdC(R.id.etMobileNumber);
        etStreet = findViewByIdC(R.id.etStreet);
        etCity = findViewByIdC(R.id.etCity);

        btnNext = findViewByIdC(R.id.btnNext);


        // Look up the address once typing in the house number has paused
        etHouseNumber.addTextChangedListener(new TextWatcher() {
            // A cancelled java.util.Timer cannot schedule again, so afterTextChanged replaces it
            // with a new one after each cancel.
            private Timer timer = new Timer();
            private final long DELAY = 500; // milliseconds

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // With an empty postcode no lookup is scheduled, and a lookup scheduled by an
                // earlier edit is not cancelled. Example: typing "1" and then "2" 100 ms later
                // schedules a lookup, cancels it, and schedules one more, so one lookup runs about
                // 600 ms after the first key.
                if (!etPostcode.getText().toString().isEmpty()) {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // This runs on the Timer's own thread, which is why getAddress
                                    // switches to the UI thread before touching views.
                                    getAddress();
                                }
                            },
                            DELAY
                    );
                }

            }
        });

    }


    /**
     * An InputValidatorError from checkEmpty reaches onClick, but fields checked before it have
     * already been stored and saved. The house number addition is stored without any check.
     * Returns false if street or city is empty.
     */
    private boolean validateInpur() throws InputValidatorError {

        SimpleInputValidator.checkEmpty(tilName);
        cleanRequest.setSomeone_name(etName.getText().toString());
        CleanRequestManager.getInstance().save();
        tilName.setErrorEnabled(false);

        SimpleInputValidator.checkEmpty(tilSurname);
        cleanRequest.setSomeone_lastname(etSurname.getText().toString());
        CleanRequestManager.getInstance().save();
        tilSurname.setErrorEnabled(false);

        SimpleInputValidator.checkEmpty(tilHouseNumber);
        cleanRequest.setSomeone_housenumber(etHouseNumber.getText().toString());
        CleanRequestManager.getInstance().save();
        cleanRequest.setSomeone_housenumberaddictional(etHouseNumberAdditional.getText().toString());
        CleanRequestManager.getInstance().save();
        tilHouseNumber.setErrorEnabled(false);

        SimpleInputValidator.checkEmpty(tilMobileNumber);
        cleanRequest.setSomeone_mobilenumber(etMobileNumber.getText().toString());
        CleanRequestManager.getInstance().save();
        tilMobileNumber.setErrorEnabled(false);

        // An empty street means the last lookup failed or has not run. The postcode is written to
        // the request only on this branch, together with the street.
        if (!etStreet.getText().toString().equalsIgnoreCase("")) {
            cleanRequest.setSomeone_postcode(etPostcode.getText().toString());
            cleanRequest.setSomeone_street(etStreet.getText().toString());
            CleanRequestManager.getInstance().save();
        } else {
            return false;
        }
        // The city is checked only after the street is stored and saved, so a filled street with
        // an empty city still persists the street and postcode.
        if (!etCity.getText().toString().equalsIgnoreCase("")) {
            cleanRequest.setSomeone_city(etCity.getText().toString());
            CleanRequestManager.getInstance().save();
        } else {
            return false;
        }

        return true;
    }


    /**
     * Only non-null values are restored, so fields with no saved value keep their text. Setting
     * the house number fires the watcher, which schedules a lookup when the postcode field already
     * holds text, as it does after iniComponents.
     */
    @Override
    public void onResume() {

        if (cleanRequest.getSomeone_name() != null)
            etName.setText(cleanRequest.getSomeone_name());

        if (cleanRequest.getSomeone_lastname() != null)
            etSurname.setText(cleanRequest.getSomeone_lastname());

        if (cleanRequest.getSomeone_housenumber() != null)
            etHouseNumber.setText(cleanRequest.getSomeone_housenumber());

        if (cleanRequest.getSomeone_housenumberaddictional() != null)
            etHouseNumberAdditional.setText(cleanRequest.getSomeone_housenumberaddictional());

        if (cleanRequest.getSomeone_mobilenumber() != null)
            etMobileNumber.setText(cleanRequest.getSomeone_mobilenumber());

        if (cleanRequest.getSomeone_postcode() != null)
            etPostcode.setText(cleanRequest.getSomeone_postcode());


        if (cleanRequest.getSomeone_street() != null)
            etStreet.setText(cleanRequest.getSomeone_street());

        if (cleanRequest.getSomeone_city() != null)
            etCity.setText(cleanRequest.getSomeone_city());

        super.onResume();
    }

    /**
     * Does nothing unless the view is btnNext and the user is logged in. A false result from
     * validateInpur shows the wrong_postalcode toast. A validation error is only logged;
     * checkEmpty is handed each TextInputLayout.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.btnNext) {
            if (User.isLoggedIn()) {
                try {

                    if (validateInpur()) {
                        startActivity(new Intent(BookingAddressActivity.this, WizardOverviewActivity.class));
                    } else {
                        Alert.showToast(BookingAddressActivity.this, R.string.wrong_postalcode);
                    }


                } catch (InputValidatorError ex) {
                    Log.d("error", ex.getLocalizedMessage());
                }
            }
        }
    }

    private void getAddress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any request still filed under REQUEST_CODE_ADDRESS is cancelled before a new one
                // is sent under the same code.
                RequestManager.getInstance().cancel(IemandRequestHandler.REQUEST_CODE_ADDRESS, true);
                final IemandRequest addressRequest = new IemandRequest(new IemandRequestHandler(App.get().getCurrentActivity(), true), Request.Method.GET, false);
                addressRequest.addUrlPart("/account/address");
                addressRequest.addParam("postcode", etPostcode.getText().toString());
                addressRequest.addParam("housenumber", etHouseNumber.getText().toString());
                addressRequest.addParam("housenumberaddition", etHouseNumberAdditional.getText().toString());
                // Built-in messages are turned off; on failure the handler below sets an error on
                // the house number field instead.
                addressRequest.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy()
                        .showErrorMessages(false)
                        .showSuccessMessages(false)
                );
                RequestManager.getInstance().executeAsync(addressRequest, IemandRequestHandler.REQUEST_CODE_ADDRESS);

                // The handler is added after executeAsync and removes itself after the first
                // address response. It ignores responses with other request codes.
                RequestManager.getInstance().addResponseHandler(new ResponseHandler() {
                    @Override
                    public void onResponse(int requestCode, int resultCode, ResponseParser parser) {
                        if (requestCode == IemandRequestHandler.REQUEST_CODE_ADDRESS) {
                            // Success means resultCode 0 and a non-null parsed object. In any
                            // other case street and city are cleared, so the next validateInpur
                            // call returns false.
                            if (resultCode == 0 && parser.getParseObject() != null) {
                                Address address = (Address) parser.getParseObject();
                                etCity.setText(address.getCity());
                                etStreet.setText(address.getStreet());
                                tilHouseNumber.setErrorEnabled(false);
                            } else {
                                etCity.setText("");
                                etStreet.setText("");
                                tilHouseNumber.setError(getApplicationContext().getResources().getString(R.string.wrong_postalcode));
                            }
                            RequestManager.getInstance().removeResponseHandler(this);
                        }
                    }
                });
            }
        });
    }
}
