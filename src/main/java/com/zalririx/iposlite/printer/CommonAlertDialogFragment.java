/*
 * Keeps each dialog's settings in the fragment's arguments bundle, which Android keeps when the
 * fragment is recreated, and routes the outcome back through sendResult. withTag must create that
 * bundle before any setter runs, because every getter and setter reads getArguments().
 * show(manager) then uses the stored tag as the fragment tag, and sendResult passes that tag to
 * the callback, so one receiver can tell several dialogs apart. Subclasses override onCreateDialog
 * and reuse negativeListener and sendResult.
 */
package com.zalririx.iposlite.printer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Alert dialog whose outcome goes to the parent fragment, or else the activity, as
 * Callback.onDialogResult(tag, data). The pressed button is told by an extra named LABEL_POSITIVE
 * or LABEL_NEGATIVE in data; cancelling the dialog counts as the negative button. The subclasses
 * build their own dialog and put their choice into data as well.
 */
public class CommonAlertDialogFragment extends DialogFragment {
    public static final String LABEL_POSITIVE = "label_positive";
    public static final String LABEL_NEGATIVE = "label_negative";

    private static final String ARG_TAG = "arg_tag";
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_POSITIVE = "arg_positive";

    public interface Callback {
        void onDialogResult(String tag, Intent data);
    }

    public static CommonAlertDialogFragment newInstance(String tag) {
        return withTag(new CommonAlertDialogFragment(), tag);
    }

    /**
     * Replaces any arguments already set with a fresh bundle that holds only the tag, so
     * subclasses must add their own arguments after calling it.
     */
    static <T extends CommonAlertDialogFragment> T withTag(T fragment, String tag) {
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    public String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    public void setTitle(String title) {
        getArguments().putString(ARG_TITLE, title);
    }

    public String getMessage() {
        return getArguments().getString(ARG_MESSAGE);
    }

    public void setMessage(String message) {
        getArguments().putString(ARG_MESSAGE, message);
    }

    public void setPositiveButton(String label) {
        getArguments().putString(ARG_POSITIVE, label);
    }

    public void show(FragmentManager manager) {
        show(manager, getArguments().getString(ARG_TAG));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog has only a positive button; dismissing it any other way goes through
        // onCancel, which sends a negative result.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(getArguments().getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(new Intent().putExtra(LABEL_POSITIVE, true));
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(new Intent().putExtra(LABEL_NEGATIVE, true));
    }

    /** A negative-button listener for the subclasses' dialogs. */
    final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            sendResult(new Intent().putExtra(LABEL_NEGATIVE, true));
        }
    };

    /**
     * When both the parent fragment and the activity implement Callback, the parent fragment gets
     * the result; if neither does, the result is dropped without notice.
     */
    void sendResult(Intent data) {
        Fragment parent = getParentFragment();
        // getParentFragment() is null for a dialog shown from the activity's manager, and
        // instanceof is false for null, so that case falls through to the activity.
        if (parent instanceof Callback) {
            ((Callback) parent).onDialogResult(getTag(), data);
        } else if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onDialogResult(getTag(), data);
        }
    }
}
