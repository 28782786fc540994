/*
 * A single-line text input dialog whose title, result key and starting text all live in the
 * arguments. A subclass can therefore reuse it for another value by passing a different title and
 * key to withInput. The typed text is read only when OK is pressed.
 */
package com.zalririx.iposlite.printer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Text input for a port name, prefilled with the given text; "OK" returns what was typed as
 * "intent_key_port_name". PortSettingsDialogFragment reuses it with its own title and key.
 */
public class PortNameDialogFragment extends CommonAlertDialogFragment {
    static final String ARG_INPUT_TITLE = "arg_input_title";
    static final String ARG_INPUT_KEY = "arg_input_key";
    static final String ARG_INPUT_TEXT = "arg_input_text";

    public static PortNameDialogFragment newInstance(String tag, String portName) {
        return withInput(new PortNameDialogFragment(), tag, "Port Name", "intent_key_port_name", portName);
    }

    /**
     * withTag runs first because it creates the bundle that the following puts write to; reversing
     * the order would hit a null bundle.
     */
    static <T extends PortNameDialogFragment> T withInput(T fragment, String tag, String title, String key, String text) {
        withTag(fragment, tag);
        fragment.getArguments().putString(ARG_INPUT_TITLE, title);
        fragment.getArguments().putString(ARG_INPUT_KEY, key);
        fragment.getArguments().putString(ARG_INPUT_TEXT, text);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        // A null text leaves the field empty.
        input.setText(getArguments().getString(ARG_INPUT_TEXT));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_INPUT_TITLE))
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result key comes from the arguments, so this one listener serves
                        // every reuse; input is final so the listener can read the field's current
                        // text.
                        sendResult(new Intent()
                                .putExtra(LABEL_POSITIVE, true)
                                .putExtra(getArguments().getString(ARG_INPUT_KEY), input.getText().toString()));
                    }
                })
                .setNegativeButton("Cancel", negativeListener)
                .create();
    }
}
