/*
 * Routes the app at launch: it applies the app language before super.onCreate, opens the dashboard
 * for a logged-in user or the wizard start otherwise, then finishes itself.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalmevia.iemand.model.User;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.get().changeLanguage();
        super.onCreate(savedInstanceState);
        if (User.isLoggedIn()) {
            DashboardActivity.start(this);
        } else {
            startActivity(new Intent(this, WizardStartActivity.class));
        }
        finish();
    }
}
