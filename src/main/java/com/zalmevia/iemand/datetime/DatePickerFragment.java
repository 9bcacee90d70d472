/*
 * Shows a date picker seeded from the host activity's current Calendar and writes the chosen date
 * back into it. The host must implement DateTimePickerBridge. The fragment reads the Calendar once
 * to build the dialog and again when a date is set, then asks the host to refresh.
 */
package com.zalmevia.iemand.datetime;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public static DatePickerFragment newInstance() {
        Bundle args = new Bundle();
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both callbacks cast getActivity() to the bridge, so a host without it fails here, before
        // any dialog is shown.
        if (!(getActivity() instanceof DateTimePickerBridge)) {
            throw new IllegalStateException("Activity must implement OnDateSetListener");
        }

        Calendar calendar = ((DateTimePickerBridge) getActivity()).getCurrentDateTime();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes through
        // unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only year, month and day are set on the returned Calendar; its time fields stay as they
        // were.
        Calendar calendar = ((DateTimePickerBridge) getActivity()).getCurrentDateTime();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        ((DateTimePickerBridge) getActivity()).updateSelectedDateTime();
    }

}
