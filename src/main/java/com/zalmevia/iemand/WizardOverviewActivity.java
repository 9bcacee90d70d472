/*
 * Shows the last booking-wizard step: a summary of the current CleanRequest from
 * CleanRequestManager, a server-calculated price and a payment choice. The price comes from one of
 * two endpoints, chosen by whether a discount code was submitted; each result sets overridePrice,
 * which onResume reapplies. Pressing next either places the order at once, when the user already
 * has payment info, or asks the server for a verification payment URL. That URL is opened with
 * startActivityForResult, and the order is placed after it returns. Request codes 1005, 1014 and
 * 1027 come back through onResponse, which this activity receives after registering with
 * RequestManager in onCreate.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevia.iemand.model.Bank;
import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.SettingsManager;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

/**
 * Acts as the RequestManager response handler, the listener for the price loader and the click
 * listener for the discount button, the payment icons, the newsletter and terms rows and the next
 * button.
 */
public class WizardOverviewActivity extends WizardActivity implements ResponseHandler,
		DataLoader.LoadListener<Float>, View.OnClickListener {
	/**
	 * Static and shared, so it is built once with the default locale; it formats the booking day,
	 * for example as weekday, day number and short month.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE dd MMM");
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	private TextView tvDurationPrice;
	private EditText etDiscountCode;
	private Button btnSubmitDiscount;

	private TextView tvName;
	private TextView tvStreet;
	private TextView tvCity;
	private TextView tvEmail;
	private TextView tvNote;
	private TextView tvType;
	private TextView tvText;
	private LinearLayout llMyDataContainer;
	private ProgressBar llMyDataLoader;
	private ProgressBar pbPriceLoading;
	private DataLoader<Float> mPriceDataLoader;
	/**
	 * True only when the request's just-registered flag is non-null and true. It decides whether
	 * the terms and newsletter rows are shown.
	 */
	private boolean isJustRegistered;
	/**
	 * Last price received from the server. It stays 0 until the first price load returns data, and
	 * it is kept when a load returns null.
	 */
	private float overridePrice;

	private TextView tvSomeoneName;
	private TextView tvSomeoneStreet;
	private TextView tvSomeoneCity;
	private TextView tvSomeonePhone;
	private LinearLayout llSomeoneData;

	private LinearLayout llNewsLetter;
	private LinearLayout llName;
	private LinearLayout llStreet;
	private LinearLayout llCity;
	private LinearLayout llBankType;

	private ImageView ivVisa;
	private ImageView ivMaster;
	private ImageView ivIDeal;
	private Spinner spBanks;
	private TextView tvPleaseWait;

	/**
	 * Null until the discount button is pressed. It holds the raw field text from that press, and
	 * the text watcher resets it to null on the next edit.
	 */
	private String discountCode;
	private ArrayAdapter<Bank> mBanksAdapter;
	private LinearLayout llSelectBanck;
	private LinearLayout llTerms;
	private TextView tvTerms;

	/**
	 * Matches the payment viewer's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT_WV = 1001;

	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_overview);

		SettingsManager.setCurrentActivity(R.layout.activity_wizard_overview);

		TextView tvDateTime = findViewByIdC(R.id.tvDateTime);
		TextView tvDuration = findViewByIdC(R.id.tvDuration);
		tvDurationPrice = findViewByIdC(R.id.tvDurationPrice);
		tvName = findViewByIdC(R.id.tvName);
		tvStreet = findViewByIdC(R.id.tvStreet);
		tvCity = findViewByIdC(R.id.tvCity);
		tvEmail = findViewByIdC(R.id.tvEmail);
		tvNote = findViewByIdC(R.id.tvNote);
		tvType = findViewByIdC(R.id.tvType);

		tvTerms = findViewByIdC(R.id.tvTerms);
		tvTerms.setText(Html.fromHtml(getString(R.string.i_accept_terms)));
		tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
		tvText = findViewByIdC(R.id.tvText);

		// User type 1 gets the client verification text; any other type gets the professional one.
		tvText.setText(User.get().getType() == 1 ? R.string.payment_verificatino_text_client : R.string.payment_verification_text_pro);

		tvSomeoneName = findViewByIdC(R.id.tvSomeoneName);
		tvSomeoneStreet = findViewByIdC(R.id.tvSomeoneStreet);
		tvSomeoneCity = findViewByIdC(R.id.tvSomeoneCity);
		tvSomeonePhone = findViewByIdC(R.id.tvSomeonePhoneNumber);

		LinearLayout llNote = findViewByIdC(R.id.llNote);
		LinearLayout llMyData = findViewByIdC(R.id.llMyData);

		llBankType = findViewByIdC(R.id.llBankType);

		llMyDataContainer = findViewByIdC(R.id.llMyDataContainer);
		llMyDataLoader = findViewByIdC(R.id.llMyDataLoader);

		llSomeoneData = findViewByIdC(R.id.llSomeoneData);
		llNewsLetter = findViewByIdC(R.id.llNewsLetter);
		llTerms = findViewByIdC(R.id.llTerms);
		// The newsletter row starts selected, so a new user who leaves it alone is sent
		// emailGeneral true in saveNewsLetter.
		llNewsLetter.setSelected(true);

		// Guards against a null Boolean before unboxing.
		isJustRegistered = CleanRequestManager.getInstance().getCurrentRequest().getJust_registered() != null
				&& CleanRequestManager.getInstance().getCurrentRequest().getJust_registered();

		// Hiding the terms row also skips the terms check in onClick, which only runs while that
		// row is visible.
		if (!isJustRegistered) {
			llTerms.setVisibility(View.GONE);
			llNewsLetter.setVisibility(View.GONE);
		}

		if (CleanRequestManager.getInstance().getCurrentRequest().getBooking_for_someone()) {
			llSomeoneData.setVisibility(View.VISIBLE);
		} else {
			llSomeoneData.setVisibility(View.GONE);
		}

		llName = findViewByIdC(R.id.llName);
		llStreet = findViewByIdC(R.id.llStreet);
		llCity = findViewByIdC(R.id.llCity);

		pbPriceLoading = findViewByIdC(R.id.pbPriceLoading);

		etDiscountCode = findViewByIdC(R.id.etDiscountCode);
		btnSubmitDiscount = findViewByIdC(R.id.btnSubmitDiscount);
		btnSubmitDiscount.setOnClickListener(this);

		ivVisa = findViewByIdC(R.id.ivVisa);
		ivMaster = findViewByIdC(R.id.ivMaster);
		ivIDeal = findViewByIdC(R.id.ivIDeal);

		ivVisa.setOnClickListener(this);
		ivMaster.setOnClickListener(this);
		ivIDeal.setOnClickListener(this);

		scrollView = findViewByIdC(R.id.scrollView);

		// iDeal is the default, so the bank row starts visible.
		selectPaymentType(ivIDeal.getId()); // select default

		CleanRequest currentRequest = CleanRequestManager.getInstance().getCurrentRequest();

		// Computes the end time by adding the duration to the start. Example: start 09:00,
		// duration 2.5 gives durHours 2 and durMins 30, so the end is 11:30. Calendar.add carries
		// past midnight into the next day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentRequest.getTime());

		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);

		String hourFrom = String.format("%02d:%02d", hours, minutes);

		int durHours = (int) Math.floor(currentRequest.getDuration());
		int durMins = (int) ((currentRequest.getDuration() - durHours) * 60);

		calendar.add(Calendar.HOUR_OF_DAY, durHours);
		calendar.add(Calendar.MINUTE, durMins);

		hours = calendar.get(Calendar.HOUR_OF_DAY);
		minutes = calendar.get(Calendar.MINUTE);

		String hourTo = String.format("%02d:%02d", hours, minutes);

		tvDateTime.setText(getString(R.string.booking_time_template,
				DATE_FORMAT.format(currentRequest.getTime()), hourFrom, hourTo));

		tvDuration.setText(getString(R.string.n_hours,
				WizardDurationActivity.HOURS_FORMAT.format(currentRequest.getDuration())));

		TextView tvNext = (TextView) findViewById(R.id.tvNext);
		tvNext.setText(R.string.go_to_checkout);

		// A logged-in user without a first name is reloaded in the background before the fields
		// are filled. Guests get no personal-data section.
		if (User.isLoggedIn()) {
			if (!StringUtils.isStringValid(User.get().getFirst_name())) {
				loadUser();
			} else {
				setUserData();
			}
		} else {
			llMyData.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(currentRequest.getNote())) {
			llNote.setVisibility(View.GONE);
		} else {
			tvNote.setText(currentRequest.getNote());
		}

		tvType.setText(currentRequest.getPrice().getText());

		// Registration is needed for onResponse to receive the order, payment and profile replies.
		// onDestroy removes it again.
		RequestManager.getInstance().addResponseHandler(this);

		loadPrice(currentRequest);

		getHeaderProgressBar().setProgress(7);

		spBanks = findViewByIdC(R.id.spBanks);
		tvPleaseWait = findViewByIdC(R.id.tvPleaseWait);
		llSelectBanck = (LinearLayout) findViewById(R.id.llSelectBanck);

		// Users who already have payment info skip verification, so they don't need a bank choice.
		if (User.get().getPaymentInfo()) {
			llSelectBanck.setVisibility(View.GONE );
		}

		// Starts empty, so the spinner has no selection until banks arrive.
		mBanksAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				new ArrayList<Bank>());
		spBanks.setAdapter(mBanksAdapter);

		// The network request for payment/bankInfo and a database provider are both added under
		// request code 1012. Either one feeds the listener below.
		DataLoader<List<Bank>> loader = new AndroidDataLoader<>();

		Request request = new IemandRequest(null, Request.Method.GET, false);
		request.addUrlPart("payment/bankInfo");
		NetworkDataProvider<List<Bank>> provider = new NetworkDataProvider<>(request, 1012);
		DatabaseDataProvider<List<Bank>, Bank> dbProvider = new DatabaseDataProvider<>(1012);

		loader.addProvider(provider);
		loader.addProvider(dbProvider);

		loader.setListener(new DataLoader.LoadListener<List<Bank>>() {
			@Override
			public void onLoadingFinished(int source) {
				tvPleaseWait.setVisibility(View.GONE);
				spBanks.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDataLoaded(DataLoader.Result<List<Bank>> result) {
				// A null result leaves the current list as it is.
				if (result.data == null) {
					return;
				}
				// The placeholder goes first so the spinner's first item is the select-bank
				// prompt. Its id of -1 keeps it from being sent as bankInfoId.
				mBanksAdapter.clear();
				mBanksAdapter.add(NULL_BANK);
				mBanksAdapter.addAll(result.data);
				mBanksAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoadStarted() {
				tvPleaseWait.setVisibility(View.VISIBLE);
				spBanks.setVisibility(View.GONE);
			}
		});

		loader.loadData();

		etDiscountCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the code field after a code was submitted clears discountCode and
				// reloads the price without it. A later order therefore carries no code until the
				// submit button is pressed again. This runs on every keystroke, but the reload
				// happens only once per submitted code.
				if (discountCode != null) {
					discountCode = null;
					loadPrice(CleanRequestManager.getInstance().getCurrentRequest());
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		setCurrentPrice(overridePrice);
	}

	/**
	 * Leaves exactly one payment icon selected for the three known ids; any other id keeps the
	 * current selection. The bank row is shown only while iDeal is selected.
	 */
	private void selectPaymentType(int id) {
		switch (id) {
			case R.id.ivVisa:
				ivVisa.setSelected(true);
				ivMaster.setSelected(false);
				ivIDeal.setSelected(false);
				break;
			case R.id.ivIDeal:
				ivVisa.setSelected(false);
				ivMaster.setSelected(false);
				ivIDeal.setSelected(true);
				break;
			case R.id.ivMaster:
				ivVisa.setSelected(false);
				ivMaster.setSelected(true);
				ivIDeal.setSelected(false);
				break;
		}
		llBankType.setVisibility(ivIDeal.isSelected() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Replaces mPriceDataLoader with a new single-provider loader on each call. With no submitted
	 * code it calls booking/calculate; with a code it calls booking/calculateCode and adds user,
	 * code and postcode. Minutes come from hours, so a duration of 2.5 sends 150. The result
	 * arrives in onDataLoaded.
	 */
	private void loadPrice(CleanRequest request) {
		mPriceDataLoader = new AndroidDataLoader<>();

		Request priceRequest = new IemandRequest(new IemandRequestHandler(this),
				Request.Method.GET, true);

		if (StringUtils.isEmpty(discountCode)) {
			priceRequest.addUrlPart("booking/calculate");
		} else {
			priceRequest.addUrlPart("booking/calculateCode");
			priceRequest.addParam("userId", User.get().getId());
			priceRequest.addParam("codeId", discountCode);
			priceRequest.addParam("postalCode", CleanRequestManager.getInstance().getCurrentRequest().getPostcode());
		}

		priceRequest.addParam("minutes", (int) (request.getDuration() * 60));
		priceRequest.addParam("frequency", request.getPrice().getId());

		NetworkDataProvider<Float> priceProvider = new NetworkDataProvider<>(priceRequest,
				NetworkDataProvider.REQUEST_CODE_CALCULATE_BOOKING_PRICE, this, null);

		List providers = new ArrayList<>();
		providers.add(priceProvider);

		mPriceDataLoader.setProviders(providers);
		mPriceDataLoader.setListener(this);
		mPriceDataLoader.loadData();
	}

	@Override
	protected void onDestroy() {
		RequestManager.getInstance().removeResponseHandler(this);
		if (mPriceDataLoader != null) {
			mPriceDataLoader.setListener(null);
		}
		super.onDestroy();
	}

	/**
	 * Shows the loader in place of the data container. ATUserLoader swaps them back through
	 * setUserData.
	 */
	private void loadUser() {
		llMyDataContainer.setVisibility(View.GONE);
		llMyDataLoader.setVisibility(View.VISIBLE);

		new ATUserLoader(this).execute();
	}

	@Override
	public void onResponse(int requestCode, int resultCode, ResponseParser response) {
		// This check is separate from the chain below, so a 1005 reply is also tested against 1014
		// and 1027, which it cannot match.
		if (requestCode == 1005 && resultCode == 0 && response.getParseObject() != null) {
			startActivity(new Intent(this, WizardFinishedActivity.class));
		}
		if (requestCode == 1014 && response.getParseObject() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(response.getParseObject(String.class)));
			try {
				startActivityForResult(intent, REQUEST_CODE_PAYMENT_WV);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 1027
				&& response.getParseObject() != null) {
			if (response.<Boolean>getParseObject()) {
				finishCleaningRequest();
			}
		}
	}

	@Override
	public void onLoadingFinished(int source) {
		btnSubmitDiscount.setEnabled(true);
		etDiscountCode.setEnabled(true);
	}

	@Override
	public void onDataLoaded(DataLoader.Result<Float> result) {
		if (result.data != null) {
			tvDurationPrice.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(
					result.data));
			overridePrice = result.data;
		}
		pbPriceLoading.setVisibility(View.GONE);
		setCurrentPrice(overridePrice);
	}

	@Override
	public void onLoadStarted() {
		btnSubmitDiscount.setEnabled(false);
		etDiscountCode.setEnabled(false);
	}

	/**
	 * Fills the user's fields and, for a booking made for someone else, the receiver's fields. A
	 * receiver line is set only when its required parts are valid; the name line needs only the
	 * first name, and the last name is appended as it is. Rows for a missing name, street or city
	 * are hidden. The email row always stays.
	 */
	private void setUserData() {
		User user = User.get();

		tvName.setText(user.getFullName());
		tvStreet.setText(user.getFullAddressStreet());
		tvCity.setText(user.getFullAddressCity());
		tvEmail.setText(user.getEmail());
		CleanRequest cleanRequest = CleanRequestManager.getInstance().getCurrentRequest();
		if (cleanRequest.getBooking_for_someone()) {
			if (StringUtils.isStringValid(cleanRequest.getSomeone_name())) {
				tvSomeoneName.setText(cleanRequest.getSomeone_name() + " " + cleanRequest.getSomeone_lastname());
			}
			if (StringUtils.isStringValid(cleanRequest.getSomeone_street()) && StringUtils.isStringValid(cleanRequest.getSomeone_housenumber())) {
				tvSomeoneStreet.setText(cleanRequest.getSomeone_street() + " " + cleanRequest.getSomeone_housenumber());
			}
			if (StringUtils.isStringValid(cleanRequest.getSomeone_postcode()) && StringUtils.isStringValid(cleanRequest.getSomeone_city())) {
				tvSomeoneCity.setText(cleanRequest.getSomeone_postcode() + " " + cleanRequest.getSomeone_city());
			}
			if (StringUtils.isStringValid(cleanRequest.getSomeone_mobilenumber())) {
				tvSomeonePhone.setText(cleanRequest.getSomeone_mobilenumber());
			}
		}

		if (!StringUtils.isStringValid(user.getFullName())) {
			llName.setVisibility(View.GONE);
		}

		if (!StringUtils.isStringValid(user.getFullAddressStreet())) {
			llStreet.setVisibility(View.GONE);
		}

		if (!StringUtils.isStringValid(user.getFullAddressCity())) {
			llCity.setVisibility(View.GONE);
		}

		llMyDataContainer.setVisibility(View.VISIBLE);
		llMyDataLoader.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSubmitDiscount:
				// Stores the field text, even an empty one, and reloads the price with it. An
				// empty code still takes the plain calculate path.
				discountCode = etDiscountCode.getText().toString();
				loadPrice(CleanRequestManager.getInstance().getCurrentRequest());
				break;
			case R.id.ivVisa:
			case R.id.ivIDeal:
			case R.id.ivMaster:
				selectPaymentType(v.getId());
				break;
			case R.id.llNewsLetter:
				llNewsLetter.setSelected(!llNewsLetter.isSelected());
				break;
			case R.id.llTerms:
				llTerms.setSelected(!llTerms.isSelected());
				break;
			case R.id.btnNext:
				// Runs only for just-registered users, since the terms row is hidden otherwise.
				if (llTerms.getVisibility() == View.VISIBLE && !llTerms.isSelected()) {
					Alert.showToast(this, getString(R.string.terms_and_conditions_accept));
					return;
				}

				// With payment info already stored there is no verification step, and the order is
				// placed directly.
				if (User.get().getPaymentInfo()) {
					finishCleaningRequest();
					return;
				}

				Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
				request.addUrlPart("payment/verificationPayment");
				request.addParam("userId", User.get().getId());
				request.addParam("platform", "ANDROID");
				request.addParam("returnUrl", "app://return.example");
				// Null while the bank list is empty. The placeholder's id of -1 fails the check,
				// so bankInfoId is only sent for a real bank.
				Bank bank = (Bank) spBanks.getSelectedItem();
				if (bank != null && bank.getId() > 0) {
					request.addParam("bankInfoId", bank.getId());
				}
				// Visa and Master are both sent as CREDIT_CARD; only the iDeal selection differs.
				request.addParam("paymentMethod", ivIDeal.isSelected() ? "IDEAL" : "CREDIT_CARD");
				// The reply comes back in onResponse as 1014 with the payment URL.
				RequestManager.getInstance().executeAsync(request, 1014);
				break;
		}
	}

	/**
	 * Builds the order POST from the current request and sends it as 1005. The discount code is
	 * added only when one is set, and the receiver fields only for a booking made for someone
	 * else. The receiver address puts the house number before the street, which is the reverse of
	 * the order on screen. The newsletter settings are sent right after the order is queued,
	 * without waiting for its reply.
	 */
	private void finishCleaningRequest() {
		CleanRequest cleanRequest = CleanRequestManager.getInstance().getCurrentRequest();
		Request request = new IemandRequest(new IemandRequestHandler(this, true), Request.Method.POST,
				true);
		request.addUrlPart("booking/order");
		request.addParam("userId", User.get().getId());
		request.addParam("type", "Cleaning");
		request.addParam("start",
				Constants.SERVER_TIME_FORMAT.format(cleanRequest.getTime()));
		request.addParam("frequencyId", cleanRequest.getPrice().getId());
		request.addParam("pets", User.get().getPets());
		request.addParam("minutes", (int) (cleanRequest.getDuration() * 60));
		request.addParam("remarks", cleanRequest.getNote());
		request.addParam("frequencyId", cleanRequest.getPrice().getId());
		if (!StringUtils.isEmpty(discountCode)) {
			request.addParam("code", discountCode);
		}
		request.addParam("professionalSelected", cleanRequest.getSelected_professionals());
		request.addParam("professionalDeselected", cleanRequest.getUnselected_professionals());
		if (cleanRequest.getBooking_for_someone()) {
			request.addParam("postalCodeReceiver", cleanRequest.getSomeone_postcode());
			request.addParam("addressReceiver", cleanRequest.getSomeone_housenumber() + " " + cleanRequest.getSomeone_street());
			request.addParam("cityReceiver", cleanRequest.getSomeone_city());
			request.addParam("nameReceiver", cleanRequest.getSomeone_name() + " " + cleanRequest.getSomeone_lastname());
		}

		RequestManager.getInstance().executeAsync(request, 1005);

		if (CleanRequestManager.getInstance().getCurrentRequest().getJust_registered() != null && CleanRequestManager.getInstance().getCurrentRequest().getJust_registered()) {
			saveNewsLetter();
		}
	}

	/**
	 * Saves the account notification settings silently, with success and error messages turned
	 * off. emailGeneral follows the newsletter row; every other flag is sent as true.
	 */
	private void saveNewsLetter() {
		Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
		request.setResponseMessagePolicy(new ResponseHandler.ResponseMessagePolicy().showSuccessMessages(false).showErrorMessages(false));
		request.addUrlPart("account/settings");
		request.addParam("userId", User.get().getId());
		request.setAllowEmptyValues(true);
		request.addParam("emailGeneral", llNewsLetter.isSelected());
		request.addParam("emailReminders", true);
		request.addParam("emailUpdates", true);
		request.addParam("emailAccountChange", true);
		request.addParam("notificationMessages", true);
		request.addParam("notificationUpdates", true);
		request.addParam("notificationReminders", true);
		request.addParam("notificationProposal", true);
		request.addParam("notificationBookingStart", true);
		request.addParam("notificationBookingEnd", true);
		request.addParam("notificationPaymentReceived", true);

		RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_NOTIFICATION_SETTINGS_SAVE);
	}

	/**
	 * Built during class initialisation from App.get(), so the application instance must exist
	 * before this class loads. Its id of -1 marks it as the no-bank prompt.
	 */
	private static final Bank NULL_BANK = new Bank(-1L, null, null, App.get().getString(R.string.select_bank), null);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PAYMENT_WV && resultCode == Activity.RESULT_OK) {
			User.get().setPaymentInfo(true);
			App.get().getDaoSession().getUserDao().insertOrReplace(User.get());
			llSelectBanck.setVisibility(View.GONE);
			finishCleaningRequest();
		} else {
			// reload the profile to check whether a payment got registered
			Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.GET);
			request.addUrlPart("account/profile");
			RequestManager.getInstance().executeAsync(request, 1027);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reloads the user off the main thread and then fills the fields. The weak reference keeps the
	 * task from holding a finished activity in memory.
	 */
	private static class ATUserLoader extends AsyncTask<Void, Void, Boolean> {
		private WeakReference<WizardOverviewActivity> ref;

		public ATUserLoader(WizardOverviewActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Clears the DAO session after loading the user, so later reads don't return cached
			// entities.
			User usr = User.load(User.get().getId(), ref.get(), false);
			App.get().getDaoSession().clear();
			return usr != null;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// setUserData runs whatever the boolean result is, as long as the activity is still
			// referenced.
			if (ref.get() != null) {
				ref.get().setUserData();
			}
		}
	}
}
