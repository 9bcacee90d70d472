/*
 * Runs the first step of either replacing a booking's cleaner or cancelling a booking, with the
 * mode chosen by the TYPE extra that start() packs. onCreate reads the booking ids and relabels
 * one shared layout for that mode. The OK button requires a typed reason and an option picked from
 * a list dialog before it shows the step-2 confirmation fragment. That fragment calls back
 * onClickYes, which posts the request; onResponse shows the step-3 fragment on success, and its
 * onClickDoogaan callback sets RESULT_OK and finishes. The RequestManager registration held from
 * onCreate to onDestroy is what routes responses here.
 */
package com.zalmevia.iemand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmevia.iemand.fragment.ReplaceCleanerStep2Fragment;
import com.zalmevia.iemand.fragment.ReplaceCleanerStep3Fragment;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;

import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;
import org.skynetsoftware.snet.ToastUtility;

public class ReplaceCleanerStep1Activity extends AbsActivity implements ResponseHandler, View.OnClickListener, ReplaceCleanerStep2Fragment.OnFragmentInteractionListener, ReplaceCleanerStep3Fragment.OnFragmentInteractionListener {

	/**
	 * Values of the TYPE extra that pick the mode; -1, the default when the extra is absent, makes
	 * onCreate finish the activity.
	 */
	public static final int REPLACE_CLEANER = 0;
	public static final int CANCEL_BOOKING = 1;

	/**
	 * Intent extra keys written by start() and read in onCreate; the key strings are used exactly
	 * as they stand, so callers should go through these constants.
	 */
	public static final String BOOKING_SERIES = "booking_serias";
	public static final String BOOKING_ID = "booking_id";
	public static final String BOOKING_SERIES_ID = "booking_series_id";
	public static final String TYPE = "type";

	private int type;
	private boolean series;
	private long bookingId;
	private long bookingSeriesId;

	private RadioGroup radioGroup;
	private RadioButton rbOnlyThisBooking, rbWholeSeries;
	private TextView tvOptions;
	private EditText etReason;

	/**
	 * Text of the option chosen in the list dialog; it stays null until the user taps one, and
	 * both the OK button and onClickYes refuse to continue while it is null.
	 */
	private String selectedOption;

