/*
 * Confirmation dialog built from two arguments. The CANCEL_BOOKING type selects the cancel title
 * and texts, and any other type selects the replacement ones. The series flag picks the series or
 * single-booking variant of the message. Yes casts the host activity to
 * OnFragmentInteractionListener and calls onClickYes, while No only closes the dialog.
 */
package com.zalmevia.iemand.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalmevia.iemand.R;
import com.zalmevia.iemand.ReplaceCleanerStep1Activity;

/**
 * Asks to confirm replacing the cleaner or cancelling, for one booking or the whole series. Yes
 * hands on to the host's onClickYes, which sends the request.
 */
public class ReplaceCleanerStep2Fragment extends DialogFragment {

    private static final String ARG_TYPE = "type";
    private static final String ARG_SERIES = "series";

    /**
     * Type and series are stored as arguments, so a recreated fragment still shows the same
     * wording.
     */
    public static ReplaceCleanerStep2Fragment newInstance(int type, boolean series) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putBoolean(ARG_SERIES, series);
        ReplaceCleanerStep2Fragment fragment = new ReplaceCleanerStep2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any type other than CANCEL_BOOKING gets the replacement wording.
        boolean cancel = getArguments().getInt(ARG_TYPE) == ReplaceCleanerStep1Activity.CANCEL_BOOKING;
        boolean series = getArguments().getBoolean(ARG_SERIES);
        int text;
        if (cancel) {
            text = series ? R.string.step2_txt_cancel_series : R.string.step2_txt_cancel_booking;
        } else {
            text = series ? R.string.step2_txt_series : R.string.step2_txt;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(cancel ? R.string.annuleer_boeking : R.string.replace_cleaner_title)
                .setMessage(text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host sends the request and dismisses this dialog.
                        ((OnFragmentInteractionListener) getActivity()).onClickYes();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }

    /**
     * The host activity must implement this, or the Yes button's cast throws a ClassCastException.
     */
    public interface OnFragmentInteractionListener {
        void onClickYes();
    }
}
