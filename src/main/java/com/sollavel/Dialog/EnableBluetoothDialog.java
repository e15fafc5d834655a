/*
 * Wraps an AlertDialog in a DialogFragment and routes each outcome to a listener given to
 * newInstance. The dialog does not turn Bluetooth on itself; it only tells the listener which
 * choice was made.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanratra.ibraceletplus.sport9.R;

/**
 * Asks to turn Bluetooth on. Enable calls onEnableBluetooth(); Cancel, or leaving the dialog with Back,
 * calls onCancel().
 */
public class EnableBluetoothDialog extends DialogFragment {
    public static final String TAG = EnableBluetoothDialog.class.getSimpleName();

    public interface onClickListener {
        void onEnableBluetooth();

        void onCancel();
    }

    /**
     * Set only by newInstance. Creating the dialog with the constructor leaves it unset.
     */
    private onClickListener listener;

    public static EnableBluetoothDialog newInstance(onClickListener listener) {
        EnableBluetoothDialog dialog = new EnableBluetoothDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_enable_bluetooth)
                .setPositiveButton(R.string.action_enable_bluetooth, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onEnableBluetooth();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button click dismisses the dialog rather than cancelling it.
                        // onCancel(DialogInterface) therefore does not also run, and the listener
                        // hears onCancel once.
                        listener.onCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached by Back or a touch outside, the cancel paths that the button handlers never see.
        super.onCancel(dialog);
        listener.onCancel();
    }
}
