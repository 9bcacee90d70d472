/*
 * Base for the booking wizard's steps: it shows the current request's total price on tvButtonPrice
 * and sets up a header progress bar of 9 steps. The price is recomputed from CleanRequestManager's
 * current request on each onResume. enableNext and disableNext toggle that same view, so subclass
 * layouts need a tvButtonPrice.
 */
package com.zalmevia.iemand;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.LocaleManager;

import java.text.NumberFormat;

public class WizardActivity extends AbsActivity {

    private TextView tvButtonPrice;

    // static, so it's remembered as long as app is alive.
    protected static String postCode;


    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        tvButtonPrice = findViewByIdC(R.id.tvButtonPrice);
        getHeaderProgressBar().setVisibility(View.VISIBLE);
        // Nine steps in all; each subclass sets its own position, for example WizardDateActivity
        // sets 3.
        getHeaderProgressBar().setMax(9);
    }

    @Override
    public void onResume() {
        super.onResume();

        setCurrentPrice(-1);
    }

    protected void setCurrentPrice() {
        setCurrentPrice(-1);
    }

    /**
     * A positive argument is shown as given; zero or negative means compute it, and -1 from
     * calculateTotalPrice leaves the text as it was.
     */
    protected void setCurrentPrice(float price) {
        if (price > 0) {

        } else if (tvButtonPrice == null) {
            // With no price view there is nothing to show, so the computation is skipped.
            return;
        } else {
            price = calculateTotalPrice();
            if(price < 0) {
                return;
            }
        }

        // Formatted with the currency locale from LocaleManager, not the device locale.
        tvButtonPrice.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(price));
    }

    protected float calculateTotalPrice() {
        CleanRequest currentRequest = CleanRequestManager.getInstance().getCurrentRequest();

        if(currentRequest == null || currentRequest.getPrice() == null) {
            // -1 tells setCurrentPrice that no price can be shown yet.
            return -1;
        }

        float price = 0;
        // Hourly price times duration, e.g. 25 per hour for 3 hours gives 75.
        price += currentRequest.getPrice().getPrice() * currentRequest.getDuration();

        return price;
    }

    protected float calculateTotalHours() {
        CleanRequest currentRequest = CleanRequestManager.getInstance().getCurrentRequest();

        if(currentRequest == null) {
            // No request yet counts as 0 hours.
            return 0;
        }

        return currentRequest.getDuration();
    }

    protected void disableNext() {
        tvButtonPrice.setEnabled(false);
    }

    protected void enableNext() {
        tvButtonPrice.setEnabled(true);
    }
}
