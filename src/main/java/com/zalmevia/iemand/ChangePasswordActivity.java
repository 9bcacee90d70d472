/*
 * Lets the user change their password. Save checks that the current and new passwords are 6 to 24
 * characters long and that the new one matches its repeat. It then POSTs the old and new values to
 * account/password/change. The activity is a response handler from creation to destruction. A
 * successful response stores the new password through AMUtility and closes the screen.
 */
package com.zalmevia.iemand;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zalmevia.iemand.acm.AMUtility;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class ChangePasswordActivity extends AbsActivity implements ResponseHandler {

    private EditText etPassword;
    private EditText etNewPassword;
    private EditText etNewPasswordRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        etPassword = findViewByIdC(R.id.etPassword);
        etNewPassword = findViewByIdC(R.id.etNewPassword);
        etNewPasswordRepeat = findViewByIdC(R.id.etNewPasswordRepeat);

        RequestManager.getInstance().addResponseHandler(this);
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }

    /**
     * Only the save button is handled; other view ids fall through.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSave:
                validate();
                break;
        }
    }

    private void validate() {
        try {
            // The validators throw InputValidatorError at the first failing check, so no request
            // is sent and the error is only logged.
            SimpleInputValidator.checkLength(etPassword, 6, 24);
            SimpleInputValidator.checkLength(etNewPassword, 6, 24);
            SimpleInputValidator.checkEqual(etNewPassword, etNewPasswordRepeat);

            IemandRequest request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
            request.addUrlPart("account/password/change");
            request.addParam("userId", User.get().getId());
            request.addParam("oldPassword", etPassword.getText().toString());
            request.addParam("newPassword", etNewPassword.getText().toString());

            RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_CHANGE_PASSWORD);

        } catch (InputValidatorError e) {
            Log.d("iemand", e.getMessage());
        }
    }

    @Override
    public void onResponse(int requestCode, int status, ResponseParser response) {
        // Only status 0 for this request code counts as success; anything else leaves the screen
        // open.
        if (requestCode == IemandRequestHandler.REQUEST_CODE_CHANGE_PASSWORD && status == 0) {
            // Reads the field when the response arrives, so an edit made meanwhile is what gets
            // stored.
            AMUtility.updatePassword(etNewPassword.getText().toString());
            finish();
        }
    }

}
