/*
 * Runs the sign-up screen for a client or a professional account, chosen by an intent extra. It
 * collects the form, validates the fields one by one and posts them to account/createClient or
 * account/createProfessional. On success it either returns RESULT_OK or, when started with
 * autologin, requests a token and hands the result to finishLogin. Typing a house number or
 * postcode triggers a debounced address lookup that fills in the city and street. The activity is
 * a RequestManager response handler from onCreate to onDestroy and tells its requests apart by
 * request id. The four toggle flags and the picked photo URI survive recreation through the
 * saved-state bundle.
 */
package com.zalmevia.iemand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevia.iemand.acm.AMUtility;
import com.zalmevia.iemand.acm.AccountAuthenticator;
import com.zalmevia.iemand.datetime.DatePickerFragment;
import com.zalmevia.iemand.datetime.DateTimePickerBridge;
import com.zalmevia.iemand.model.Address;
import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.AndroidUtils;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

/**
 * The activity also acts as the birthday field's touch listener and as the date picker's bridge,
 * so the picker and this screen share one Calendar.
 */
public class RegisterActivity extends AbsActivity implements View.OnTouchListener, DateTimePickerBridge, ResponseHandler {

    /**
     * Used for two things: as the request code when callers start this screen, and as the request
     * code when this screen starts LoginActivity from tvLogin. onActivityResult checks it to pass
     * RESULT_OK back up.
     */
    public static final int REQUEST_CODE_REGISTER = 1001;

    private static final String INTENT_EXTRA_IS_PROFESSIONAL = "is_professional";

    /**
     * Read twice, once to show the login link and again after registration succeeds to decide
     * between auto-login and simply finishing.
     */
    private static final String INTENT_EXTRA_AUTOLOGIN = "autologin";

    private static final int PICK_PHOTO_REQUEST = 1002;

    private static final String KEY_PICKED_PHOTO_URI = "picked_photo_uri";

    private ImageView ivPhotoPreview;

    private EditText etEmail;

    private EditText etEmailRepeat;

    private EditText etPassword;

    private EditText etConfirmPassword;

    private EditText etBirthday;

    private EditText etNumber;

    private EditText etHouseNumberAddiction;

    private EditText etPrefix;

    private EditText etPostcode;

    private EditText etStreet;

    private EditText etFirstName;

    private EditText etLastName;

    private EditText etCity;

    private EditText etMobileNumber;

    private EditText etDescription;

    private TextView tvAcceptRecuring;

    private TextView tvConditoins;

    private TextView tvPets;

    private TextView tvPetsText;

    private TextView tvPromotions;

    private LinearLayout llPets;

    private LinearLayout llPromotions;

    private LinearLayout llAcceptRecuring;

    private LinearLayout llDateOfBirth;

    private LinearLayout llIban;

    private TextInputLayout tilEmail;

    private TextInputLayout tilEmailRepeat;

    private TextInputLayout tilPassword;

    private TextInputLayout tilConfirmPassword;

    private TextInputLayout tilDescription;

    private TextInputLayout tilFirstName;

    private TextInputLayout tilLastName;

    private TextInputLayout tilStreet;

    private TextInputLayout tilPostcode;

    private TextInputLayout tilPrefix;

    private TextInputLayout tilNumber;

    private TextInputLayout tilCity;

    private TextInputLayout tilMobileNumber;

    private TextInputLayout tilBirthday;

    private TextView tvLogin;

    /**
     * Read once in onCreate and never changed afterwards; it decides which views are visible,
     * which checks validate runs, which endpoint is called and which extra parameters are sent.
     */
    private boolean isProfessional;

    private static final String KEY_PETS = "pets";

    private static final String KEY_RECURING = "recuring";

    private static final String KEY_CONDITIONS = "conditions";

    private static final String KEY_ALLERGIES = "allergies";

    private static final String KEY_PROMOTIONS = "promotions";

    /**
     * Starts as false but is forced to true for professionals in onCreate, unless a saved state
     * replaces it.
     */
    private boolean pets;

    private boolean recuring;

    /**
     * This flag and conditions default to true, so a client, whose toggles are hidden, still
     * passes the conditions check in validate.
     */
    private boolean promotions = true;

    private boolean conditions = true;

    private Uri photoPreviewUri;