	/**
	 * Kept as fields so onClickYes and onClickDoogaan can dismiss the dialogs that invoked them.
	 */
	ReplaceCleanerStep2Fragment replaceCleanerStep2Fragment;
	ReplaceCleanerStep3Fragment replaceCleanerStep3Fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replace_cleaner_step1);
		RequestManager.getInstance().addResponseHandler(this);
		selectedOption = null;

		// -1 marks a missing extra; for bookingSeriesId it also keeps the series id out of the
		// requests built in onClickYes.
		type = getIntent().getIntExtra(TYPE, -1);
		series = getIntent().getBooleanExtra(BOOKING_SERIES, false);
		bookingId = getIntent().getLongExtra(BOOKING_ID, -1);
		bookingSeriesId = getIntent().getLongExtra(BOOKING_SERIES_ID, -1);

		Button btnOk = findViewByIdC(R.id.btnReplaceCleaner);
		btnOk.setOnClickListener(this);
		TextView tvSubtitle = findViewByIdC(R.id.tvSubtitle);
		TextView tvReason = findViewByIdC(R.id.tvReason);
		TextView tvCheckText = findViewByIdC(R.id.tvCheckText);
		tvOptions = findViewByIdC(R.id.tvOptions);
		tvOptions.setOnClickListener(this);
		radioGroup = findViewByIdC(R.id.radioGroup);
		rbOnlyThisBooking = findViewByIdC(R.id.rb1);
		rbWholeSeries = findViewByIdC(R.id.rb2);
		// Only this booking is the default choice, and the whole-series button is disabled for
		// non-series bookings, so rbWholeSeries.isChecked() stays false for them.
		radioGroup.check(rbOnlyThisBooking.getId());
		if (!series) {
			rbWholeSeries.setEnabled(false);
		}
		etReason = findViewByIdC(R.id.etReason);
		Button btnCancel = findViewByIdC(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		// Views are already bound before this check; finish() with type -1 only ends the activity
		// after onCreate returns.
		if (type == -1) {
			finish();
		} else if (type == REPLACE_CLEANER) {
			setTitle2(getResources().getString(R.string.replace_cleaner_title));

			tvSubtitle.setText(R.string.replace_cleaner_subtitle);
			tvReason.setText(R.string.replace_cleaner_reason);
			tvCheckText.setText(R.string.replace_cleaner_check_text);
			btnOk.setText(R.string.vervang_hulp);
			btnCancel.setText(R.string.behoud_de_hulp);
		} else if (type == CANCEL_BOOKING) {
			setTitle2(getResources().getString(R.string.annuleer_boeking));

			tvSubtitle.setText(R.string.cancel_booking_subtitle);
			tvReason.setText(R.string.cancel_booking_reason);
			tvCheckText.setText(R.string.cancel_booking_check_text);
			btnOk.setText(R.string.cancel_booking_ok);
			btnCancel.setText(R.string.cancel_booking_cancel);
		}
	}

	@Override
	protected void onDestroy() {
		RequestManager.getInstance().removeResponseHandler(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			finish();
			break;

		case R.id.btnReplaceCleaner:
			// Both a non-empty reason and a picked option are needed; otherwise a toast is shown
			// and step 2 is not opened.
			if (etReason.getText().length() == 0 || selectedOption == null) {
				ToastUtility.showToast(this, getResources().getString(R.string.errorNeedReason));
				return;
			}
			// Hands the mode and the whole-series choice to the step-2 fragment, which answers
			// through onClickYes.
			replaceCleanerStep2Fragment = ReplaceCleanerStep2Fragment.newInstance(type, rbWholeSeries.isChecked());
			replaceCleanerStep2Fragment.show(getSupportFragmentManager(), "step2");
			break;
		case R.id.tvOptions:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 1. Chain together various setter methods to set the dialog characteristics
			if (type == CANCEL_BOOKING) {
				// Each mode lists its own string array, and the tapped index is looked up in that
				// same array to get the text shown in tvOptions and later sent as remarks.
				builder.setItems(R.array.cancel_booking_options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						selectedOption = getResources().getStringArray(R.array.cancel_booking_options)[which];
						tvOptions.setText(selectedOption);
					}
				});
			} else if (type == REPLACE_CLEANER) {
				builder.setItems(R.array.replace_cleaner_options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						selectedOption = getResources().getStringArray(R.array.replace_cleaner_options)[which];
						tvOptions.setText(selectedOption);
					}
				});
			}

			// 2. Get the AlertDialog from create()
			AlertDialog dialog = builder.create();
			dialog.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Called by the step-2 fragment on confirmation. For the current mode it builds a POST with
	 * user id, booking id, optional series id, the picked option as remarks and the typed reason
	 * as hiddenRemarks, then dismisses step 2; the outcome arrives in onResponse under the
	 * matching request code.
	 */
	@Override
	public void onClickYes() {
		Request request = null;

		if (type == REPLACE_CLEANER) {
			request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
			request.addUrlPart("booking/requestOtherProfessional");
			request.addParam("userId", User.get().getId());
			request.addParam("bookingId", bookingId);
			// The series id is sent only when a real id was passed and whole series is checked;
			// for example, bookingSeriesId 42 with only-this-booking selected sends bookingId
			// alone.
			if (bookingSeriesId != -1 && rbWholeSeries.isChecked()) {
				request.addParam("bookingSeriesId", bookingSeriesId);
			}

			request.addParam("remarks", selectedOption);
			request.addParam("hiddenRemarks", etReason.getText().toString());
			request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showSuccessMessages(true));
			RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_REPLACE_CLEANER);
			replaceCleanerStep2Fragment.dismiss();
		}

		if (type == CANCEL_BOOKING) {
			// Cancel mode checks the inputs again before sending and dismisses step 2 when they
			// are missing.
			if (etReason.getText().length() == 0 || selectedOption == null) {
				ToastUtility.showToast(this, getResources().getString(R.string.errorNeedReason));
				replaceCleanerStep2Fragment.dismiss();
				return;
			}

			request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
			request.addUrlPart("booking/cancel");
			request.addParam("userId", User.get().getId());
			request.addParam("bookingId", bookingId);
			if (bookingSeriesId != -1 && rbWholeSeries.isChecked()) {
				request.addParam("bookingSeriesId", bookingSeriesId);
			}

			request.addParam("remarks", selectedOption);
			request.addParam("hiddenRemarks", etReason.getText().toString());
			request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showSuccessMessages(true));
			RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_CANCEL_BOOKING);
			replaceCleanerStep2Fragment.dismiss();
		}

	}

	/**
	 * Callback from the step-3 fragment: it closes that dialog, reports RESULT_OK and ends this
	 * screen.
	 */
	@Override
	public void onClickDoogaan() {
		replaceCleanerStep3Fragment.dismiss();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Static entry point that packs the four extras onCreate reads.
	 */
	public static void start(Context context, int type, boolean series, long bookingId, long bookingSeriesId) {
		Intent i = new Intent(context, ReplaceCleanerStep1Activity.class);
		i.putExtra(TYPE, type);
		i.putExtra(BOOKING_SERIES, series);
		i.putExtra(BOOKING_ID, bookingId);
		i.putExtra(BOOKING_SERIES_ID, bookingSeriesId);
		context.startActivity(i);
	}

	@Override
	public void onResponse(int requestId, int responseCode, ResponseParser parser) {
		// Response code 0 counts as success and opens a non-cancelable step-3 fragment, so the
		// user has to tap its button, which leads to onClickDoogaan; other codes leave the screen
		// as it is.
		switch (requestId) {
		case IemandRequestHandler.REQUEST_CODE_REPLACE_CLEANER:
			if (responseCode == 0) {
				replaceCleanerStep3Fragment = ReplaceCleanerStep3Fragment.newInstance(getString(R.string.replace_cleaner_title), getString(R.string.step3_txt));
				replaceCleanerStep3Fragment.setCancelable(false);
				replaceCleanerStep3Fragment.show(getSupportFragmentManager(), "step3");
			}
			break;

		case IemandRequestHandler.REQUEST_CODE_CANCEL_BOOKING:
			if (responseCode == 0) {
				replaceCleanerStep3Fragment = ReplaceCleanerStep3Fragment.newInstance(getString(R.string.boeking_annuleren), getString(R.string.step3_txt_cancel_booking));
				replaceCleanerStep3Fragment.setCancelable(false);
				replaceCleanerStep3Fragment.show(getSupportFragmentManager(), "step3");
			}
			break;

		default:
			break;
		}
	}

}
