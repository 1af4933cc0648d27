/*
 * WorkManager worker, enqueued as a one-time request by the messaging service for each push with a
 * data payload; it only logs and reports success.
 */
package com.ixmemex.coinbit.network.messaging

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker (appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    companion object {
        private const val tag = "CM_MyWorker"
    }

    /**
     * Returning success tells WorkManager not to retry this request.
     */
    override fun doWork(): Result {
        Log.d(tag, "Performing long running task in scheduled job")


        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }
}
