/*
 * Start of registration: the user picks client or professional and RegisterActivity is launched
 * for that type. When registration comes back with RESULT_OK under its request code, this chooser
 * closes too. No toolbar is shown.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SelectUserTypeActivity extends AbsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user_type);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClient:
			RegisterActivity.startForClient(this);
			break;

		case R.id.btnPro:
			RegisterActivity.startForPro(this);
			break;

		case R.id.ivClose:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful registration result closes the chooser; any other result leaves it on
		// screen so another type can be picked.
		if (requestCode == RegisterActivity.REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean showToolbar() {
		return false;
	}
	
}
