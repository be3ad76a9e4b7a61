/*
 * Creates the kiosk storage root on a background thread. Only once the root exists does it create
 * the subdirectories for screensaver, custom denied page, custom error page, local content and
 * screenshots. Paths come from StorageHelper. Arguments passed to execute are ignored.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.os.AsyncTask;

import com.velsarel.kioskbrowser.helper.StorageHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class CreateDirectoryStructureAsync extends AsyncTask<String, Integer, Boolean>
{
    /**
     * Held weakly so a running task doesn't keep a finished activity alive; get() returns null
     * once the context is collected, and that null is passed on to StorageHelper.
     */
    private WeakReference<Context> contextRef;


    public CreateDirectoryStructureAsync(Context context)
    {
        contextRef = new WeakReference<>(context);

    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        try
        {
            File f = new File(StorageHelper.getKioskStorageDirectory(contextRef.get(), StorageHelper.ROOTDIR));
            if (!f.exists())
            {
                // mkdir creates only the last path element and returns false on failure; the
                // result is ignored, so the existence check below decides what happens next.
                f.mkdir();
            }
            // Each block re-checks the root, so if it couldn't be created every subdirectory is
            // skipped.
            if (f.exists())
            {
                File subDir = new File(StorageHelper.getKioskStorageDirectory(contextRef.get(), StorageHelper.SCREENSAVER));
                if (!subDir.exists())
                {
                    subDir.mkdir();
                }
            }
            if (f.exists())
            {
                File subDir = new File(StorageHelper.getKioskStorageDirectory(contextRef.get(), StorageHelper.CUSTOM_DENIED_PAGE));
                if (!subDir.exists())
                {
                    subDir.mkdir();
                }
            }
            if (f.exists())
            {
                File subDir = new File(StorageHelper.getKioskStorageDirectory(contextRef.get(), StorageHelper.CUSTOM_ERROR_PAGE));
                if (!subDir.exists())
                {
                    subDir.mkdir();
                }
            }
            if (f.exists())
            {
                File subDir = new File(StorageHelper.getKioskStorageDirectory(contextRef.get(), StorageHelper.LOCAL_CONTENT));
                if (!subDir.exists())
                {
                    subDir.mkdir();
                }
            }
            if (f.exists())
            {
                File subDir = new File(StorageHelper.getKioskStorageDirectory(contextRef.get(), StorageHelper.SCREENSHOTS));
                if (!subDir.exists())
                {
                    subDir.mkdir();
                }
            }

        }
        catch (Exception ignored)
        {
        }
        // Always true, even when creation failed or threw, and onPostExecute does nothing, so
        // callers get no failure signal.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {


    }


}
