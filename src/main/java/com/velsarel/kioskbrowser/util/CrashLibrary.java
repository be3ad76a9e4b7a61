/*
 * Forwards a log line to ObjectBoxJobIntentService as a LogEntry stamped with the current time,
 * with the text "tag | message". Priority is ignored, and any exception is swallowed so logging
 * never throws.
 */
package com.velsarel.kioskbrowser.util;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.model.LogEntry;
import com.velsarel.kioskbrowser.service.ObjectBoxJobIntentService;

import java.util.Date;

public final class CrashLibrary
{
    public static void log(int priority, String tag, String message)
    {
        try
        {
            ObjectBoxJobIntentService.log(KioskBrowser.getInstance().getApplicationContext(),
                    new LogEntry(0, new Date(), tag + " | " + message), false);
        }
        catch (Exception ignored)
        {
        }
    }
}
