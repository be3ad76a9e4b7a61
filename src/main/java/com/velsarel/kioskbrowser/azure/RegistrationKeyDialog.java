/*
 * Dialog fragment that asks for a registration key. The OK button is enabled only while the text
 * field is non-empty, every edit notifies the host, and OK passes the entered text to the host's
 * onRegistrationKeyDialogFinish before dismissing. The hosting context must implement
 * RegistrationKeyDialogListener, which onAttach enforces.
 */
package com.velsarel.kioskbrowser.azure;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kioskbrowser.R;

public class RegistrationKeyDialog extends DialogFragment {
    private RegistrationKeyDialogListener mListener;
    /**
     * Optional prefill text. It is read only in onCreateDialog, so it must be set before the
     * dialog is created.
     */
    public String mRegistrationKey;

    public interface RegistrationKeyDialogListener {
        void onRegistrationKeyDialogFinish(String registrationKey);
        void onRegistrationKeyDialogActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_registration_key, null);
        EditText input = layout.findViewById(R.id.txt_registration_key);

        // The prefill is applied before the TextWatcher is attached, so it neither counts as
        // activity nor changes the button; the show listener below sets the starting state.
        if(mRegistrationKey != null) {
            input.setText(mRegistrationKey);
        }

        // Each edit re-evaluates the button. getDialog() is the AlertDialog returned by this
        // method, which is why the cast holds.
        input.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.length() > 0);
                    mListener.onRegistrationKeyDialogActivity();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_registration_code)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (di, id) -> {
                    // Reads the same field through the dialog. Because the button is disabled
                    // while the field is empty, the key passed on has at least one character,
                    // though that character may be whitespace.
                    EditText keyField = getDialog().findViewById(R.id.txt_registration_key);
                    String registrationKey = keyField.getText().toString();
                    mListener.onRegistrationKeyDialogFinish(registrationKey);
                    dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (di, id) -> dismiss())
                .create();

        // The positive button exists only once the dialog is shown, so its starting state is set
        // here. For example, with no prefill it stays disabled until the user types.
        dialog.setOnShowListener(shownDialog -> {
            AlertDialog alertDialog = (AlertDialog) shownDialog;
            EditText keyField = alertDialog.findViewById(R.id.txt_registration_key);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(keyField.length() > 0);
        });

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails at attach time with a
            // ClassCastException naming the context.
            mListener = (RegistrationKeyDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RegistrationKeyDialogListener");
        }
    }
}
