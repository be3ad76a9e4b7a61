/*
 * Test helper: JobIntentService hands its work to JobScheduler, whose Robolectric shadow keeps the
 * job but drops the work item. This shadow also keeps each work item's intent, and run() hands the
 * intents enqueued for a service to its onHandleWork, as the scheduled job would.
 */
package com.velsarel.kioskbrowser.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Intent> intents = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (intents) {
            intents.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /**
     * Forgets the recorded work, and the job schedulers JobIntentService keeps from the earlier
     * tests' applications, so that new work reaches this shadow.
     */
    @Resetter
    public static void reset() {
        synchronized (intents) {
            intents.clear();
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /** The intents enqueued for a service and not run yet. */
    public static List<Intent> pending(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        synchronized (intents) {
            for (Intent intent : intents) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                    found.add(intent);
            }
        }
        return found;
    }

    /** Runs the work enqueued for a service in one service instance; returns how many items ran. */
    public static int run(Class<? extends JobIntentService> service) throws Exception {
        List<Intent> work = pending(service);
        synchronized (intents) {
            intents.removeAll(work);
        }
        if (work.isEmpty()) return 0;
        ServiceController<? extends JobIntentService> controller = Robolectric.buildService(service).create();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent intent : work) onHandleWork.invoke(controller.get(), intent);
        controller.destroy();
        return work.size();
    }
}
