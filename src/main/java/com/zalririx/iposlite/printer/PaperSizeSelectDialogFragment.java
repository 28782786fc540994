/*
 * A paper-width picker that also carries a language value through the dialog unchanged, so the
 * receiver gets both in one result. The language sits in the arguments and plays no part in
 * building the dialog.
 */
package com.zalririx.iposlite.printer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * Asks for the paper width. The result holds "bundle_key_paper_size" and hands back the
 * language given to newInstance as "bundle_key_language".
 */
public class PaperSizeSelectDialogFragment extends CommonAlertDialogFragment {
    private static final String ARG_LANGUAGE = "arg_language";
    /**
     * Listed in the same order as the dialog rows, so a row index maps straight to a
     * PrinterSetting constant.
     */
    private static final int[] PAPER_SIZES = {
            PrinterSetting.PAPER_SIZE_TWO_INCH, PrinterSetting.PAPER_SIZE_THREE_INCH, PrinterSetting.PAPER_SIZE_FOUR_INCH};

    public static PaperSizeSelectDialogFragment newInstance(String tag, int language) {
        PaperSizeSelectDialogFragment fragment = withTag(new PaperSizeSelectDialogFragment(), tag);
        fragment.getArguments().putInt(ARG_LANGUAGE, language);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select Paper Size")
                .setItems(new CharSequence[]{"2\" (58mm)", "3\" (80mm)", "4\" (112mm)"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, tapping "3\" (80mm)" gives which = 1 and PAPER_SIZES[1],
                        // the three-inch constant. The language is read back from the arguments at
                        // tap time.
                        sendResult(new Intent()
                                .putExtra(LABEL_POSITIVE, true)
                                .putExtra("bundle_key_paper_size", PAPER_SIZES[which])
                                .putExtra("bundle_key_language", getArguments().getInt(ARG_LANGUAGE)));
                    }
                })
                .setNegativeButton("Cancel", negativeListener)
                .create();
    }
}
