/*
 * Shows the my_house_activity layout on top of AbsActivity, with no further logic.
 */
package com.zalmevia.iemand;

import android.os.Bundle;

public class MyHouseActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_house_activity);
    }
}
