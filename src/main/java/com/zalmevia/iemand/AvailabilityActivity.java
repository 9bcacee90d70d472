/*
 * Shows the availability screen, and change opens an external calendar page on the service's
 * website.
 */
package com.zalmevia.iemand;

import android.os.Bundle;
import android.view.View;

import org.skynetsoftware.jutils.AndroidUtils;

public class AvailabilityActivity extends AbsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availability);
    }

    public void change(View v) {
        AndroidUtils.openLink(this, "http://www.service.example/account/dashboard/kalender.html");
    }
}
