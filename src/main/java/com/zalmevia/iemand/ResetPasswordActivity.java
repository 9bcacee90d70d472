/*
 * Asks the server to start a password reset for an email address. onClick validates the email
 * field and posts the reset request; onResponse closes the screen once that request succeeds. The
 * RequestManager registration held between onCreate and onDestroy is what routes the response
 * here.
 */
package com.zalmevia.iemand;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class ResetPasswordActivity extends AbsActivity implements ResponseHandler {

	private EditText etEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		etEmail = findViewByIdC(R.id.etEmail);

		RequestManager.getInstance().addResponseHandler(this);
	}
	
	@Override
	protected void onDestroy() {
		RequestManager.getInstance().removeResponseHandler(this);
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			validate();
			break;

		default:
			break;
		}
	}

	/**
	 * checkEmailValid throws InputValidatorError for an invalid address, which skips sending; the
	 * error is only logged here.
	 */
	private void validate() {
		try {
			SimpleInputValidator.checkEmailValid(etEmail);

			Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, false);
			request.addUrlPart("account/password/resetRequest");
			request.addParam("email", etEmail.getText().toString());
			RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_RESET_PASSWORD);

		} catch (InputValidatorError e) {
			Log.d("iemand", e.getMessage());
		}
	}

	@Override
	public void onResponse(int requestId, int responseCode, ResponseParser parser) {
		switch (requestId) {
		case IemandRequestHandler.REQUEST_CODE_RESET_PASSWORD:
			// Only response code 0 finishes; on any other code the screen stays open so the user
			// can try again.
			if (responseCode == 0) {
				finish();
			}
			break;

		default:
			break;
		}
	}

}
