/*
 * Shows a 24-hour time picker seeded from the host activity's Calendar and writes the chosen hour
 * and minute back into it. The host must implement DateTimePickerBridge. The host is then told to
 * refresh its display through updateSelectedDateTime.
 */
package com.zalmevia.iemand.datetime;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    public static TimePickerFragment newInstance() {
        Bundle args = new Bundle();
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (!(getActivity() instanceof DateTimePickerBridge)) {
            throw new IllegalStateException("Activity must implement OnDateSetListener");
        }

        Calendar calendar = ((DateTimePickerBridge) getActivity()).getCurrentDateTime();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The final true selects the 24-hour view.
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        Calendar calendar = ((DateTimePickerBridge) getActivity()).getCurrentDateTime();
        // HOUR_OF_DAY is 0–23, matching the picker's 24-hour value.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds are cleared so a picked 14:30 becomes 14:30:00; milliseconds are not touched.
        calendar.set(Calendar.SECOND, 0);

        ((DateTimePickerBridge) getActivity()).updateSelectedDateTime();
    }

}
