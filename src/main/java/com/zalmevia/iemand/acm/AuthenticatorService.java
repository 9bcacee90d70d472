package com.zalmevia.iemand.acm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This class is used for using custom {@link android.accounts.AccountManager} authenticator
 *
 **/
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Get an instance of our authenticator
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        // A new authenticator is built on each bind. The system reaches it only through this
        // binder.
        return authenticator.getIBinder();
    }
}
