/*
 * Wizard step where the user picks a date and start time for the current cleaning request. The
 * date, hour and minute wheels each rebuild selectedDateTime from their current items.
 * updateSelectedDateTime then checks the time lies between 08:00 and 19:30 and fills the date and
 * time fields. onResume preloads a time from the caller's extra when started for a result, else
 * from the current request. The next button needs both fields filled and a time no earlier than
 * 08:00 two days from today. It then either returns the time to the caller or saves it to the
 * request and opens the duration step. selectedDateTime is kept across recreation through the
 * saved state.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalmevia.iemand.datetime.DateTimePickerBridge;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.SettingsManager;
import com.zalmevia.iemand.validator.InputValidatorError;
import com.zalmevia.iemand.validator.SimpleInputValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.jutils.NumberUtils;

/**
 * On this screen user must select the date and start time.
 */
public class WizardDateActivity extends WizardActivity implements View.OnTouchListener, DateTimePickerBridge {


    public static final String INTENT_EXTRA_TIME = "time";
    /**
     * 08:00 as milliseconds after midnight: 8 × 3,600,000 = 28,800,000.
     */
    private static long MIN_START_HOUR_MILLIS = 8 * 60 * 60 * 1000;
    /**
     * 19:30 as milliseconds after midnight: 70,200,000; both bounds are accepted by
     * updateSelectedDateTime.
     */
    private static long MAX_START_HOUR_MILLIS = 19 * 60 * 60 * 1000 + 30 * 60 * 1000;

