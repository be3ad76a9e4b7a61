/*
 * Asks for a licence key, activates it remotely against this device's Android ID, and closes only
 * when activation succeeds. The host activity must implement LicenseDialogListener; it is told
 * about every edit to the key field and, after a successful activation, receives mScreen and the
 * Android ID. The positive button stays disabled until the field has text, and its click handler
 * is replaced once the dialog is shown, so a tap starts activation instead of closing the dialog.
 * On failure the dialog stays open and the reported error message appears as a toast.
 */
package com.velsarel.kioskbrowser.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.LicenceActivationListener;
import com.velsarel.kioskbrowser.helper.LicenceHelper;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class LicenceDialog extends DialogFragment {

    /**
     * Set by the caller that opens the dialog; within this class it is only passed back through
     * onLicenseDialogFinish.
     */
    public Object mScreen;
    private LicenseDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Pass null as the parent view because it's going in the dialog layout
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_licence, null);

        final EditText input = view.findViewById(R.id.txt_licence);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }

            // Runs on every change; any non-empty text, including only spaces, enables OK.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((AlertDialog) getDialog())
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(input.length() > 0);

                // Every keystroke is reported, so the host sees activity while the dialog is open.
                mListener.onLicenseDialogActivity();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not needed
            }
        });

        // Use the Builder class for convenient dialog construction
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_licence)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.visit_website, (dialogInterface, i) -> {
                    // If the browser intent cannot start, the error is logged and the dialog still
                    // closes.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
                        dismiss();
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    dismiss();
                })
                .create();

        // Dialog buttons exist only once the dialog is shown, so disabling the button and
        // replacing its click handler happen in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            AlertDialog alertDialog = (AlertDialog) dialogInterface;

            //Initially disable the button
            Button btnActivate = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnActivate.setEnabled(false);

            // Set the click listener here so the dialog is only dismissed after a successful activation
            btnActivate.setOnClickListener(view12 -> {
                // The key is read again from the dialog at click time, along with the device's
                // ANDROID_ID, which is sent with the key and later handed to the host.
                EditText licence = getDialog().findViewById(R.id.txt_licence);
                String licenceKey = licence.getText().toString();
                final String androidID = Settings.Secure.getString(
                        requireActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Both callbacks call requireActivity(), which throws if the fragment has been
                // detached by the time the result arrives.
                LicenceActivationListener listener = new LicenceActivationListener() {
                    @Override
                    public void onActivationSuccess(String key, boolean serialKeyValidated) {
                        // Store the licence
                        LicenceHelper licenceHelper = LicenceHelper.getInstance();
                        // On success the steps run in this order: store the key, notify the host,
                        // post a home-page reload over EventBus, then close the dialog.
                        licenceHelper.activateLicence(requireActivity(), key);

                        mListener.onLicenseDialogFinish(mScreen, androidID);

                        // Ask for the home page to be reloaded
                        EventBus.getDefault().post(new InternalEvent("TYPE_RELOAD_HOME_PAGE"));
                        dismiss();
                    }

                    @Override
                    public void onActivationFailure(final String errorMessage) {
                        // Show the error message on the screen...
                        Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_LONG).show();                    }
                };

                // An empty key sends nothing; the button is disabled in that case while the text
                // watcher keeps it in step.
                if (!licenceKey.contentEquals("")) {
                    RemoteCommunication.activateLicence(listener, licenceKey, androidID, false);
                }
            });
        });

        // Create the AlertDialog object and return it
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Throws a ClassCastException that names the host when it does not implement the
            // listener.
            mListener = (LicenseDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement LicenseDialogListener");
        }
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface LicenseDialogListener {

        /**
         * Fired on every text change in the key field.
         */
        void onLicenseDialogActivity();

        /**
         * Fired once per successful activation, with mScreen unchanged and the device's Android
         * ID.
         */
        void onLicenseDialogFinish(Object mScreen, String androidID);
    }
}
