/*
 * Shows a PasswordPreference dialog with two fields and a show-password checkbox, built as a
 * custom AlertDialog. OK stays disabled until both fields hold the same non-empty text. Pressing
 * OK passes the first field to the preference's change listener and stores it with setText when
 * the listener accepts it and the preference is persistent. onDialogClosed is therefore left
 * empty.
 */
package com.velsarel.kioskbrowser.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.util.PasswordPreference;

import timber.log.Timber;

public class PasswordPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private EditText txtPassword1;
    private EditText txtPassword2;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final PasswordPreference pref = (PasswordPreference) getPreference();

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with no parent; the AlertDialog's setView attaches the layout.
        View dialogLayout = inflater.inflate(R.layout.fragment_confirm_password, null);

        txtPassword1 = dialogLayout.findViewById(R.id.txt_password1);
        txtPassword2 = dialogLayout.findViewById(R.id.txt_password2);

        CheckBox chkShowPassword = dialogLayout.findViewById(R.id.chk_show_password);

        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(pref.getDialogTitle())
                .setView(dialogLayout)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    String password = txtPassword1.getText().toString();
                    // If the change listener rejects the password, or the preference is not
                    // persistent, nothing is saved or dismissed here.
                    if (pref.callChangeListener(password) && pref.isPersistent()) {
                        pref.setText(password);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                    // Close the dialog when cancel button pressed
                    dismiss();
                })
                .create();
        // OK is disabled as soon as the dialog appears; afterwards only the text watcher turns it
        // on.
        dialog.setOnShowListener(dialogInterface -> {
            final Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(false);
        });

        // One watcher is shared by both fields, so editing either one re-evaluates the OK button.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (getDialog() != null) {
                    Button okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                    try {
                        String password1 = !txtPassword1.getText().toString().isEmpty() ?
                                txtPassword1.getText().toString() : "";
                        String password2 = !txtPassword2.getText().toString().isEmpty() ?
                                txtPassword2.getText().toString() : "";
                        // For example, "abc" and "abc" enable OK; "abc" and "ab" disable it; two
                        // empty fields also disable it.
                        if (password1.contentEquals(password2)) {
                            if (!(password1.contentEquals("") && password2.contentEquals(""))) {
                                okButton.setEnabled(true);
                            } else {
                                okButton.setEnabled(false);
                            }
                        } else {
                            okButton.setEnabled(false);
                        }
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                }
            }
        };
        if (txtPassword1 != null) {
            txtPassword1.addTextChangedListener(textWatcher);
        }
        if (txtPassword2 != null) {
            txtPassword2.addTextChangedListener(textWatcher);
        }

        // Checked shows both fields as plain text; unchecked masks both again.
        chkShowPassword.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                txtPassword1.setTransformationMethod(null);
                txtPassword2.setTransformationMethod(null);
            } else {
                txtPassword1.setTransformationMethod(new PasswordTransformationMethod());
                txtPassword2.setTransformationMethod(new PasswordTransformationMethod());
            }
        });

        // Masks both fields at creation unless the checkbox starts checked.
        if (!chkShowPassword.isChecked()) {
            txtPassword1.setTransformationMethod(new PasswordTransformationMethod());
            txtPassword2.setTransformationMethod(new PasswordTransformationMethod());
        }

        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Saving is handled by the positive button listener
    }
}
