/*
 * Shows a password entry dialog with an on-screen digit pad, closes it after a countdown, and
 * reports the typed text back to the hosting activity. The host must implement
 * EnterPasswordDialogListener, which is checked in onAttach, and must supply "type" and
 * "showPasswordHint" arguments before onCreate runs. onCreateDialog builds the AlertDialog, starts
 * the countdown and wires the pad. While the fragment is resumed, a repeating 700 ms runnable may
 * broadcast a request to close system dialogs. Every exit path (destroy, dismiss and cancel) goes
 * through stopTimers, and stop cancels both too, so neither the runnable nor the countdown
 * outlives the dialog; a later resume starts the countdown again from its full time.
 */
package com.velsarel.kioskbrowser.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import timber.log.Timber;

/**
 * Only the OK button and the long presses on clear and keyboard send anything to the host;
 * cancelling or timing out reports nothing.
 */
public class EnterPasswordDialog extends DialogFragment {

    // Password Pad
    Button mPinPad0;
    Button mPinPad1;
    Button mPinPad2;
    Button mPinPad3;
    Button mPinPad4;
    Button mPinPad5;
    Button mPinPad6;
    Button mPinPad7;
    Button mPinPad8;
    Button mPinPad9;
    Button mPinPadClear;
    ImageButton mPinKeyboard;
    /**
     * Read from the arguments in onCreate; when false, the hint label is replaced with the plain
     * password string.
     */
    private Boolean showPasswordHint = true;
    boolean passwordInputHasFocus = false;
    /**
     * Set in onCreate; when true it selects the longer countdown and suppresses the per-second
     * label updates.
     */
    boolean isDirectToTV = false;

    EditText passwordInput;

