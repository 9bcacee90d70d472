/*
 * Settings screen whose rows open the password and notification screens. The house row is hidden
 * in onCreate, so its click case runs only if that row is made visible again. The left toolbar
 * button shows a hamburger icon and opens the side menu with the settings entry marked as current.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SettingsActivity extends AbsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		findViewById(R.id.llMyHouse).setVisibility(View.GONE);
	}
	
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.llMyHouse:
			i = new Intent(this, MyHouseActivity.class);
			startActivity(i);
			break;
			
		case R.id.llPassword:
			i = new Intent(this, ChangePasswordActivity.class);
			startActivity(i);
			break;
			
		case R.id.llNotifications:
			i = new Intent(this, NotificationsActivity.class);
			startActivity(i);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onLeftButtonPressed(View v) {
		showMenu();
	}
	
	@Override
	protected int getLeftButtonIcon() {
		return R.drawable.hamburger;
	}
	
	@Override
	protected int getSelectedMenuId() {
		return R.id.tvMenuSettings;
	}
	
}
