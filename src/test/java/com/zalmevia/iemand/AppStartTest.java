package com.zalmevia.iemand;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app as its launcher would and prints the screen it reaches: the README's start
 * command runs this against a running backend replacement.
 */
public class AppStartTest extends ServerTest {

    @Test
    public void newInstallOpensWizardStart() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = openNext(splash);
        // The start screen loads the prices from the server before it lets the user go on.
        waitFor(() -> App.get().getDaoSession().getPriceDao().count() > 0);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Server: " + API.API_REQUEST_URL + "\nScreen: " + screen.getClass().getSimpleName() + "\n" + texts);
        assertEquals(WizardStartActivity.class, screen.getClass());
    }

    @Test
    public void signedInUserOpensDashboard() {
        signInNew(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
