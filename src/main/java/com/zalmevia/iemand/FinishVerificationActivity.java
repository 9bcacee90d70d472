/*
 * Routes the user on after verification: it reads the screen stored by SettingsManager and opens
 * bank selection, the wizard overview, or the dashboard for any other value. It then finishes
 * itself in every branch.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;

import com.zalmevia.iemand.utils.SettingsManager;

public class FinishVerificationActivity extends AbsActivity{

    int currentActivity ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish_verification);

        currentActivity = SettingsManager.getCurrentActivity();
        getIntent().getData();

        // The stored value is compared with layout ids, so it is expected to hold the layout of
        // the screen to return to.
        if(currentActivity == R.layout.activity_select_bank ) {
            Intent intent = new Intent(getApplicationContext(), SelectBankActivity.class);
            startActivity(intent);
            finish();
        }else  if(currentActivity == R.layout.activity_wizard_overview){
            Intent intent = new Intent(getApplicationContext(), WizardOverviewActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
            startActivity(intent);
            finish();
        }


    }
}
