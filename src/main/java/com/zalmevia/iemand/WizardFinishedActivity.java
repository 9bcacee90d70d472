/*
 * Final wizard screen without a toolbar. Back presses are ignored, and a click restarts the app at
 * SplashActivity in a fresh task, clearing the activities behind it.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class WizardFinishedActivity extends WizardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_finished);
    }

    public void onClick(View view) {
        startActivity(new Intent(this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected boolean showToolbar() {
        return false;
    }
}
