/*
 * Password preference whose dialog asks for the password twice and saves it only when both entries
 * match. showDialog builds a MaterialDialog from the confirm-password layout, keeps its OK button
 * disabled until a shared text watcher sees two equal non-empty fields, and lets a checkbox toggle
 * masking on both fields. Pressing OK offers the first field's text to the change listener and, if
 * it is accepted and the preference is persistent, setText stores it and updates dependents. On
 * API levels below 21 the fields are tinted with the accent colour resolved in the constructor.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.velsarel.kioskbrowser.R;

import timber.log.Timber;

public class PasswordPreferenceDialog extends DialogPreference {

    /**
     * Bound in showDialog from the dialog's custom view; this first field supplies the value that
     * is saved.
     */
    private EditText mPassbox;
    private EditText mPassbox2;
    /**
     * Stays 0 unless the constructor runs below API 21, the only case where it is used to tint
     * field backgrounds.
     */
    private int mColor = 0;

    public PasswordPreferenceDialog(final Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT < 21) {
            mColor = DialogUtils.resolveColor(context, R.attr.colorAccent);
        }
    }

    private void setText(final String text) {
        // Sampling shouldDisableDependents before and after persisting means dependents are
        // notified only when the blocking state flips, not on every save.
        final boolean wasBlocking = shouldDisableDependents();

        persistString(text);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // autoDismiss(false) keeps the dialog open after a button press, so each callback
        // dismisses explicitly; OK closes it only when the value is accepted and persisted.
        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(getDialogTitle())
                .customView(R.layout.fragment_confirm_password, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String password = mPassbox.getText().toString();
                        // A rejecting change listener, or a non-persistent preference, leaves the
                        // dialog open with nothing saved.
                        if (callChangeListener(password)) {
                            // Save the value
                            if (isPersistent()) {
                                setText(password);
                                dialog.dismiss();
                            }
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).build();

        final View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        // OK starts disabled, and only the watcher below enables it.
        positiveAction.setEnabled(false);

        mPassbox = dialog.getCustomView().findViewById(R.id.txt_password1);
        mPassbox2 = dialog.getCustomView().findViewById(R.id.txt_password2);
        CheckBox mCheckboxShowPass = dialog.getCustomView().findViewById(R.id.chk_show_password);
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same watcher is attached to both fields and re-reads both on each edit. For
                // example, abc and ab disables OK, abc and abc enables it, and two empty fields
                // keep it disabled.
                try {
                    // Disable OK Button if password is different or blank
                    String text1 = "";
                    String text2 = "";
                    if (!mPassbox.getText().toString().isEmpty()) {
                        text1 = mPassbox.getText().toString();
                    }
                    if (!mPassbox2.getText().toString().isEmpty()) {
                        text2 = mPassbox2.getText().toString();
                    }
                    if (!text1.contentEquals(text2)) {
                        positiveAction.setEnabled(false);
                    } else {
                        if (text1.contentEquals("") || text2.contentEquals("")) {
                            positiveAction.setEnabled(false);
                        } else
                            positiveAction.setEnabled(true);
                    }
                } catch (Exception e) {
                    Timber.d(e, e.getMessage());
                }
            }
        };
        // The layout lookups may return null, so each field is wired and tinted only if found.
        if (mPassbox != null) {
            mPassbox.addTextChangedListener(textWatcher);
            if (Build.VERSION.SDK_INT < 21) {
                mPassbox.getBackground().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (mPassbox2 != null) {
            mPassbox2.addTextChangedListener(textWatcher);
            if (Build.VERSION.SDK_INT < 21) {
                mPassbox2.getBackground().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        mCheckboxShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // A null transformation shows the typed text; a PasswordTransformationMethod
                    // masks it again.
                    mPassbox.setTransformationMethod(null);
                    mPassbox2.setTransformationMethod(null);
                } else {
                    mPassbox.setTransformationMethod(new PasswordTransformationMethod());
                    mPassbox2.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        // The listener fires only on later changes, so the checkbox's initial state is applied
        // here: unchecked masks both fields.
        if (!mCheckboxShowPass.isChecked()) {
            mPassbox.setTransformationMethod(new PasswordTransformationMethod());
            mPassbox2.setTransformationMethod(new PasswordTransformationMethod());
        }

        dialog.show();
    }
}