    /**
     * Holds the birthday while it is being picked; DatePickerFragment reads it through
     * getCurrentDateTime and updateSelectedDateTime copies it back into etBirthday.
     */
    private Calendar calendar = Calendar.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        isProfessional = getIntent().getBooleanExtra(INTENT_EXTRA_IS_PROFESSIONAL, false);
        if (isProfessional) {
            pets = true;
        }


        etEmail = findViewByIdC(R.id.etEmail);
        etEmailRepeat = findViewByIdC(R.id.etEmailRepeat);
        etPassword = findViewByIdC(R.id.etPassword);
        etConfirmPassword = findViewByIdC(R.id.etConfirmPassword);
        etFirstName = findViewByIdC(R.id.etFirstName);
        etLastName = findViewByIdC(R.id.etLastName);
        etStreet = findViewByIdC(R.id.etStreet);
        etPostcode = findViewByIdC(R.id.etPostcode);
        etNumber = findViewByIdC(R.id.etHouseNumber);
        etCity = findViewByIdC(R.id.etCity);
        etMobileNumber = findViewByIdC(R.id.etMobileNumber);
        etBirthday = findViewByIdC(R.id.etDateOfBirth);
        etDescription = findViewByIdC(R.id.etDescription);
        etHouseNumberAddiction = findViewByIdC(R.id.etHouseNumberAddiction);
        tvPetsText = findViewByIdC(R.id.tvPetsText);
        ivPhotoPreview = findViewByIdC(R.id.ivPhotoPreview);
        tilEmail = findViewByIdC(R.id.tilEmail);
        tilPassword = findViewByIdC(R.id.tilPassword);
        tilConfirmPassword = findViewByIdC(R.id.tilConfirmPassword);
        tilFirstName = findViewByIdC(R.id.tilFirstName);
        tilLastName = findViewByIdC(R.id.tilLastName);
        tilStreet = findViewByIdC(R.id.tilStreet);
        tilPostcode = findViewByIdC(R.id.tilPostcode);
        tilNumber = findViewByIdC(R.id.tilHouseNumber);
        tilCity = findViewByIdC(R.id.tilCity);
        tilMobileNumber = findViewByIdC(R.id.tilMobileNumber);
        tilBirthday = findViewByIdC(R.id.tilDateOfBirth);
        tilDescription = findViewByIdC(R.id.tilDateOfBirth);
        tilEmailRepeat = findViewByIdC(R.id.tilEmailRepeat);

        // Error areas start switched off, so the form opens without empty error space; validate
        // turns them off again after each field passes.
        tilPassword.setErrorEnabled(false);
        tilFirstName.setErrorEnabled(false);
        tilLastName.setErrorEnabled(false);
        tilStreet.setErrorEnabled(false);
        tilPostcode.setErrorEnabled(false);
        tilNumber.setErrorEnabled(false);
        tilCity.setErrorEnabled(false);
        tilMobileNumber.setErrorEnabled(false);
        tilBirthday.setErrorEnabled(false);

        tvPets = findViewByIdC(R.id.tvPets);
        tvAcceptRecuring = findViewByIdC(R.id.tvAcceptRecuring);
        tvPromotions = findViewByIdC(R.id.tvPromotions);
        tvConditoins = findViewByIdC(R.id.tvConditions);
        llPets = findViewByIdC(R.id.llPets);
        llPromotions = findViewByIdC(R.id.llPromotions);
        llAcceptRecuring = findViewByIdC(R.id.llAcceptRecuring);
        llDateOfBirth = findViewByIdC(R.id.llDateOfBirth);

        tvLogin = findViewByIdC(R.id.tvLogin);
        // The login link is only offered when the caller asked for autologin.
        if (!getIntent().getBooleanExtra(INTENT_EXTRA_AUTOLOGIN, false)) {
            tvLogin.setVisibility(View.GONE);
        }

        CleanRequest currentRequest = CleanRequestManager.getInstance().getCurrentRequest();
        if (currentRequest != null) {
            etPostcode.setText(currentRequest.getPostcode());
        }

