/*
 * A DialogFragment that builds a one-button AlertDialog from a string resource id kept in its
 * arguments. It tells a listener when OK is pressed.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows one message with an OK button, which calls the listener's onDismiss(). The flag given to
 * newInstance says whether Back or a touch outside may also close it.
 */
public class ErrorDialog extends DialogFragment {
    public static final String TAG = ErrorDialog.class.getSimpleName();
    private static final String ARG_MESSAGE = "message";

    public interface onClickListener {
        void onDismiss();
    }

    private onClickListener listener;

    public static ErrorDialog newInstance(onClickListener listener, int messageId, boolean cancelable) {
        ErrorDialog dialog = new ErrorDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        // The message id goes in the arguments, which the fragment keeps across re-creation, and
        // onCreateDialog reads it back.
        args.putInt(ARG_MESSAGE, messageId);
        dialog.setArguments(args);
        // When true, closing by Back or a touch outside does not call onDismiss, because only the
        // OK button does.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDismiss();
                    }
                })
                .create();
    }
}
