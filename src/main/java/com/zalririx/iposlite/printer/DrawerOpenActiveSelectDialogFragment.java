/*
 * A two-item picker built on CommonAlertDialogFragment. Tapping an item sends a positive result at
 * once, while Cancel or dismissal sends a negative one.
 */
package com.zalririx.iposlite.printer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Asks which signal level means the cash drawer is open; "bundle_key_drawer_open_status" is true
 * for high.
 */
public class DrawerOpenActiveSelectDialogFragment extends CommonAlertDialogFragment {

    public static DrawerOpenActiveSelectDialogFragment newInstance(String tag) {
        return withTag(new DrawerOpenActiveSelectDialogFragment(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select Cash Drawer Open Status")
                .setItems(new CharSequence[]{"High when Open", "Low when Open"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, so row 0, "High when Open", gives true
                        // and row 1 gives false. Reordering the items would invert the stored
                        // meaning.
                        sendResult(new Intent().putExtra(LABEL_POSITIVE, true).putExtra("bundle_key_drawer_open_status", which == 0));
                    }
                })
                .setNegativeButton("Cancel", negativeListener)
                .create();
    }
}
