/*
 * A single-choice list of model titles. Tapping a row answers at once with a positive result,
 * while Cancel or dismissal sends a negative one.
 */
package com.zalririx.iposlite.printer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Lists the ModelCapability models; the chosen index comes back as "bundle_selected_model".
 */
public class ModelSelectDialogFragment extends CommonAlertDialogFragment {

    public static ModelSelectDialogFragment newInstance(String tag) {
        return withTag(new ModelSelectDialogFragment(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select Model")
                .setItems(ModelCapability.getModelTitles(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rows come straight from ModelCapability's title array, so the tapped
                        // row's index is the model index. For example, the third row, "TSP100",
                        // sends 2.
                        sendResult(new Intent().putExtra(LABEL_POSITIVE, true).putExtra("bundle_selected_model", which));
                    }
                })
                .setNegativeButton("Cancel", negativeListener)
                .create();
    }
}