    /**
     * Created and started in onCreateDialog, cancelled on stop and started again on resume;
     * stopTimers cancels it and sets it to null, so a later stop or resume skips it.
     */
    private CountDownTimer dialogTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment; dismissRunnable is posted
     * and removed only through this instance.
     */
    private Handler handler = new Handler();
    /**
     * Repeats every 700 ms for as long as the fragment is added and has a dialog; once either
     * check fails it stops rescheduling itself.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isAdded() && getDialog() != null) {
                    // Only close system dialogs when the app is not in standalone mode
                    if (!preferencesHelper.inStandaloneMode() && preferencesHelper.aggressivelyHideSystemDialogs() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        // The broadcast is only attempted on versions below Android 12 (S).
                        requireActivity().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }

                    // Rescheduling from inside run() keeps the loop going until stopTimers removes
                    // it; if the broadcast throws, the catch skips this line and the loop ends.
                    handler.postDelayed(this, 700); //reschedule
                }
            } catch (Exception ignored) {
            }

        }
    };
    /**
     * Assigned from the host activity in onAttach and cleared in onDestroy; the click handlers
     * call it without a null check.
     */
    private EnterPasswordDialogListener mListener;
    /**
     * Value from the arguments, passed unchanged to onPasswordDialogPositiveClick so the host can
     * tell requests apart.
     */
    private int type;
    private PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDirectToTV = Misc.isDirectToTV(requireActivity());
        // A missing "type" reads as 0 and a missing "showPasswordHint" as false; a null arguments
        // bundle throws here.
        type = getArguments().getInt("type");
        showPasswordHint = getArguments().getBoolean("showPasswordHint");
        KioskBrowser.setActivityLaunched();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the close-system-dialogs loop 700 ms after each resume; onStop removes it again.
        handler.postDelayed(dismissRunnable, 700);
        // The countdown, which onStop cancelled, starts again from its full time.
        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer.start();
        }

        // Clears anything typed before the pause; passwordInput stays null until onCreateDialog
        // has run.
        if (getDialog() != null && passwordInput != null) {
            // Reset the password input
            passwordInput.setText("");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The countdown is cancelled here but kept, so the next resume starts it again.
        handler.removeCallbacks(dismissRunnable);
        if (dialogTimer != null) {
            dialogTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimers();
        mListener = null;
    }

    /**
     * Repeated calls do nothing extra: removing a runnable that is not posted has no effect, and
     * the timer is nulled after it is cancelled. This lets onDestroy, dismiss and cancel all
     * call it.
     */
    private void stopTimers()
    {
        handler.removeCallbacks(dismissRunnable);

        if (dialogTimer != null) {
            dialogTimer.cancel();
            dialogTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Close other system dialogs
        if (!preferencesHelper.inStandaloneMode() && preferencesHelper.aggressivelyHideSystemDialogs() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Sent once on every pause under the same conditions as dismissRunnable, which keeps
            // running until the fragment stops.
            requireActivity().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once so that each tick only concatenates strings.
        String closingIn = getString(R.string.closing_in);

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.fragment_enter_password, null);
        // Buttons set on the builder dismiss the dialog after their handler runs, so tapping the
        // neutral countdown label also closes it without reporting anything.
        builder.setView(view)
                // Add action buttons
                .setTitle(R.string.dialog_enter_password)
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss())

                // Workaround to display the closing in X seconds label in a neutral button
                .setNeutralButton(R.string.closing_in_default, (dialog, id) -> {
                    // We don't do anything here
                })

                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // Send the positive button event back to the host activity
                    EditText editText = ((AlertDialog) dialog).findViewById(R.id.txt_password);
                    // The field is looked up through the dialog. When it is found, its text goes
                    // to the host together with type and is then cleared so it does not remain in
                    // the view.
                    if (editText != null) {
                        String enteredPassword = editText.getText().toString();
                        mListener.onPasswordDialogPositiveClick(enteredPassword, type);
                        editText.setText("");
                    }
                    // Dismissing fires the dismiss listener, which stops the timers.
                    dialog.dismiss();
                });

        AlertDialog dialog = builder.create();
        // Both listeners stop the timers, so neither the countdown nor the runnable fires after
        // the dialog closes by button, back key or timeout.
        dialog.setOnDismissListener(dialogInterface -> stopTimers());
        dialog.setOnCancelListener(dialogInterface -> stopTimers());

        // The value is in milliseconds: 60,000 in direct-to-TV mode and 30,000 otherwise, with a
        // tick every 1,000.
        int timerInMillis = isDirectToTV ? 60 * 1000 : 30 * 1000;

        // Close dialog after X seconds. Update temporary timer text
        dialogTimer = new CountDownTimer(timerInMillis, 1000) {

            public void onTick(long millisUntilFinished) {
                // Don't show the seconds until close if the app is running directly using Android TV
                if (!isDirectToTV) {
                    // Example: with 29,998 ms left, 29.998 rounds to 30 and the minus one gives
                    // 29, so the label starts one below the total number of seconds.
                    int secondsLeft = (int) Math.round((double)millisUntilFinished / 1000) - 1;
                    String newText = closingIn + " " + secondsLeft;
                    // The countdown text is shown on the neutral button; getButton can return null
                    // before the dialog is shown, so that tick is skipped.
                    Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
                    if (neutralButton != null) {
                        neutralButton.setText(newText);
                    }
                }
            }

            // On timeout the field is cleared first so no typed text remains; dismiss then runs
            // the dismiss listener, and any exception is only logged.
            public void onFinish() {
                try {
                    // Clear the text in the password entry before closing
                    EditText passwordTxt = dialog.findViewById(R.id.txt_password);
                    if (passwordTxt != null) {
                        passwordTxt.setText("");
                    }

                    dialog.dismiss();
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
        }.start();

        // This is the same txt_password view that the OK handler and the timeout look up through
        // the dialog.
        passwordInput = view.findViewById(R.id.txt_password);
        TextView passwordHint = view.findViewById(R.id.txt_password_hint);

        passwordInput.setOnFocusChangeListener((view1, hasFocus) -> passwordInputHasFocus = hasFocus);
        if (!showPasswordHint) passwordHint.setText(getResources().getString(R.string.password));
        mPinPad0 = view.findViewById(R.id.buttonPin0);
        mPinPad1 = view.findViewById(R.id.buttonPin1);
        mPinPad2 = view.findViewById(R.id.buttonPin2);
        mPinPad3 = view.findViewById(R.id.buttonPin3);
        mPinPad4 = view.findViewById(R.id.buttonPin4);
        mPinPad5 = view.findViewById(R.id.buttonPin5);
        mPinPad6 = view.findViewById(R.id.buttonPin6);
        mPinPad7 = view.findViewById(R.id.buttonPin7);
        mPinPad8 = view.findViewById(R.id.buttonPin8);
        mPinPad9 = view.findViewById(R.id.buttonPin9);
        mPinPadClear = view.findViewById(R.id.buttonPinClear);
        mPinKeyboard = view.findViewById(R.id.buttonPinKeyboard);
        // Each pad control is optional in the layout; if one is missing, its listeners are simply
        // not set.
        if (mPinPadClear != null) {
            View.OnClickListener buttonClick = v -> passwordInput.setText("");
            mPinPadClear.setOnClickListener(buttonClick);
            // A long press empties the field, dismisses the dialog and notifies the host;
            // returning true consumes the press, so the short-click clear does not also fire.
            mPinPadClear.setOnLongClickListener(v -> {
                // Clear the text in the password entry before closing
                passwordInput.setText("");
                EnterPasswordDialog.this.getDialog().dismiss();
                mListener.onPasswordDialogLongPressClear();
                return true;
            });
        }

        if (mPinKeyboard != null) {
            // The delayed action requests focus before calling showSoftInput because the input
            // method shows only for a focused view; any failure is logged.
            mPinKeyboard.setOnClickListener(clickedButton -> {
                try {
                    if (passwordInput != null) {
                        // Wait briefly before trying to show the keyboard
                        passwordInput.postDelayed(() -> {
                            try {
                                final InputMethodManager imm =
                                        (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                passwordInput.requestFocus();
                                imm.showSoftInput(passwordInput, 0);
                            } catch (Exception e) {
                                Timber.d(e);
                            }

                        }, 100);
                    }
                } catch (Exception ignored) {
                }

            });
            // Works like the clear button's long press but reports
            // onPasswordDialogLongPressKeyboard instead.
            mPinKeyboard.setOnLongClickListener(clickedButton -> {
                // Clear the text in the password entry before closing
                passwordInput.setText("");
                EnterPasswordDialog.this.getDialog().dismiss();
                mListener.onPasswordDialogLongPressKeyboard();
                return true;
            });
        }

        // Appends the pressed button's label, so "12" followed by a press on 3 gives "123". The
        // cursor is then moved to the end so that further input continues after the digits.
        View.OnClickListener buttonClick = v -> {
            Button clickedButton = (Button) v;
            if (passwordInput != null) {
                String passwordText = passwordInput.getText().toString() + clickedButton.getText().toString();
                passwordInput.setText(passwordText);
                try {
                    passwordInput.setSelection(passwordInput.getText().length());
                } catch (Exception ignore) {
                }
            }
        };

        // The digit listener is attached only when all ten digit buttons exist; if any one is
        // missing, the whole pad gets no digit listeners.
        if (mPinPad0 != null && mPinPad1 != null && mPinPad2 != null && mPinPad3 != null &&
                mPinPad4 != null && mPinPad5 != null && mPinPad6 != null && mPinPad7 != null &&
                mPinPad8 != null && mPinPad9 != null) {
            mPinPad0.setOnClickListener(buttonClick);
            mPinPad1.setOnClickListener(buttonClick);
            mPinPad2.setOnClickListener(buttonClick);
            mPinPad3.setOnClickListener(buttonClick);
            mPinPad4.setOnClickListener(buttonClick);
            mPinPad5.setOnClickListener(buttonClick);
            mPinPad6.setOnClickListener(buttonClick);
            mPinPad7.setOnClickListener(buttonClick);
            mPinPad8.setOnClickListener(buttonClick);
            mPinPad9.setOnClickListener(buttonClick);
        }

        // Create the AlertDialog object and return it
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time with a ClassCastException that names the host when it does not
            // implement the listener.
            mListener = (EnterPasswordDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement EnterPasswordDialogListener");
        }
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface EnterPasswordDialogListener {
        /**
         * Receives the typed text and the type argument when OK is pressed, before the field is
         * cleared.
         */
        void onPasswordDialogPositiveClick(String enteredPassword, int type);

        /**
         * Called after a long press on clear or on keyboard respectively, once the dialog has been
         * dismissed.
         */
        void onPasswordDialogLongPressClear();
        void onPasswordDialogLongPressKeyboard();
    }


}