    /**
     * The short format fills the date field; the format with year is used for wheel entries so
     * buildSelectedDateTime can parse a full date back out of them.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE dd MMM", LocaleManager.getInstance().getCurrentLocale());
    private static final SimpleDateFormat DATE_FORMAT_WITH_YEAR = new SimpleDateFormat("EEEE dd MMM ''yy", LocaleManager.getInstance().getCurrentLocale());
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", LocaleManager.getInstance().getCurrentLocale());

    private WheelPicker wheelDate;
    private WheelPicker wheelHour;
    private WheelPicker wheelMinute;
    private EditText etDate;
    private EditText etTime;
    private TextView tvWarning;

    private Calendar selectedDateTime;

    private WheelPicker.OnItemSelectedListener wheelDateChangeListener = new WheelPicker.OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            buildSelectedDateTime();

            updateSelectedDateTime();
        }
    };

    private WheelPicker.OnItemSelectedListener wheelHourChangeListener = new WheelPicker.OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            buildSelectedDateTime();

            updateSelectedDateTime();
        }
    };

    private WheelPicker.OnItemSelectedListener wheelMinuteChangeListener = new WheelPicker.OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {

            buildSelectedDateTime();

            updateSelectedDateTime();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_date);

        tvWarning = findViewByIdC(R.id.tvWarning);
        etDate = findViewByIdC(R.id.etDate);
        etTime = findViewByIdC(R.id.etTime);

        etDate.setOnTouchListener(this);
        etTime.setOnTouchListener(this);

        // initialize date wheel


        wheelDate = findViewByIdC(R.id.wheelDate);
        // Wheel entries are strings in DATE_FORMAT_WITH_YEAR.
        wheelDate.setData(buildDatesList());

        wheelHour = findViewByIdC(R.id.wheelHour);
        wheelMinute = findViewByIdC(R.id.wheelMinutes);

        final Calendar c = Calendar.getInstance();

        // Initial positions come from the current clock, with the hour wheel moved one past the
        // current hour.
        wheelHour.setSelectedItemPosition(c.get(Calendar.HOUR_OF_DAY) + 1);
        wheelMinute.setSelectedItemPosition(c.get(Calendar.MINUTE));

        // Listeners are attached after the initial positions are set.
        wheelDate.setOnItemSelectedListener(wheelDateChangeListener);
        wheelHour.setOnItemSelectedListener(wheelHourChangeListener);
        wheelMinute.setOnItemSelectedListener(wheelMinuteChangeListener);

        if (savedInstanceState != null) {
            // Restores the pick after recreation; the first launch starts from the current time.
            selectedDateTime = (Calendar) savedInstanceState.getSerializable("selected_date_time");
        } else {
            selectedDateTime = Calendar.getInstance();
        }

        // This is step 3 of the 9 set up in WizardActivity.
        getHeaderProgressBar().setProgress(3);
    }

    // 365 selectable days, starting at least five days from today
    private List<String> buildDatesList() {
        List<String> ret = new ArrayList<>(365);

        Calendar c = Calendar.getInstance();

        // The loop adds a day before formatting, so from a Sunday the first entry is 5 days later,
        // from a Saturday 6 days later, and from other days 7 days later.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            c.add(Calendar.DATE, 4);
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            c.add(Calendar.DATE, 5);
        } else {
            c.add(Calendar.DATE, 6);
        }


        for (int i = 0; i < 365; i++) {
            c.add(Calendar.DATE, 1);
            ret.add(DATE_FORMAT_WITH_YEAR.format(c.getTime()));
        }
        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so a configuration change keeps the chosen date and time.
        outState.putSerializable("selected_date_time", selectedDateTime);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {

        long time;

        // Started for a result, the time comes from the caller's extra (0 if missing); otherwise
        // from the current request.
        if (getCallingActivity() != null) {
            time = getIntent().getLongExtra(INTENT_EXTRA_TIME, 0);
        } else {

            time = CleanRequestManager.getInstance().getCurrentRequest().getTime();
        }

        // With no stored time the fields stay empty and selectedDateTime keeps its current or
        // restored value.
        if (time > 0) {
            etDate.setText(DATE_FORMAT.format(time));
            etTime.setText(TIME_FORMAT.format(time));

            selectedDateTime.setTimeInMillis(time);
        }


        // super.onResume runs last, and WizardActivity.onResume then refreshes the price.
        super.onResume();
    }

    public void onClick(View v) {
        // Only btnNext is handled.
        switch (v.getId()) {
            case R.id.btnNext:
                // check if date is selected
                try {
                    // An empty field throws InputValidatorError, caught below and printed only in
                    // debug builds, so the screen just stays put.
                    SimpleInputValidator.checkEmpty(etDate);
                    SimpleInputValidator.checkEmpty(etTime);

                    Calendar minDateAllowed = Calendar.getInstance();
                    minDateAllowed.set(Calendar.HOUR_OF_DAY, 8);
                    minDateAllowed.set(Calendar.MINUTE, 0);
                    minDateAllowed.set(Calendar.SECOND, 0);
                    minDateAllowed.set(Calendar.MILLISECOND, 0);

                    // Earliest accepted start is 08:00 two days from today: on a Monday, Wednesday
                    // 08:00 passes and Tuesday 18:00 is refused.
                    minDateAllowed.add(Calendar.DATE, 2);

                    Calendar selectedTime = Calendar.getInstance();
                    // A copy is compared so selectedDateTime itself is not touched.
                    selectedTime.setTimeInMillis(selectedDateTime.getTimeInMillis());

                    if (selectedTime.before(minDateAllowed)) {
                        Alert.showToast(this, R.string.date_is_in_past);
                    } else {
                        // Started for a result, the chosen time goes back to the caller under
                        // INTENT_EXTRA_TIME. Otherwise it is stored on the path below.
                        if (getCallingActivity() != null) {
                            setResult(RESULT_OK, new Intent().putExtra(INTENT_EXTRA_TIME, selectedDateTime.getTimeInMillis()));
                            finish();
                            return;
                        }

                        // Stored in the current request and saved before moving to the duration
                        // step.
                        CleanRequestManager.getInstance().getCurrentRequest().setTime(selectedDateTime.getTimeInMillis());
                        CleanRequestManager.getInstance().save();

                        startActivity(new Intent(this, WizardDurationActivity.class));
                    }
                } catch (InputValidatorError e) {
                    if (SettingsManager.DEBUG()) {
                        e.printStackTrace();
                    }
                }

                break;
        }


    }

    @Override
    public void updateSelectedDateTime() {
        Calendar now = Calendar.getInstance();

        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.MILLISECOND, 0);


        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(selectedDateTime.getTimeInMillis());
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);

        // Milliseconds after midnight from hour and minute; 19:30 gives 70,200,000 and is
        // accepted, 19:45 gives 71,100,000 and is refused.
        long time = selectedDateTime.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + selectedDateTime.get(Calendar.MINUTE) * 60 * 1000;
        if (time < MIN_START_HOUR_MILLIS || time > MAX_START_HOUR_MILLIS) {
            Alert.showMessageAlertDialog(this, R.string.time_not_in_range, 0, null);
            // Clearing the field makes btnNext's empty check fail until a valid time is picked.
            etTime.setText(null);
        } else {
            etTime.setText(TIME_FORMAT.format(selectedDateTime.getTimeInMillis()));
        }

        // The date field is updated even when the time was refused.
        etDate.setText(DATE_FORMAT.format(selectedDateTime.getTimeInMillis()));
    }

    @Override
    public Calendar getCurrentDateTime() {
        // Returns the same Calendar instance the wheels and next button use.
        return selectedDateTime;
    }

    private void buildSelectedDateTime() {
        // A new Calendar replaces the old one each time; the parsed date string carries no time,
        // so hour and minute are set from the wheels, falling back to 0 on unparsable text.
        selectedDateTime = Calendar.getInstance();
        selectedDateTime.setTimeInMillis(DateUtils.parseDateString(DATE_FORMAT_WITH_YEAR, (String) wheelDate.getData().get(wheelDate.getCurrentItemPosition())));
        selectedDateTime.set(Calendar.HOUR_OF_DAY, NumberUtils.parseInt((String) wheelHour.getData().get(wheelHour.getCurrentItemPosition()), 0));
        selectedDateTime.set(Calendar.MINUTE, NumberUtils.parseInt((String) wheelMinute.getData().get(wheelMinute.getCurrentItemPosition()), 0));
        selectedDateTime.set(Calendar.SECOND, 0);
        selectedDateTime.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the date and time fields, so they are filled only through the
        // wheels.
        return true;
    }
}
