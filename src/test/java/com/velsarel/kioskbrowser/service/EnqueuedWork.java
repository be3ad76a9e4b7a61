/*
 * Test shadow of the job scheduler that keeps the work items the app enqueues for its
 * JobIntentServices, so that a test can hand each intent to the service as the system would.
 */
package com.velsarel.kioskbrowser.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    public static final List<Intent> intents = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        intents.add(work.getIntent());
        return super.enqueue(job, work);
    }
}
