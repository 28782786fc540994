/*
 * A Yes/No confirmation built on CommonAlertDialogFragment, carrying the model index in its
 * arguments so the index survives recreation of the dialog.
 */
package com.zalririx.iposlite.printer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Asks whether the recognised model is right. "Yes" returns LABEL_POSITIVE with the model as
 * "bundle_selected_model"; "No" returns LABEL_NEGATIVE.
 */
public class ModelConfirmDialogFragment extends CommonAlertDialogFragment {
    private static final String ARG_MODEL = "arg_model";

    public static ModelConfirmDialogFragment newInstance(String tag, int model) {
        ModelConfirmDialogFragment fragment = withTag(new ModelConfirmDialogFragment(), tag);
        // Must come after withTag, which creates the arguments bundle; before that, getArguments()
        // returns null.
        fragment.getArguments().putInt(ARG_MODEL, model);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 when the key is absent, which would name the first model, "mPOP";
        // newInstance always stores the key.
        final int model = getArguments().getInt(ARG_MODEL);
        return new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Model")
                .setMessage("Is your printer " + ModelCapability.getModelTitle(model) + "?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // model is final so the anonymous listener can capture it; it is the same
                        // index named in the question.
                        sendResult(new Intent().putExtra(LABEL_POSITIVE, true).putExtra("bundle_selected_model", model));
                    }
                })
                .setNegativeButton("No", negativeListener)
                .create();
    }
}