        // Both email fields are offered the addresses of existing device accounts, which the casts
        // below need the layout to declare as AutoCompleteTextView.
        ArrayAdapter<String> accountAutoComplete = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, AMUtility.getAllAccountEmails());
        accountAutoComplete.setDropDownViewResource(android.R.layout.simple_list_item_1);
        ((AutoCompleteTextView) etEmail).setAdapter(accountAutoComplete);
        ((AutoCompleteTextView) etEmailRepeat).setAdapter(accountAutoComplete);

        // Clients see a shorter form: the birthday, recurring, pets, promotions, terms and
        // repeated-email rows and the confirm-password field are hidden.
        if (!isProfessional) {
            llDateOfBirth.setVisibility(View.GONE);
            tvPetsText.setText(getString(R.string.pets));
            llAcceptRecuring.setVisibility(View.GONE);
            tilConfirmPassword.setVisibility(View.GONE);
            llPets.setVisibility(View.GONE);
            llPromotions.setVisibility(View.GONE);
            findViewById(R.id.llTerms).setVisibility(View.GONE);
            findViewById(R.id.vEmailRepeatSep).setVisibility(View.GONE);
            tilEmailRepeat.setVisibility(View.GONE);
        } else {
            tvPetsText.setText(getString(R.string.i_would_clean_house_with_pets));
        }

        // Touch opens a date picker instead of typing, see onTouch.
        etBirthday.setOnTouchListener(this);


        // Restored values replace the defaults set above, including the pets value forced for
        // professionals.
        if (savedInstanceState != null) {
            pets = savedInstanceState.getBoolean(KEY_PETS);
            recuring = savedInstanceState.getBoolean(KEY_RECURING);
            promotions = savedInstanceState.getBoolean(KEY_PROMOTIONS);
            conditions = savedInstanceState.getBoolean(KEY_CONDITIONS);
            photoPreviewUri = savedInstanceState.getParcelable(KEY_PICKED_PHOTO_URI);
        }
        // Must follow the restore so the yes/no labels match the restored flags.
        updatePetsAndAllergies();

        // Matched by removeResponseHandler in onDestroy; without it onResponse would never receive
        // the register or login results.
        RequestManager.getInstance().addResponseHandler(this);

        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lookup needs both fields, so editing the house number only schedules one when
                // a postcode is present.
                if (!(etPostcode.getText().toString().isEmpty())) {
                    // A cancelled java.util.Timer cannot schedule again, so each keystroke cancels
                    // the pending lookup and replaces the timer. Typing "12" quickly makes the
                    // lookup for "1" be cancelled, and only "12" is queried 500 ms after the last
                    // key.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's background thread; getAddress moves the work to
                            // the UI thread.
                            getAddress();
                        }
                    }, DELAY);
                }

            }

            private Timer timer = new Timer();
            private final long DELAY = 500; // in ms
        });

        etPostcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the house-number watcher: editing the postcode only schedules a lookup
                // when a house number is present.
                if (!(etNumber.getText().toString().isEmpty())) {

                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getAddress();
                        }
                    }, DELAY);
                }

            }

            private Timer timer = new Timer();
            // The postcode waits 2000 ms, longer than the 500 ms used for the house number, before
            // a lookup starts.
            private final long DELAY = 2000; // in ms
        });

        // A postcode carried over from the current clean request is locked against editing.
        if(!StringUtils.isEmpty(etPostcode.getText().toString())) {
            etPostcode.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so RequestManager stops delivering responses to a
        // destroyed screen.
        RequestManager.getInstance().removeResponseHandler(this);

        super.onDestroy();
    }

    /**
     * Shows each of the four flags as yes or no; it is called after restoring state and after
     * every toggle in onClick.
     */
    private void updatePetsAndAllergies() {
        tvPets.setText(getString(pets ? R.string.yes : R.string.no));

        tvConditoins.setText(getString(conditions ? R.string.yes : R.string.no));

        tvAcceptRecuring.setText(getString(recuring ? R.string.yes : R.string.no));

        tvPromotions.setText(getString(promotions ? R.string.yes : R.string.no));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every flag restored in onCreate is written here under the same key; a flag left out
        // would reset to its field default after rotation.
        outState.putBoolean(KEY_PETS, pets);

        outState.putBoolean(KEY_RECURING, recuring);

        outState.putBoolean(KEY_PROMOTIONS, promotions);

        outState.putBoolean(KEY_CONDITIONS, conditions);

        outState.putParcelable(KEY_PICKED_PHOTO_URI, photoPreviewUri);

        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches clicks by view id; the four toggle rows flip their flag and refresh the labels.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCreateAccount: {
                validate();
                break;
            }
            case R.id.llPets: {
                pets = !pets;
                updatePetsAndAllergies();
                break;
            }
            case R.id.llConditions: {
                conditions = !conditions;
                updatePetsAndAllergies();
                break;
            }
            case R.id.llPromotions: {
                promotions = !promotions;
                updatePetsAndAllergies();
                break;
            }
            case R.id.llAcceptRecuring: {
                recuring = !recuring;
                updatePetsAndAllergies();
                break;
            }
            case R.id.llUploadPhoto: {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser lets the user pick any image provider; the result comes back to
                // onActivityResult with PICK_PHOTO_REQUEST.
                startActivityForResult(Intent.createChooser(intent, null), PICK_PHOTO_REQUEST);
                break;
            }
            case R.id.tvAcceptConditions: {
                AndroidUtils.openLink(this, "https://company.example/static/algemene-voorwaarden.pdf");
                break;
            }
            case R.id.tvLogin: {
                // When LoginActivity returns RESULT_OK under this code, onActivityResult finishes
                // this screen with RESULT_OK too.
                startActivityForResult(new Intent(this, LoginActivity.class)
                        .putExtra("disable_register", true), REQUEST_CODE_REGISTER);
            }
        }
    }


    private void validate() {
        try {

            SimpleInputValidator.checkEmpty(tilFirstName);
            tilFirstName.setErrorEnabled(false);

            SimpleInputValidator.checkEmpty(tilLastName);
            tilLastName.setErrorEnabled(false);

            SimpleInputValidator.checkRegex(tilPostcode, WizardStartActivity.POST_CODE_PATTERN);
            tilPostcode.setErrorEnabled(false);

            // The birthday is only required for professionals because clients never see the field.
            if (isProfessional) {
                SimpleInputValidator.checkEmpty(tilBirthday);
                tilBirthday.setErrorEnabled(false);
            }

            SimpleInputValidator.checkEmpty(tilNumber);
            tilNumber.setErrorEnabled(false);

            SimpleInputValidator.checkEmpty(tilStreet);
            tilStreet.setErrorEnabled(false);

            SimpleInputValidator.checkEmpty(tilCity);
            tilCity.setErrorEnabled(false);

            SimpleInputValidator.checkEmpty(etMobileNumber);
            tilMobileNumber.setErrorEnabled(false);

            SimpleInputValidator.checkEmailValid(tilEmail);
            tilEmail.setErrorEnabled(false);

            // Professionals must type a valid email a second time, and the two entries must match.
            if (isProfessional) {
                SimpleInputValidator.checkEmailValid(tilEmailRepeat);
                tilEmailRepeat.setErrorEnabled(false);

                SimpleInputValidator.checkEqual(tilEmailRepeat, tilEmail);
            }

            // The password must not be empty, must pass the length check with 8 and the strength
            // check with 1, and for professionals it must match the confirmation.
            SimpleInputValidator.checkEmpty(tilPassword);

            SimpleInputValidator.checkLength(tilPassword, 8);

            SimpleInputValidator.checkPasswordStrength(tilPassword, 1);

            if (isProfessional) {
                SimpleInputValidator.checkEqual(tilPassword, tilConfirmPassword);
            }

            tilPassword.setErrorEnabled(false);

            // This is checked only after every field has passed; a toast is shown and no request
            // is sent.
            if (!conditions) {
                Alert.showToast(this, R.string.terms_and_conditions);
                return;
            }

            // Converts the birthday from the display format to the server format.
            String dateOfBirthServer = DateUtils.parseAndFormatDateString(Constants.BIRTHDAY_FORMAT, Constants.SERVER_TIME_FORMAT,
                    etBirthday.getText().toString(), null);

            Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, false);
            // The path becomes account/createProfessional or account/createClient.
            request.addUrlPart("account");

            if (isProfessional) {
                request.addUrlPart("createProfessional");
            } else {
                request.addUrlPart("createClient");
            }

            request.addParam("email", etEmail.getText().toString());

            request.addParam("password", etPassword.getText().toString());

            request.addParam("name", etFirstName.getText().toString());

            request.addParam("surName", etLastName.getText().toString());

            request.addParam("dateOfBirth", dateOfBirthServer);

            request.addParam("addressStreet", etStreet.getText().toString());

            request.addParam("addressNumber", etNumber.getText().toString());

            request.addParam("housenumberaddition", etHouseNumberAddiction.getText().toString());

            request.addParam("postalCode", etPostcode.getText().toString());

            request.addParam("city", etCity.getText().toString());

            request.addParam("phoneNumber", etMobileNumber.getText().toString());

            request.addParam("pets", pets);

            request.addParam("emailUpdates", promotions);

            // acceptRecurring and remarks are only sent for professionals.
            if (isProfessional) {
                request.addParam("acceptRecurring", recuring);
                // The free-text description is sent with Java string escaping, so a line break
                // becomes a backslash followed by n.
                request.addParam("remarks", StringEscapeUtils.escapeJava(etDescription.getText().toString()));
            }

            // The reply comes back through onResponse under REQUEST_CODE_REGISTER.
            RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_REGISTER);

        } catch (final InputValidatorError error) {
            Log.d("iemand", error.getMessage());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The picker opens only when the finger lifts, and returning true consumes that touch.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            long birthday = DateUtils.parseDateString(Constants.BIRTHDAY_FORMAT, etBirthday.getText().toString());
            // Only a positive parse result moves the calendar, so an empty or unparsable field
            // leaves the calendar at its previous value.
            if (birthday > 0) {
                calendar.setTimeInMillis(birthday);
            }
            DatePickerFragment.newInstance().show(getSupportFragmentManager(), "date_picker");
            return true;
        }
        return false;
    }

    @Override
    public void updateSelectedDateTime() {
        // Called by the date picker after it has changed the shared calendar.
        etBirthday.setText(Constants.BIRTHDAY_FORMAT.format(calendar.getTimeInMillis()));
    }

    @Override
    public Calendar getCurrentDateTime() {
        return calendar;
    }

    /**
     * Client sign-up without auto-login.
     */
    public static void startForClient(Activity activity) {
        startForClient(activity, false);
    }

    public static void startForClient(Activity activity, boolean autoLogin) {
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class)
                .putExtra(INTENT_EXTRA_IS_PROFESSIONAL, false)
                .putExtra(INTENT_EXTRA_AUTOLOGIN, autoLogin), REQUEST_CODE_REGISTER);
    }

    /**
     * Professional sign-up never sets the autologin extra, so a successful registration just
     * finishes with RESULT_OK.
     */
    public static void startForPro(Activity activity) {
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class)
                .putExtra(INTENT_EXTRA_IS_PROFESSIONAL, true), REQUEST_CODE_REGISTER);
    }

    @Override
    public void onResponse(int requestId, int status, ResponseParser parser) {
        if (requestId == IemandRequestHandler.REQUEST_CODE_LOGIN) {
            if (status == 0 && parser.getParseObject() != null) {

                // For a login reply the parsed object is an Intent describing the account.
                Intent intent = (Intent) parser.getParseObject();
                boolean added = false;
                // Looks for an existing account of this type with the same name; if none is found
                // the intent is marked as adding a new account.
                for (Account account : mAccountManager.getAccountsByType(LoginActivity.ACCOUNT_TYPE)) {
                    if (account.name.equals(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))) {
                        added = true;
                        break;
                    }
                }

                if (!added) {
                    intent.putExtra("is_adding_new_account", true);
                }

                // The typed password goes along with the intent to finishLogin.
                intent.putExtra("password", etPassword.getText().toString());


                finishLogin(intent);
            } else {
                // A failed token request closes the screen without setting a result.
                finish();
            }
        } else if (requestId == IemandRequestHandler.REQUEST_CODE_REGISTER) {
            if (status == 0 && parser.getParseObject() != null) {
                if (getIntent().getBooleanExtra(INTENT_EXTRA_AUTOLOGIN, false)) {
                    Request tokenRequest = AccountAuthenticator.createTokenRequestBuilder(etEmail.getText().toString(), etPassword.getText().toString());
                    tokenRequest.setRequestHandler(new IemandRequestHandler(this));
                    RequestManager.getInstance().executeAsync(tokenRequest, IemandRequestHandler.REQUEST_CODE_LOGIN);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Fills in empty address fields from the last known location, falling back to the current request's postcode.
     */
    private static class GetLocation extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; each stays null when no address was
         * found.
         */
        private String street;

        private String city;

        private String number;

        /**
         * A weak reference, so a running task does not keep a closed activity alive; every step
         * checks it first.
         */
        private final WeakReference<RegisterActivity> ref;

        private GetLocation(RegisterActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (ref.get() == null) {
                return null;
            }

            Geocoder geocoder = new Geocoder(ref.get());

            LocationManager locationManager = (LocationManager) ref.get().getSystemService(Context.LOCATION_SERVICE);
            boolean found = false;
            // Uses only the last location any app obtained, without asking for a new fix, so this
            // may be null.
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                List<android.location.Address> addresses = null;
                try {
                    // An IOException leaves addresses null, which falls through to the postcode
                    // fallback below.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ignored) {
                }
                if (addresses != null && !addresses.isEmpty()) {
                    android.location.Address address = addresses.get(0);
                    street = address.getThoroughfare();
                    city = address.getLocality();
                    number = address.getSubThoroughfare();
                    found = true;
                }
            }

            // Without a location address, the postcode from the current clean request is geocoded
            // with ", Netherlands" appended, and only the first match is used.
            if (!found && !TextUtils.isEmpty(CleanRequestManager.getInstance().getCurrentRequest().getPostcode())) {
                try {
                    List<android.location.Address> addresses = geocoder.getFromLocationName(String.format("%s, Netherlands", CleanRequestManager.getInstance().getCurrentRequest().getPostcode()), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        android.location.Address address = addresses.get(0);
                        street = address.getThoroughfare();
                        city = address.getLocality();
                        number = address.getSubThoroughfare();
                    }
                } catch (IOException ignored) {

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (ref.get() == null) {
                return;
            }

            // Only empty fields are filled, so text the user has already typed is kept.
            if (TextUtils.isEmpty(ref.get().etCity.getText())) {
                ref.get().etCity.setText(city);
            }

            if (TextUtils.isEmpty(ref.get().etStreet.getText())) {
                ref.get().etStreet.setText(street);
            }

            if (TextUtils.isEmpty(ref.get().etNumber.getText())) {
                ref.get().etNumber.setText(number);
            }
        }
    }

    /**
     * Called from the watcher timers' threads, so the request is built on the UI thread, where the
     * EditText values are read.
     */
    private void getAddress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Cancels any earlier address lookup still in flight so that only the newest one
                // can answer.
                RequestManager.getInstance().cancel(IemandRequestHandler.REQUEST_CODE_ADDRESS, true);
                IemandRequest request = new IemandRequest(new IemandRequestHandler(RegisterActivity.this, true), Request.Method.GET, false);
                request.addUrlPart("/account/address");

                request.addParam("postcode", RegisterActivity.this.etPostcode.getText().toString());

                request.addParam("housenumber", RegisterActivity.this.etNumber.getText().toString());

                request.addParam("housenumberaddition", RegisterActivity.this.etHouseNumberAddiction.getText().toString());

                // Lookups run quietly; failures show up only as the error on the street field.
                request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showErrorMessages(false).showSuccessMessages(false));

                RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_ADDRESS);

                // Each call registers its own one-shot handler, which removes itself once an
                // address reply arrives; replies with other request ids are ignored and leave it
                // in place.
                RequestManager.getInstance().addResponseHandler(new ResponseHandler() {
                    @Override
                    public void onResponse(int requestId, int status, ResponseParser parser) {
                        if (requestId == IemandRequestHandler.REQUEST_CODE_ADDRESS) {
                            // On success the city and street are filled from the server's address
                            // and the street error is cleared; on any failure both fields are
                            // emptied and a wrong-postcode error is shown on the street field.
                            if (status == 0 && parser.getParseObject() != null) {
                                Address address = (Address) parser.getParseObject();
                                RegisterActivity.this.etCity.setText(address.getCity());
                                RegisterActivity.this.etStreet.setText(address.getStreet());
                                RegisterActivity.this.tilStreet.setErrorEnabled(false);
                            } else {
                                RegisterActivity.this.etCity.setText("");
                                RegisterActivity.this.etStreet.setText("");
                                RegisterActivity.this.tilStreet.setError(getApplicationContext().getResources().getString(R.string.wrong_postalcode));

                            }

                            RequestManager.getInstance().removeResponseHandler(this);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked URI is kept in a field so onSaveInstanceState can store it, then shown as a
        // preview.
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK &&
                data != null && data.getData() != null) {
            photoPreviewUri = data.getData();
            setPhotoPreview();
        }

        // Reached when the login screen started from tvLogin finishes successfully.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the preview through the app-wide image loader and shows the user drawable while it
     * loads.
     */
    private void setPhotoPreview() {
        App.get().getGlobalImageLoader().get(photoPreviewUri.toString(), ivPhotoPreview, getResources().getDrawable(R.drawable.user));
    }
}
