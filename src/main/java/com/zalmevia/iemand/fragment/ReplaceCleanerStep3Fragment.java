/*
 * Shows a title and text passed through newInstance as arguments, with a single button that casts
 * the host activity to OnFragmentInteractionListener and calls onClickDoogaan.
 */
package com.zalmevia.iemand.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zalmevia.iemand.R;

/**
 * Closing dialog after a replacement or cancellation was sent. Its button hands on to the host's
 * onClickDoogaan, which closes the screen.
 */
public class ReplaceCleanerStep3Fragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";

    /**
     * Title and text are stored as arguments, so a recreated fragment shows the same strings.
     */
    public static ReplaceCleanerStep3Fragment newInstance(String title, String text) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TEXT, text);
        ReplaceCleanerStep3Fragment fragment = new ReplaceCleanerStep3Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_TEXT))
                .setPositiveButton(R.string.doorgaan, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnFragmentInteractionListener) getActivity()).onClickDoogaan();
                    }
                })
                .create();
    }

    /**
     * The host activity must implement this, or pressing the button throws a ClassCastException.
     */
    public interface OnFragmentInteractionListener {
        void onClickDoogaan();
    }
}
