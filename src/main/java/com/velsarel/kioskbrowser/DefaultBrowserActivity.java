/*
 * Handles a URL sent to the app as a browser, shows the licensed-feature notice, brings up the UI
 * activity and asks it to load the URL. If the UI activity is already running, the load event is
 * posted at once. Otherwise it is posted after two seconds so the activity can start and register
 * first. The activity always finishes right away.
 */
package com.velsarel.kioskbrowser;

import android.os.Bundle;
import android.os.Handler;

import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.util.AppState;

import org.greenrobot.eventbus.EventBus;

public class DefaultBrowserActivity extends KBAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LicenceHelper licenceHelper = LicenceHelper.getInstance();

        final String url = getIntent().getDataString();

        licenceHelper.showLicensedFeatureNotice(this, getString(R.string.default_browser_intent));

        if (url != null) {
            AppState.launchUIActivity(this);
            if (KioskBrowser.isUIActivityRunning()) {
                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_LOAD_URL_FROM_MESSAGE, url));
            } else {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_LOAD_URL_FROM_MESSAGE, url));
                }, 2000);    // Allow time for the UI activity to launch
            }
        }

        finish();
    }
}
