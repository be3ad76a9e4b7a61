/*
 * Shows a checklist dialog of the permissions the kiosk needs, marks each one as granted or
 * missing, and labels the positive button with the number still missing. Each press of that button
 * either requests the missing runtime permissions or opens one system screen for overlay,
 * write-settings or device-admin access, and the dialog stays open while it does.
 * verifyPermissions recounts and repaints the list when the dialog is created and on every resume,
 * so returning from a settings screen updates it. When nothing is outstanding the dialog closes
 * itself unless preventAutoDismiss is set, and every close path notifies the optional listener.
 */
package com.velsarel.kioskbrowser.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.receiver.AdminReceiver;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PermissionsDialog extends DialogFragment {

    /**
     * Optional callback, null-checked before every use; it fires on Cancel, on a positive press
     * that launches nothing, and on auto-dismiss.
     */
    public PermissionsDialogListener mListener;
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Reset at the start of each verifyPermissions pass, then raised once per missing item whose
     * icon view exists; it sets the button label and decides auto-dismiss.
     */
    private int outstandingCount = 0;
    /**
     * Passed unchanged to Permissions.getPermissionsList, which decides which runtime permissions
     * are still requested.
     */
    public boolean ignoreNagPreference;

    /**
     * When true, the dialog stays open showing the Close label even after every item is granted.
     */
    public boolean preventAutoDismiss = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflating with a null root is enough here because the AlertDialog supplies the parent
        // through setView.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.fragment_permissions, null);

        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.app_name) + ' ' + getString(R.string.dialog_permissions))
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.permissions_accept, (dialog1, id) -> {
                })
                .setNegativeButton(android.R.string.cancel, (dialog12, id) -> {
                    // Cancel requests nothing; it only closes the dialog and notifies the
                    // listener.
                    dismiss();
                    if (mListener != null) mListener.onPermissionsDialogClose();
                })
                .create();

        // The builder gets an empty positive listener, and the real click handler is attached here
        // once the dialog is shown and the button exists. Replacing the handler skips
        // AlertDialog's automatic dismiss on click, so the dialog stays open while system screens
        // are up.
        dialog.setOnShowListener(dialogInterface -> {
            Button b = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {

                List<String> listPermissionsNeeded = new ArrayList<>();
                // Fills listPermissionsNeeded with the runtime permissions that are still needed.
                Permissions.getPermissionsList(requireActivity(), requireActivity(), listPermissionsNeeded, ignoreNagPreference);

                // requestInProgress makes sure each click launches at most one request or screen,
                // and dismiss stays true only if nothing was launched. For example, with camera
                // and overlay both missing, the first click requests camera only; after that is
                // granted, the next click opens the overlay screen.
                boolean requestInProgress = false;
                boolean dismiss = true;

                // request runtime permissions
                if (listPermissionsNeeded.size() > 0) {
                    // The result of this request goes to the host activity, not to this fragment.
                    ActivityCompat.requestPermissions(requireActivity(), listPermissionsNeeded.toArray(new String[0]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    dismiss = false;
                    requestInProgress = true;
                }

                // request non-runtime permissions
                do { // single-pass loop so that break can skip the remaining checks

                    // Direct-to-TV devices skip the special permissions here, just as
                    // verifyPermissions does not show them there.
                    if (Misc.isDirectToTV(requireActivity())) {
                        break;
                    }

                    if (!Permissions.hasDrawOverlayPermissions(requireActivity()) && !requestInProgress) {
                        Toast.makeText(requireActivity(), getString(R.string.overlay_permission_notice), Toast.LENGTH_LONG).show();
                        // Paired with the setActivityLaunched call posted below, which runs 2000
                        // ms after the settings screen is started.
                        KioskBrowser.setActivityLaunching();
                        // open the overlay permission settings after the explanatory toast
                        @SuppressLint("InlinedApi") Intent request = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + requireActivity().getPackageName())) : null;
                        startActivity(request);

                        try {
                            // mark the activity launch as finished after a delay
                            final Handler handler = new Handler();
                            // The no-argument Handler binds to the calling thread's Looper; this
                            // click handler runs on the main thread.
                            handler.postDelayed(KioskBrowser::setActivityLaunched, 2000);
                        } catch (Exception e) {
                            Timber.d(e);
                        }

                        requestInProgress = true;
                        dismiss = false;
                    }

                    if (!Permissions.hasWriteSettingsPermissions(requireActivity()) && !requestInProgress) {
                        // If the settings screen cannot be started, the exception is logged and a
                        // failure toast is shown, but the step still counts as in progress, so the
                        // dialog stays open.
                        try {
                            Toast.makeText(requireActivity(), getString(R.string.write_system_settings_permission_notice), Toast.LENGTH_LONG).show();
                            KioskBrowser.setActivityLaunching();
                            // open the write settings permission screen after the explanatory toast
                            @SuppressLint("InlinedApi") Intent request = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName())) : null;
                            startActivity(request);

                            try {
                                // mark the activity launch as finished after a delay
                                final Handler handler = new Handler();
                                handler.postDelayed(KioskBrowser::setActivityLaunched, 2000);
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                        } catch (Exception e) {
                            Timber.d(e);
                            Toast.makeText(requireActivity(), getString(R.string.write_system_settings_permission_notice_fail), Toast.LENGTH_LONG).show();
                        }

                        requestInProgress = true;
                        dismiss = false;
                    }

                    // This is the last step, so it does not set requestInProgress. It is skipped
                    // on ChromeOS and while another request is already running.
                    if (!DeviceOwner.isDeviceAdmin(requireActivity()) && !requestInProgress && !Misc.isRunningChromeOS()) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(requireActivity(), AdminReceiver.class));
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_permission_notice));
                        KioskBrowser.setActivityLaunching();
                        // The activity result is not handled in this class; the admin state is
                        // read again in onResume.
                        startActivityForResult(intent, 100);
                        try {
                            // mark the activity launch as finished after a delay
                            final Handler handler = new Handler();
                            handler.postDelayed(KioskBrowser::setActivityLaunched, 2000);
                        } catch (Exception e) {
                            Timber.d(e);
                        }

                        dismiss = false;
                    }

                } while(false);

                //Dismiss once everything is OK.
                if (dismiss){
                    // Reached only when no request or screen was launched on this click.
                    dismiss();
                    if (mListener != null) mListener.onPermissionsDialogClose();
                }
            });
        });

        // At this point getDialog() still returns null, so this call only resets the count; the
        // icons and label are refreshed in onResume.
        verifyPermissions();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the dialog first appears and each time the user returns from a permission
        // screen, so icons, count and auto-close follow the latest grants.
        verifyPermissions();
    }

    /**
     * Recounts missing items and updates the icons, the positive button label and, when nothing is
     * outstanding, closes the dialog.
     */
    private void verifyPermissions() {
        outstandingCount = 0;

        if (getDialog() == null)
            return;

        // Fine and coarse location share one icon: each missing one adds to the count, and the
        // icon ends up showing the coarse result.
        setImageState(R.id.imgPermLocation, Manifest.permission.ACCESS_FINE_LOCATION);
        setImageState(R.id.imgPermLocation, Manifest.permission.ACCESS_COARSE_LOCATION);
        setImageState(R.id.imgPermCamera, Manifest.permission.CAMERA);
        setImageState(R.id.imgPermMicrophone, Manifest.permission.RECORD_AUDIO);
        setImageState(R.id.imgPermPhone, Manifest.permission.READ_PHONE_STATE);
        // Bluetooth scan and connect exist as runtime permissions only from Android 12 (API 31),
        // so their rows stay hidden below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setImageState(R.id.imgPermBluetoothScan, Manifest.permission.BLUETOOTH_SCAN);
            setImageState(R.id.imgPermBluetoothConnect, Manifest.permission.BLUETOOTH_CONNECT);

            // show the Bluetooth permission rows on Android 12 and newer
            RelativeLayout rlPermBluetoothConnect = getDialog().findViewById(R.id.rlPermBluetoothConnect);
            RelativeLayout rlPermBluetoothScan = getDialog().findViewById(R.id.rlPermBluetoothScan);
            if (null != rlPermBluetoothConnect)
                rlPermBluetoothConnect.setVisibility(View.VISIBLE);
            if (null != rlPermBluetoothScan)
                rlPermBluetoothScan.setVisibility(View.VISIBLE);
        }

        // Overlay, write-settings and device-admin rows are checked only when the device is not
        // direct-to-TV, matching the click handler.
        if (!Misc.isDirectToTV(requireActivity())) {
            setImageStateOverlays();
            setImageStateWriteSettings();
            setImageStateDeviceAdmin();
        }

        Dialog dialog = getDialog();
        // With two items missing, the label is permissions_accept_count formatted with "2".
        if (outstandingCount > 0) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.permissions_accept_count, String.valueOf(outstandingCount)));
        } else {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.permissions_close);
            // Closing here also closes the dialog when it is first resumed if everything was
            // already granted.
            if (!preventAutoDismiss) {
                dismiss();
                if (mListener != null) mListener.onPermissionsDialogClose();
            }
        }
    }

    /**
     * Only items whose icon view exists are counted. Any exception is logged and swallowed, which
     * leaves both the icon and the count unchanged.
     */
    private void setImageState(int imageId, String permission) {
        try {
            ImageView iv = getDialog().findViewById(imageId);
            if (ContextCompat.checkSelfPermission(requireActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                if (null != iv) {
                    outstandingCount++;
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_cancel_24dp));
                }
            } else {
                if (null != iv) {
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_checkbox_marked_circle_24dp));
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Works like setImageState, but checks overlay access through Permissions instead of a runtime
     * permission.
     */
    private void setImageStateOverlays() {
        try {
            ImageView iv = getDialog().findViewById(R.id.imgPermOverlay);
            if (!Permissions.hasDrawOverlayPermissions(requireActivity())) {
                if (null != iv) {
                    outstandingCount++;
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_cancel_24dp));
                }
            } else {
                if (null != iv) {
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_checkbox_marked_circle_24dp));
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    private void setImageStateWriteSettings() {
        // getDialog() is non-null here because verifyPermissions returns early otherwise.
        ImageView iv = getDialog().findViewById(R.id.imgPermSystemSettings);
        try {
            if (!Permissions.hasWriteSettingsPermissions(requireActivity())) {
                if (null != iv) {
                    outstandingCount++;
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_cancel_24dp));
                }
            } else {
                if (null != iv) {
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_checkbox_marked_circle_24dp));
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    private void setImageStateDeviceAdmin() {
        // Counts device-admin status against the same outstanding total as the other rows.
        ImageView iv = getDialog().findViewById(R.id.imgPermDeviceAdmin);
        try {
            if (!DeviceOwner.isDeviceAdmin(requireActivity())) {
                if (null != iv) {
                    outstandingCount++;
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_cancel_24dp));
                }
            } else {
                if (null != iv) {
                    iv.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_checkbox_marked_circle_24dp));
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }


}
