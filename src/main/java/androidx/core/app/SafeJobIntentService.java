/*
 * JobIntentService that survives the platform's failures around its job queue. On some Android
 * versions JobParameters.dequeueWork throws a SecurityException and completeWork an
 * IllegalArgumentException when the system has already stopped the job. This class sits in
 * androidx.core.app to reach the package-private dequeueWork and work item: a failed dequeue ends
 * the current batch instead of crashing the process, and a failed completion is only logged.
 */
package androidx.core.app;

import android.content.Intent;
import android.util.Log;

public abstract class SafeJobIntentService extends JobIntentService {

    private static final String TAG = "SafeJobIntentService";

    @Override
    GenericWorkItem dequeueWork() {
        final GenericWorkItem work;
        try {
            work = super.dequeueWork();
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "dequeueWork failed", e);
            return null;
        }
        if (work == null) {
            return null;
        }
        return new GenericWorkItem() {
            @Override
            public Intent getIntent() {
                return work.getIntent();
            }

            @Override
            public void complete() {
                try {
                    work.complete();
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "completeWork failed", e);
                }
            }
        };
    }
}
