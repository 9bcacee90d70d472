/*
 * Builds one checkbox per key in SETTINGS, labelled by index from R.array.notification_settings,
 * and disables saving. A GET to account/settings fills the boxes, and only a successful response
 * with a map enables the save button. save POSTs every key with its box's state, and the save
 * response closes the screen. Both responses come through onResponse, which is registered from
 * onCreate until onDestroy and tells them apart by request code.
 */
package com.zalmevia.iemand;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;

import java.util.Map;

import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

/**
 * Shows the account's e-mail and notification settings as toggles, loaded from and saved to
 * account/settings. Saving is possible once the settings are loaded, and closes the screen.
 */
public class NotificationsActivity extends AbsActivity implements ResponseHandler {

    /**
     * The keys of account/settings, in the order of R.array.notification_settings.
     */
    private static final String[] SETTINGS = {"emailGeneral", "emailReminders", "emailUpdates", "emailAccountChange",
            "notificationMessages", "notificationUpdates", "notificationReminders", "notificationProposal",
            "notificationBookingStart", "notificationBookingEnd", "notificationPaymentReceived"};

    /**
     * Parallel to SETTINGS by index: box i holds the value of key i.
     */
    private CheckBox[] cbSettings = new CheckBox[SETTINGS.length];
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        LinearLayout llSettings = findViewByIdC(R.id.llSettings);
        // The string array needs at least SETTINGS.length entries, or labels[i] throws in the
        // loop.
        String[] labels = getResources().getStringArray(R.array.notification_settings);
        for (int i = 0; i < SETTINGS.length; i++) {
            cbSettings[i] = new CheckBox(this);
            cbSettings[i].setText(labels[i]);
            // The key is the tag, so a setting can be found with findViewWithTag.
            cbSettings[i].setTag(SETTINGS[i]);
            llSettings.addView(cbSettings[i]);
        }
        btnSave = findViewByIdC(R.id.btnSave);
        // Kept disabled so a save cannot send the all-unchecked defaults before the server's
        // values are shown.
        btnSave.setEnabled(false);

        // Registered before the GET is sent, so its response reaches onResponse.
        RequestManager.getInstance().addResponseHandler(this);

        Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.GET, true);
        request.addUrlPart("account/settings");
        request.addParam("userId", User.get().getId());
        RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_NOTIFICATION_SETTINGS);
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }

    /**
     * Sends every key with its box's checked state, so unchecked settings go out as false rather
     * than being left out.
     */
    public void save(View view) {
        Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
        request.addUrlPart("account/settings");
        request.addParam("userId", User.get().getId());
        request.setAllowEmptyValues(true);
        for (int i = 0; i < SETTINGS.length; i++) {
            request.addParam(SETTINGS[i], cbSettings[i].isChecked());
        }
        RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_NOTIFICATION_SETTINGS_SAVE);
    }

    @Override
    public void onResponse(int requestCode, int status, ResponseParser response) {
        // With any status other than 0, a failed load leaves saving disabled and a failed save
        // keeps the screen open.
        if (status != 0) {
            return;
        }
        switch (requestCode) {
            case IemandRequestHandler.REQUEST_CODE_NOTIFICATION_SETTINGS:
                Map<String, Object> settings = response.getParseObject();
                // A response without a map leaves the boxes unchecked and saving disabled.
                if (settings != null) {
                    // Values keep their JSON types; true and "true" both read as on.
                    for (int i = 0; i < SETTINGS.length; i++) {
                        // A missing key gives null, which reads as "null" and so as false.
                        cbSettings[i].setChecked(Boolean.parseBoolean(String.valueOf(settings.get(SETTINGS[i]))));
                    }
                    btnSave.setEnabled(true);
                }
                break;
            case IemandRequestHandler.REQUEST_CODE_NOTIFICATION_SETTINGS_SAVE:
                finish();
                break;
        }
    }
}
