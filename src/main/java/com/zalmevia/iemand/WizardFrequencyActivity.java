/*
 * First wizard step, where the user picks one-time, weekly or two-weekly cleaning. Opened from the
 * dashboard, it starts a new current request, prefilled with the logged-in user's postcode; opened
 * from the start, it keeps the existing request. Prices for the three choices come from the
 * locally stored Price records. The choice is saved as a price id before the date step opens.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.LocaleManager;

import java.text.NumberFormat;
import java.util.List;

public class WizardFrequencyActivity extends WizardActivity {

    private static final String INTENT_EXTRA_CREATE_BOOKING_REQUEST = "new_booking_request";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_frequency);

        if (getIntent().getBooleanExtra(INTENT_EXTRA_CREATE_BOOKING_REQUEST, false)) {
            // Skipped on recreation, so a restored screen does not discard the request being
            // built.
            if (savedInstanceState == null) {
                CleanRequestManager.getInstance().newRequest();
                if (User.isLoggedIn()) {
                    CleanRequestManager.getInstance().getCurrentRequest().setPostcode(User.get().getAddress_post_code());
                }
            }
        }

        TextView tvOneTime = findViewByIdC(R.id.tvOneTime);
        TextView tvWeekly = findViewByIdC(R.id.tvWeekly);
        TextView tvTwoWeeks = findViewByIdC(R.id.tvTwoWeeke);

        List<Price> prices = App.get().getDaoSession().getPriceDao().loadAll();

        // The first three loaded prices are matched to one-time, weekly and two-weekly in load
        // order. With fewer than three prices, the labels keep their layout text.
        if (prices.size() >= 3) {
            tvOneTime.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(prices.get(0).getPrice()));
            tvWeekly.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(prices.get(1).getPrice()));
            tvTwoWeeks.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(prices.get(2).getPrice()));

        }

        getHeaderProgressBar().setProgress(2);
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flOneTime:
                // Price ids 1, 2 and 3 stand for the same three choices, in the same order.
                CleanRequestManager.getInstance().getCurrentRequest().setPrice_id(1L);
                startActivity(new Intent(WizardFrequencyActivity.this, WizardDateActivity.class));
                break;
            case R.id.flWeekly:
                CleanRequestManager.getInstance().getCurrentRequest().setPrice_id(2L);
                startActivity(new Intent(WizardFrequencyActivity.this, WizardDateActivity.class));
                break;
            case R.id.flTwoWeeks:
                CleanRequestManager.getInstance().getCurrentRequest().setPrice_id(3L);
                startActivity(new Intent(WizardFrequencyActivity.this, WizardDateActivity.class));
                break;
        }
        // Runs after the switch for any clicked view, including ids that have no case.
        CleanRequestManager.getInstance().save();
    }

    /**
     * Passing false keeps the current request; startFromDashboard passes true to create a new one.
     */
    public static void startFromStart(Activity activity) {
        activity.startActivity(new Intent(activity, WizardFrequencyActivity.class).putExtra(INTENT_EXTRA_CREATE_BOOKING_REQUEST, false));
    }

    public static void startFromDashboard(Activity activity) {
        activity.startActivity(new Intent(activity, WizardFrequencyActivity.class).putExtra(INTENT_EXTRA_CREATE_BOOKING_REQUEST, true));
    }
}
