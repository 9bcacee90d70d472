/*
 * Lets the user pick a payment method and, for iDEAL, a bank, then starts a verification payment.
 * onCreate loads the bank list through a DataLoader with a network provider and a database
 * provider, and shows a please-wait label until loading finishes. verify posts the payment
 * request, and the URL in its response opens through an ACTION_VIEW intent started for a result.
 * onActivityResult then either records the payment info and finishes, or refetches the profile,
 * whose verified flag (request 1027) decides whether to finish. The RequestManager registration
 * held from onCreate to onDestroy routes the responses here.
 */
package com.zalmevia.iemand;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevia.iemand.model.Bank;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class SelectBankActivity extends AbsActivity implements DataLoader.LoadListener<List<Bank>>, ResponseHandler, View.OnClickListener {

	/**
	 * Links the ACTION_VIEW launch in onResponse to its result in onActivityResult.
	 */
	private static final int REQUEST_CODE_PAYMENT_WV = 1001;
	
	/**
	 * Placeholder first spinner entry carrying the select-bank prompt; its id of -1 keeps verify
	 * from sending bankInfoId.
	 */
	private static final Bank NULL_BANK = new Bank(-1L, null, null, App.get().getString(R.string.select_bank), null);
	
	private ArrayAdapter<Bank> mBanksAdapter;
	private Spinner spBanks;
	private TextView tvPleaseWait;

	private LinearLayout llBankType;
	private ImageView ivVisa, ivMaster, ivIDeal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bank);
		
		ivVisa = findViewByIdC(R.id.ivVisa);
		ivMaster = findViewByIdC(R.id.ivMaster);
		ivIDeal = findViewByIdC(R.id.ivIDeal);
		
		ivVisa.setOnClickListener(this);
		ivMaster.setOnClickListener(this);
		ivIDeal.setOnClickListener(this);
		
		llBankType = (LinearLayout)findViewById(R.id.llBankType);
		
		SettingsManager.setCurrentActivity(R.layout.activity_select_bank);

		TextView tvText = findViewByIdC(R.id.tvText);
		spBanks = findViewByIdC(R.id.spBanks);
		tvPleaseWait = findViewByIdC(R.id.tvPleaseWait);
		
		mBanksAdapter = new ArrayAdapter<Bank>(this, android.R.layout.simple_list_item_1, new ArrayList<Bank>());
		spBanks.setAdapter(mBanksAdapter);
		
		tvText.setText(User.get().getType() == 1 ? R.string.payment_verificatino_text_client : R.string.payment_verification_text_pro);
		
		DataLoader dataLoader = new AndroidDataLoader<List<Bank>>();
		
		Request networkRequest = new IemandRequest(null, Request.Method.GET, false);
		networkRequest.addUrlPart("payment/bankInfo");
		NetworkDataProvider<List<Bank>> networkProvider = new NetworkDataProvider<List<Bank>>(networkRequest, 1012);
		DatabaseDataProvider<List<Bank>, Bank> databaseProvider = new DatabaseDataProvider<List<Bank>, Bank>(1012);

		dataLoader.addProvider(networkProvider);
		dataLoader.addProvider(databaseProvider);
		dataLoader.setListener(this);
		dataLoader.loadData();
		
		RequestManager.getInstance().addResponseHandler(this);
		
		// iDEAL is the starting method, which also makes the bank chooser visible.
		selectPaymentType(ivIDeal.getId());
	}
	
	private void selectPaymentType(int id) {
		switch(id) {
		case R.id.ivVisa:
			ivVisa.setSelected(true);
			ivMaster.setSelected(false);
			ivIDeal.setSelected(false);
			break;
			
		case R.id.ivMaster:
			ivVisa.setSelected(false);
			ivMaster.setSelected(true);
			ivIDeal.setSelected(false);
			break;
			
		case R.id.ivIDeal:
			ivVisa.setSelected(false);
			ivMaster.setSelected(false);
			ivIDeal.setSelected(true);
			break;
		}

		// The bank chooser is shown only while iDEAL is selected.
		llBankType.setVisibility(ivIDeal.isSelected() ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RequestManager.getInstance().removeResponseHandler(this);
	}
	
	public void verify(View v) {
		Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
		request.addUrlPart("payment/verificationPayment");
		request.addParam("userId", User.get().getId());
		request.addParam("platform", "ANDROID");
		
		// Null when the spinner has no items, for example before the bank list has loaded.
		Bank bank = (Bank)spBanks.getSelectedItem();
		
		request.addParam("returnUrl", "iemand://iemand.com");
		request.addParam("paymentMethod", ivIDeal.isSelected() ? "IDEAL" : "CREDIT_CARD");
		// Only a real bank (id above 0) adds bankInfoId; the placeholder or an empty spinner sends
		// the request without it.
		if (bank != null && bank.getId() > 0) {
			request.addParam("bankInfoId", bank.getId());
		}
		
		RequestManager.getInstance().executeAsync(request, 1014);
	}

	@Override
	public void onLoadingFinished(int id) {
		tvPleaseWait.setVisibility(View.GONE);
		spBanks.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDataLoaded(DataLoader.Result<List<Bank>> result) {
		// A null result leaves the current list untouched; otherwise the placeholder is put first,
		// so after any load the spinner opens on the prompt.
		if (result.data == null) {
			return;
		}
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

	@Override
	public void onResponse(int requestId, int responseCode, ResponseParser parser) {
		switch (requestId) {
		case 1014:
			// The response is read as a URL string and opened with ACTION_VIEW; when no app can
			// handle it, a toast is shown instead.
			if (parser.getParseObject() != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse((String)parser.getParseObject(String.class)));
		    	try {
		    		startActivityForResult(i, REQUEST_CODE_PAYMENT_WV);
				} catch (ActivityNotFoundException anfe) { 
		    		Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
				}
			}
			break;
			
		case 1027:
			if (parser.getParseObject() != null) {
				// The profile response is read as a Boolean; true closes the screen, while false
				// keeps it open for another attempt.
				Boolean isVerified = (Boolean)parser.getParseObject();
				if (isVerified) {
					finish();
				}
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -90 when no result data came back, 0 when the result carries no payment code
		int type = -90;
		if (data != null) {
			type = data.getIntExtra("PaymentWebViewActivity", 0);
		}
		// Only this request code with RESULT_OK finishes, and type 100 also marks payment info on
		// the cached user and saves it to the database. Any other combination, such as
		// RESULT_CANCELED, fetches the profile under 1027 to learn the verification state from the
		// server.
		if (requestCode == REQUEST_CODE_PAYMENT_WV && resultCode == RESULT_OK) {
			if (type == 100) {
				User.get().setPaymentInfo(true);
				App.get().getDaoSession().getUserDao().insertOrReplace(User.get());
			}
			finish();
		} else {
			Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.GET);
			request.addUrlPart("account/profile");
			RequestManager.getInstance().executeAsync(request, 1027);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivIDeal || id == R.id.ivMaster || id == R.id.ivVisa) {
			selectPaymentType(v.getId());
		}
	}
	
}
