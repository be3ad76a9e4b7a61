/*
 * Test helper: Robolectric's JobScheduler keeps the job but drops the work that
 * JobIntentService.enqueueWork hands to it, and never runs it. This shadow keeps each enqueued
 * intent, and run() hands it to its service's onHandleWork as the system would (the helper sits in
 * androidx.core.app to reach that protected method).
 */
package androidx.core.app;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> queue = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            queue.add(new Intent(work.getIntent()).setComponent(job.getService()));
        }
        return super.enqueue(job, work);
    }

    /** Drops the queued work, and the work enqueuers that hold an earlier test's JobScheduler. */
    public static void clear() {
        synchronized (queue) {
            queue.clear();
        }
        synchronized (JobIntentService.sLock) {
            JobIntentService.sClassWorkEnqueuer.clear();
        }
    }

    /** The intents enqueued for the service and not run yet. */
    public static List<Intent> pending(Class<? extends JobIntentService> service) {
        List<Intent> found = new ArrayList<>();
        synchronized (queue) {
            for (Intent intent : queue) {
                if (intent.getComponent().getClassName().equals(service.getName())) found.add(intent);
            }
        }
        return found;
    }

    /** Runs the work enqueued for the service, oldest first, on this thread; returns how many. */
    public static int run(Class<? extends JobIntentService> service) {
        List<Intent> work = pending(service);
        synchronized (queue) {
            queue.removeAll(work);
        }
        for (Intent intent : work) {
            ServiceController<? extends JobIntentService> controller = Robolectric.buildService(service, intent).create();
            controller.get().onHandleWork(intent);
            controller.destroy();
        }
        return work.size();
    }
}
