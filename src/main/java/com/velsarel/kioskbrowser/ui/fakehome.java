/*
 * Empty home screen. AppState.makePreferred enables it for a moment and starts a HOME intent, so
 * the system sees a new home candidate and forgets the remembered HOME choice; it then disables it
 * again. The activity itself only finishes.
 */
package com.velsarel.kioskbrowser.ui;

import android.app.Activity;
import android.os.Bundle;

public class fakehome extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
