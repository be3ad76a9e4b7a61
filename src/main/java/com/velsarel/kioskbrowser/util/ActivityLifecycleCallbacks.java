/*
 * Tracks the most recent activity that was created, started or resumed, and logs each lifecycle
 * callback through Timber. Pause, save, stop and destroy only log, so the tracked reference
 * survives them. getActivity therefore returns the last activity seen, which may already be
 * stopped or destroyed.
 */
package com.velsarel.kioskbrowser.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import timber.log.Timber;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Overwritten on create, start and resume and never cleared, so it can keep a destroyed
     * activity reachable.
     */
    private Activity mCurrentActivity;

    @Override
    public void onActivityCreated(final Activity activity, final Bundle bundle)
    {
        mCurrentActivity = activity;
        Timber.d("onCreate(Bundle)");
    }

    @Override
    public void onActivityStarted(final Activity activity)
    {
        mCurrentActivity = activity;
        Timber.d("onStart() %s", activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(final Activity activity)
    {
        mCurrentActivity = activity;
        Timber.d("onResume() %s", activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(final Activity activity)
    {
        Timber.d("onPause() %s", activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState)
    {
        Timber.d("onSaveInstanceState(Bundle) %s", activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(final Activity activity)
    {
        Timber.d("onStop() %s", activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(final Activity activity)
    {
        Timber.d("onDestroy() %s", activity.getClass().getName());
    }


    /**
     * Returns null until the first create, start or resume callback has arrived.
     */
    public Activity getActivity()
    {
        return mCurrentActivity;
    }


}
