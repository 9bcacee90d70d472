/*
 * Lets the signed-in user view and edit their profile. onCreate fills the form from the local User
 * and shows or hides the booking, description and VOG rows by user type and VOG state. It then
 * starts a background reload of the user. Saving validates the fields and sends up to three async
 * requests through the shared RequestManager: photo upload, VOG upload and profile update.
 * onResponse sets a flag for each success, and once all three flags are true the user is reloaded
 * and the form is filled again.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.zalmevia.iemand.datetime.DatePickerFragment;
import com.zalmevia.iemand.datetime.DateTimePickerBridge;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.Utils;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class EditProfileActivity extends AbsActivity
        implements View.OnTouchListener, DateTimePickerBridge, ResponseHandler {

    /**
     * Bundle keys under which onSaveInstanceState stores the toggles and the picked files, so
     * onCreate can restore them after the activity is recreated.
     */
    private static final String KEY_PETS = "pets";
    private static final String KEY_BOOKIG = "booking";
    private  static final String KEY_PICKED_PHOTO_URI = "picked_photo_uri";
    private  static final String KEY_PICKED_VOG_FILE = "picked_vog_file";

    /**
     * Request codes passed to the photo chooser and the file picker; onActivityResult tells the
     * two results apart by them.
     */
    private static final int PICK_PHOTO_REQUEST = 1002;
    private static final int PICK_VOG_REQUEST = 1003;

    private EditText etEmail;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etStreet;
    private EditText etPostcode;
    private EditText etNumber;
    private EditText etCity;
    private EditText etMobileNumber;
    private EditText etBirthday;
    private EditText etDescription;
    private EditText etHouseNumberAddiction;


    private TextView tvPets;
    private TextView tvPetsText;
    private TextView tvBooking;
    private LinearLayout llPets;
    private LinearLayout llAcceptBooking;
    private LinearLayout llDateOfBirth;
    private TextView tvVogFile;
    private ImageView ivVogClear;
    /**
     * VOG file picked on the device; null means nothing is queued, and validate then skips that
     * upload.
     */
    private File vogFile;

    /**
     * Local copies of the two yes/no toggles; they are sent with the profile update and reset from
     * the User in setUserData.
     */
    private boolean booking = false;
    private boolean pets;
    /**
     * Shared with the date picker through getCurrentDateTime; the picker edits it in place and
     * updateSelectedDateTime writes it back to the birthday field.
     */
    private Calendar calendar = Calendar.getInstance();

    private ImageView ivPhotoPreview;

    /**
     * Content URI of a newly picked photo; while it is set, the preview shows it instead of the
     * server photo, and validate uploads it.
     */
    private Uri photoPreviewUri;

    private ProgressBar pbLoading;

    /**
     * Completion flags for the three parts of a save; _continue reloads the user only when all
     * three are true, and validate marks a part with nothing to upload as done up front.
     */
    private boolean uploadPhotoFinished;
    private boolean saveProfileFinished;
    private boolean uploadVogFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        etEmail = findViewByIdC(R.id.etEmail);
        etFirstName = findViewByIdC(R.id.etFirstName);
        etLastName = findViewByIdC(R.id.etLastName);
        etStreet = findViewByIdC(R.id.etStreet);
        etPostcode = findViewByIdC(R.id.etPostcode);
        etNumber = findViewByIdC(R.id.etHouseNumber);
        etCity = findViewByIdC(R.id.etCity);
        etMobileNumber = findViewByIdC(R.id.etMobileNumber);
        etBirthday = findViewByIdC(R.id.etDateOfBirth);
        llDateOfBirth = findViewByIdC(R.id.llDateOfBirth);
        tvPets = findViewByIdC(R.id.tvPets);
        tvPetsText = findViewByIdC(R.id.tvPetsText);
        tvBooking = findViewByIdC(R.id.tvBooking);
        llPets = findViewByIdC(R.id.llPets);
        tvVogFile = findViewByIdC(R.id.tvVogFile);
        ivVogClear = findViewByIdC(R.id.ivVogClear);
        etDescription = findViewByIdC(R.id.etDescription);
        etHouseNumberAddiction = findViewByIdC(R.id.etHouseNumberAddiction);
        llAcceptBooking = findViewByIdC(R.id.llAcceptBookling);
        ivPhotoPreview = findViewByIdC(R.id.ivPhotoPreview);
        pbLoading = findViewByIdC(R.id.pbLoading);

        // Type 0 users see the accept-booking row and the description; any other type hides both
        // and gets the plain pets label.
        if (User.get().getType() == 0){
            llAcceptBooking.setVisibility(View.VISIBLE);
            tvPetsText.setText(getString(R.string.i_would_clean_house_with_pets));
        } else {
            llAcceptBooking.setVisibility(View.GONE);
            findViewById(R.id.llDescription).setVisibility(View.GONE);
            tvPetsText.setText(getString(R.string.pets));
        }

        // The VOG upload row is hidden for type 1 users and for users whose VOG is already set,
        // and the pets label falls back to the plain text.
        if (User.get().getType() == 1 || User.get().getVog()){
            findViewById(R.id.llUploadFile).setVisibility(View.GONE);
            findViewById(R.id.tvVog).setVisibility(View.GONE);
            tvPetsText.setText(getString(R.string.pets));
        }


        // The birthday is set only through the date picker opened from onTouch.
        etBirthday.setOnTouchListener(this);

        // setUserData, called below, replaces pets with the User's stored value, and also booking
        // for type 0 users with a stored value, so the restored picked photo and VOG file are what
        // mostly carry over.
        if (savedInstanceState != null) {
            pets = savedInstanceState.getBoolean(KEY_PETS);
            booking = savedInstanceState.getBoolean(KEY_BOOKIG);
            photoPreviewUri = savedInstanceState.getParcelable(KEY_PICKED_PHOTO_URI);
            vogFile = (File) savedInstanceState.getSerializable(KEY_PICKED_VOG_FILE);
        }

        tvPets.setText(getString(pets ? R.string.yes : R.string.no));
        tvBooking.setText(getString(booking ? R.string.yes : R.string.no));

        // A birthday of 0 or less counts as unset and leaves the field empty.
        long birthday = User.get().getDateOfBirth();

        if (birthday > 0) {
            String date = Constants.BIRTHDAY_FORMAT.format(birthday);
            etBirthday.setText(date);
        }

        // Receives responses of requests run through the shared RequestManager; onDestroy removes
        // this handler again, so registration stays paired with the activity's life.
        RequestManager.getInstance().addResponseHandler(this);

        // The form is filled from the cached User first; ATUserLoader then refreshes it from the
        // server and calls setUserData again when done.
        setUserData();

        new ATUserLoader(this).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_PETS, pets);
        outState.putBoolean(KEY_BOOKIG, booking);
        outState.putParcelable(KEY_PICKED_PHOTO_URI, photoPreviewUri);
        outState.putSerializable(KEY_PICKED_VOG_FILE, vogFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }

    /**
     * Click handler dispatched by view id for the save button and the toggle, picker and clear
     * rows.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSave:
                validate();
                break;
            case R.id.llPets:
                // The toggles only change local state and their label; nothing is sent until Save.
                pets = !pets;
                tvPets.setText(getString(pets ? R.string.yes : R.string.no));
                break;
            case R.id.llAcceptBookling:
                booking = !booking;
                tvBooking.setText(getString(booking ? R.string.yes : R.string.no));
                break;
            case R.id.llUploadPhoto:
                // Opens a chooser for any image content; the result arrives in onActivityResult
                // under PICK_PHOTO_REQUEST.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, null), PICK_PHOTO_REQUEST);
                break;
            case R.id.llUploadFile:
                // File picker rooted at external storage that shows only names ending in .jpg,
                // .jpeg, .png or .pdf; the chosen path comes back in the result_file_path extra.
                new MaterialFilePicker()
                        .withActivity(this)
                        .withRequestCode(PICK_VOG_REQUEST)
                        .withFilter(Pattern.compile(".*((\\.jpg$)|(\\.jpeg$)|(\\.png$)|(\\.pdf$))")) // Filtering files and directories by file name using regexp
                        .withHiddenFiles(false) // Don't show hidden files and folders
                        .withRootPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .start();
                break;
            case R.id.ivVogClear:
                // Clearing drops the queued VOG file, so the next save skips its upload.
                vogFile = null;
                setVogClearVisibility();
                break;
        }
    }

    /**
     * Checks the required fields in order and stops at the first failure, which
     * SimpleInputValidator reports by throwing InputValidatorError, before any request is built.
     * On success it queues the photo and VOG uploads when there is something to upload and always
     * queues the profile update. All of them report back through onResponse.
     */
    private void validate() {

        try {
            SimpleInputValidator.checkEmpty(etFirstName);
            SimpleInputValidator.checkEmpty(etLastName);
            SimpleInputValidator.checkEmpty(etStreet);
            // The postcode must match the wizard's pattern rather than just be non-empty.
            SimpleInputValidator.checkRegex(etPostcode, WizardStartActivity.POST_CODE_PATTERN);
            SimpleInputValidator.checkEmpty(etNumber);
            SimpleInputValidator.checkEmpty(etCity);
            SimpleInputValidator.checkEmpty(etMobileNumber);
            // The birthday is required only for type 0 users.
            if (User.get().getType() == 0) {
                SimpleInputValidator.checkEmpty(etBirthday);
            }

            if (photoPreviewUri != null) {
                // Multipart upload of the picked photo under the field name file; the upload name
                // is the current time in milliseconds plus .jpg, so a time of 12345 ms gives
                // 12345.jpg.
                IemandRequest uploadProfilePhotoRequest = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST);
                uploadProfilePhotoRequest.setPostMethod(Request.PostMethod.FORM_DATA);
                uploadProfilePhotoRequest.addUrlPart("account/profile/image");
                uploadProfilePhotoRequest.addParam("userId", User.get().getId());
                uploadProfilePhotoRequest.setFileParamName("file");
                Request.UploadFile uf = new Request.UploadFile();
                uf.setUri(photoPreviewUri.toString());
                uf.setFileName(System.currentTimeMillis() + ".jpg");
                uploadProfilePhotoRequest.setFiles(uf);

                // Success messages are turned off for the uploads; only the profile update below
                // shows one.
                uploadProfilePhotoRequest.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showSuccessMessages(false));

                RequestManager.getInstance().executeAsync(uploadProfilePhotoRequest, IemandRequestHandler.REQUEST_CODE_UPLOAD_PHOTO);

            } else {
                // With nothing to upload this part counts as done at once; otherwise _continue
                // could never see all three flags set.
                uploadPhotoFinished = true;
            }


            if (vogFile != null){
                IemandRequest uploadVogFileRequest = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST);
                uploadVogFileRequest.setPostMethod(Request.PostMethod.FORM_DATA);
                uploadVogFileRequest.addUrlPart("account/VOG");
                uploadVogFileRequest.addParam("userId", User.get().getId());
                uploadVogFileRequest.setFileParamName("file");
                Request.UploadFile uf = new Request.UploadFile();
                // Uploaded from its absolute path under the file's own name.
                uf.setUri(vogFile.getAbsolutePath());
                uf.setFileName(vogFile.getName());
                uploadVogFileRequest.setFiles(uf);

                uploadVogFileRequest.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showSuccessMessages(false));

                RequestManager.getInstance().executeAsync(uploadVogFileRequest, IemandRequestHandler.REQUEST_CODE_UPLOAD_VOG);
            } else {
                uploadVogFinished = true;
            }

            IemandRequest r = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
            r.addUrlPart("account/profile");
            r.addParam("userId", User.get().getId());
            r.addParam("name", etFirstName.getText().toString());
            r.addParam("surName", etLastName.getText().toString());
            r.addParam("addressStreet", etStreet.getText().toString());
            r.addParam("addressNumber", etNumber.getText().toString());
            r.addParam("housenumberaddition", etHouseNumberAddiction.getText().toString());
            r.addParam("postalCode", etPostcode.getText().toString());
            r.addParam("city", etCity.getText().toString());
            r.addParam("phoneNumber", etMobileNumber.getText().toString());
            r.addParam("pets", pets);
            // remarks and acceptRecurring are sent only for type 0 users; remarks are
            // Java-escaped, which setUserData reverses with unescapeJava.
            if (User.get().getType() == 0) {
                r.addParam("remarks", StringEscapeUtils.escapeJava(etDescription.getText().toString()));
                r.addParam("acceptRecurring", booking);
            }
            // DateUtils converts the birthday from the form's display format to the server's
            // format.
            r.addParam("dateOfBirth",
                    DateUtils.parseAndFormatDateString(Constants.BIRTHDAY_FORMAT,
                            Constants.SERVER_TIME_FORMAT, etBirthday.getText().toString(), null));
            r.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showSuccessMessages(true));

            RequestManager.getInstance().executeAsync(r, IemandRequestHandler.REQUEST_CODE_EDIT_PROFILE);


        } catch (InputValidatorError e) {
            // A validation failure is only logged here; no request has been sent yet, because
            // every check runs before the first request.
            Log.d("iemand", e.getMessage());
        }


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Opens the picker on finger lift and consumes that event by returning true; every other
        // event returns false and gets the field's default handling.
        if (MotionEvent.ACTION_UP == event.getActionMasked()) {

            // The calendar is first set to the date in the field, so the picker opens on it.
            calendar.setTimeInMillis(DateUtils.parseDateString(Constants.BIRTHDAY_FORMAT,
                    etBirthday.getText().toString()));
            DatePickerFragment fragment = DatePickerFragment.newInstance();
            fragment.show(getSupportFragmentManager(), "date_picker");
            return true;
        }

        return false;
    }


    @Override
    public void updateSelectedDateTime() {
        // Called after the picker has changed the shared calendar; writes that date back in
        // display format.
        etBirthday.setText(Constants.BIRTHDAY_FORMAT.format(calendar.getTimeInMillis()));
    }

    @Override
    public Calendar getCurrentDateTime() {
        return calendar;
    }

    /**
     * Handles the three save requests by request code; only resultCode 0 counts as success, so a
     * failed part leaves its flag false and the reload in _continue does not run.
     */
    @Override
    public void onResponse(int requestCode, int resultCode, ResponseParser parser) {
        switch (requestCode) {
            case IemandRequestHandler.REQUEST_CODE_EDIT_PROFILE:
                if (resultCode == 0){
                    saveProfileFinished = true;
                    _continue();
                }
                break;
            case IemandRequestHandler.REQUEST_CODE_UPLOAD_PHOTO:
                if (resultCode == 0) {
                    uploadPhotoFinished = true;
                    if (photoPreviewUri != null) {
                        Log.i("photoPreviewUri", photoPreviewUri.toString());
                        // The local user keeps the picked content URI as its photo and is written
                        // to the database before _continue runs.
                        User.get().setPhoto(photoPreviewUri.toString());
                    }
                    App.get().getDaoSession().getUserDao().insertOrReplace(User.get());
                    _continue();
                    App.get().getGlobalImageLoader().getImageCache().clear();
                }
                break;

            case IemandRequestHandler.REQUEST_CODE_UPLOAD_VOG:
                if (resultCode == 0) {
                    uploadVogFinished = true;
                    // A successful VOG upload marks the user as having a VOG, so onCreate hides
                    // the upload row the next time it runs.
                    User.get().setVog(true);
                    App.get().getDaoSession().getUserDao().insertOrReplace(User.get());
                    _continue();
                }
                break;
        }
    }

    /**
     * Once every part of the save has succeeded, the saved profile is loaded again into the local
     * user and the form.
     */
    private void _continue() {
        // Each successful response calls this, so whichever of the three parts finishes last
        // triggers the reload.
        if (uploadPhotoFinished && saveProfileFinished && uploadVogFinished) {
            new ATUserLoader(this).execute();
        }
    }

    @Override
    public void onLeftButtonPressed(View v) {
        showMenu();
    }

    @Override
    protected int getLeftButtonIcon() {
        return R.drawable.hamburger;
    }

    @Override
    protected int getSelectedMenuId() {
        return R.id.tvMenuProfile;
    }

    /**
     * Copies the current User into the form and the toggles; it runs from onCreate and again after
     * each reload by ATUserLoader, so it overwrites any edits not yet saved.
     */
    private void setUserData() {
        User user = User.get();
        etEmail.setText(user.getEmail());
        etFirstName.setText(user.getFirst_name());
        etLastName.setText(user.getLast_name());
        etStreet.setText(user.getAddress_street());
        etPostcode.setText(user.getAddress_post_code());
        etNumber.setText(user.getAddress_number());
        // A missing house number addition is shown as a single space rather than an empty field,
        // and that space is sent back as housenumberaddition on save.
        if (user.getAdditionNumber() == null) etHouseNumberAddiction.setText(" ");
        else etHouseNumberAddiction.setText(user.getAdditionNumber());
        etCity.setText(user.getAddress_city());
        etMobileNumber.setText(user.getPhone_number());
        // Stored remarks are Java-unescaped and then passed through Utils.fromHtml before display.
        etDescription.setText(Utils.fromHtml(StringEscapeUtils.unescapeJava(user.getRemarks())));

        setPhotoPreview();

        pets = user.getPets();
        tvPets.setText(getString(pets ? R.string.yes : R.string.no));

        // booking is taken from the User only for type 0 users with a stored value; otherwise the
        // current toggle stays.
        if (User.get().getType() == 0 && user.getAcceptRecurring() != null) {
            booking = user.getAcceptRecurring();
            tvBooking.setText(getString(booking ? R.string.yes : R.string.no));

        }

        long birthday = User.get().getDateOfBirth();

        if (birthday > 0) {
            String date = Constants.BIRTHDAY_FORMAT.format(birthday);
            etBirthday.setText(date);
        }
    }

    private void setPhotoPreview() {
        // A picked but unsaved photo takes precedence over the server photo URL; both image caches
        // are cleared before loading, and R.drawable.user is passed as the default image.
        String photoUrl = photoPreviewUri == null ? User.get().generatePhotoUrl() : photoPreviewUri.toString();
        App.get().getGlobalImageLoader().getImageCache().clear();
        App.get().getGlobalImageLoader().clearCache();
        App.get().getGlobalImageLoader().get(photoUrl, ivPhotoPreview, getResources().getDrawable(R.drawable.user));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A photo result is kept only when the chooser returned OK with a URI; a cancel leaves the
        // earlier choice.
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            photoPreviewUri = data.getData();
            Log.i("photoPreviewUri", photoPreviewUri.toString());
            setPhotoPreview();
        } else if (PICK_VOG_REQUEST == requestCode && resultCode == RESULT_OK && data != null) {
            String filePath = data.getStringExtra("result_file_path");
            if (filePath != null) {
                File file = new File(filePath);
                if (file.canRead()) {
                    this.vogFile = file;
                } else {
                    this.vogFile = null;
                }
            } else {
                this.vogFile = null;
            }
            setVogClearVisibility();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setVogClearVisibility() {
        // Hides the clear button and shows the default label when no file is queued; otherwise
        // shows the clear button and the file's name.
        ivVogClear.setVisibility(vogFile == null ? View.GONE : View.VISIBLE);
        tvVogFile.setText(vogFile == null ? getString(R.string.upload_file) : vogFile.getName());
    }

    /**
     * Reloads the current user off the main thread and then fills the form again, hiding the
     * progress bar. A weak reference holds the activity, and onPostExecute does nothing once that
     * reference has been cleared.
     */
    private static class ATUserLoader extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<EditProfileActivity> ref;

        ATUserLoader(EditProfileActivity activity) {
            this.ref = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The user is loaded by the current id. The result only says whether a user came back,
            // and onPostExecute fills the form whatever it is.
            User user = User.load(User.get().getId(), ref.get(), false);
            App.get().getDaoSession().clear();
            return user != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (ref.get() == null) {
                return;
            }

            ref.get().pbLoading.setVisibility(View.GONE);
            ref.get().setUserData();
        }
    }
}
