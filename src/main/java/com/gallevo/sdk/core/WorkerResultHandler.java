/*
 * Runs an UploaderTask on the coroutine Job that arrives as the callback result. Only a SUCCESS
 * outcome stores the current time as the last upload job timestamp. A result that is not a kotlinx
 * Job makes the cast throw ClassCastException.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.services.GallevoWorker;

public class WorkerResultHandler implements ResultCallback {

    public Context context;

    public WorkerResultHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(Object result) {
        UploaderTask task = new UploaderTask(context);
        if (task.runJob((kotlinx.coroutines.Job) result)== GallevoWorker.TaskOutcome.SUCCESS){
            GallevoSharedPreferences.getInstance(context)
                    .setLastUploadJobTimestamp(Clock.now());
        }
    }

}
