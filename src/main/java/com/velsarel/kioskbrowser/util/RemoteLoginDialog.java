/*
 * Shows a login dialog for the remote service and hands the entered credentials, or a
 * cancellation, back to the host activity. The host must implement RemoteLoginDialogListener,
 * which onAttach enforces. onCreateDialog builds a MaterialDialog whose button callbacks call that
 * listener. mScreen, set by the caller before the dialog is shown, is passed back unchanged with
 * the credentials. A neutral action opens the service's signup page through an ACTION_VIEW intent.
 */
package com.velsarel.kioskbrowser.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.kioskbrowser.R;

public class RemoteLoginDialog extends DialogFragment {

    private RemoteLoginDialogListener mListener;
    /**
     * Public and set from outside; it is read only when OK is pressed, so a null value at that
     * moment is passed straight to onLoginDialogSubmit.
     */
    public PreferenceScreen mScreen;

    public interface RemoteLoginDialogListener {
        void onLoginDialogSubmit(PreferenceScreen screen, String username, String password);

        void onLoginDialogCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Requests the soft keyboard along with the dialog; getDialog() is already non-null here
        // because onCreateDialog has run.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCancel(DialogInterface dialog){
        // Cancelling the dialog, such as with the back key, lands here, while the Cancel button
        // goes through onNegative; both report the same cancel event.
        mListener.onLoginDialogCancel();
    }


    // Build the Login dialog.
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // customView's second argument wraps the layout in a scroll view; the layout must contain
        // txt_username and txt_password, which the OK handler looks up.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_login)
                .customView(R.layout.fragment_login, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText mUsernameEditText = (EditText) dialog.findViewById(R.id.txt_username);
                        EditText mPasswordEditText = (EditText) dialog.findViewById(R.id.txt_password);
                        // Values are passed as typed, with no trimming or empty check; an empty
                        // field yields "".
                        String username = mUsernameEditText.getText().toString();
                        String password = mPasswordEditText.getText().toString();
                        mListener.onLoginDialogSubmit(mScreen, username, password);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String signupURL = "https://www.remote-service.example/remote/signup.php";
                        // The URL goes to whatever activity handles ACTION_VIEW for it, normally a
                        // browser; if none exists, startActivity throws ActivityNotFoundException.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signupURL)));
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mListener.onLoginDialogCancel();
                    }
                })
                .build();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as RemoteLoginDialogListener so we can send events to it
            mListener = (RemoteLoginDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement RemoteLoginDialogListener");
        }
    }
}
