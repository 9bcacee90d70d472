/*
 * Lets the user pick how many hours a cleaning takes, and stores the choice on the shared current
 * request from CleanRequestManager. The field starts at 3 hours and is replaced in onResume by any
 * saved duration above zero. Touching the field opens a list of half-hour choices. A picked choice
 * and the next button both parse the field text back into a float through HOURS_PATTERN and save
 * the request, and the next button then opens the options step.
 */
package com.zalmevia.iemand;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.SettingsManager;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.skynetsoftware.jutils.NumberUtils;

public class WizardDurationActivity extends WizardActivity implements View.OnTouchListener, View.OnClickListener {

    /**
     * These are the picker bounds in hours. Choices run from MIN_HOURS to MAX_HOURS in HOUR_STEP
     * steps, and the loop also stops once a value exceeds MAX_ALLOWED_TOTAL_HOURS.
     */
    private static final float MIN_HOURS = 2.5f;
    private static final float MAX_HOURS = 8.0f;
    private static final float MAX_ALLOWED_TOTAL_HOURS = 12.0f;

    private static final float HOUR_STEP = 0.5f;
    /**
     * Captures one digit, optional commas and optional digits before the unit text from
     * R.string.hour, so "2,5" followed by that unit gives the group "2,5". The unit string is read
     * once, when the class loads.
     */
    private static final Pattern HOURS_PATTERN = Pattern.compile("(\\d,*\\d*)\\s*" + App.get().getString(R.string.hour));
    public static final DecimalFormat HOURS_FORMAT = new DecimalFormat();

    private EditText etDuration;
    private LinearLayout llPets;

    static {
        // Formats hours with up to two decimals, floor rounding, no trailing zeros and a comma
        // separator. So 3.0 becomes "3" and 2.5 becomes "2,5", which is the form HOURS_PATTERN
        // reads back.
        HOURS_FORMAT.setRoundingMode(RoundingMode.FLOOR);
        HOURS_FORMAT.setMinimumFractionDigits(0);
        HOURS_FORMAT.setMaximumFractionDigits(2);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(LocaleManager.getInstance().CURRENCY_LOCALE);
        symbols.setDecimalSeparator(',');
        HOURS_FORMAT.setDecimalFormatSymbols(symbols);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_duration);
        llPets = (LinearLayout) findViewById(R.id.llPets);
        llPets.setOnClickListener(this);
        etDuration = findViewByIdC(R.id.etDuration);

        etDuration.setOnTouchListener(this);

        etDuration.setText(getString(R.string.n_hours, "3"));
        getHeaderProgressBar().setProgress(4);
    }

    @Override
    public void onResume() {
        float duration = CleanRequestManager.getInstance().getCurrentRequest().getDuration();

        if (duration > 0) {
            etDuration.setText(getString(R.string.n_hours, HOURS_FORMAT.format(duration)));
        }

        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                try {
                    // If the validator throws, the duration is not stored and the wizard stays on
                    // this step.
                    SimpleInputValidator.checkEmpty(etDuration);
                    setDuration();
                    startActivity(new Intent(WizardDurationActivity.this, WizardOptionsActivity.class));

                } catch (InputValidatorError e) {
                    if (SettingsManager.DEBUG()) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.llPets:
                llPets.setSelected(!llPets.isSelected());
                break;
        }
    }

    private void setDuration() {
        // Only a match on the whole text updates the request; otherwise the stored duration stays
        // as it was. The comma becomes a dot for parsing, so "2,5" is stored as 2.5, and a group
        // that cannot be parsed falls back to 0.
        Matcher matcher = HOURS_PATTERN.matcher(etDuration.getText().toString());

        if (matcher.matches()) {
            CleanRequestManager.getInstance().getCurrentRequest().setDuration(NumberUtils.parseFloat(matcher.group(1).replace(',', '.'), 0.0f));
            CleanRequestManager.getInstance().save();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Opens the picker when the finger lifts. Returning false leaves the event to the field's
        // own handling.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            showPickDurationDialog();
        }

        return false;
    }

    private void showPickDurationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final List<CharSequence> options = new ArrayList<>();

        // With these bounds the list has twelve entries, from 2,5 to 8 hours. Halves are exact in
        // float, so the loop ends exactly at 8.0.
        for (float hours = MIN_HOURS; hours <= MAX_HOURS; hours += HOUR_STEP) {
            if (hours > MAX_ALLOWED_TOTAL_HOURS) {
                break;
            }

            options.add(App.get().getString(R.string.n_hours, HOURS_FORMAT.format(hours)));
        }

        builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label is written to the field and parsed back through setDuration, so
                // the request is saved before setCurrentPrice runs.
                etDuration.setText(options.get(which));
                setDuration();
                setCurrentPrice();
            }
        });

        builder.show();
    }

}
