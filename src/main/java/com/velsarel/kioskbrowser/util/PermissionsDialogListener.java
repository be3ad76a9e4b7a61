/*
 * Callback that the permissions dialog fires whenever it closes.
 */
package com.velsarel.kioskbrowser.util;

public interface PermissionsDialogListener {
    void onPermissionsDialogClose();
}
