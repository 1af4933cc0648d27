package com.ixmemex.coinbit.network.messaging

import android.content.Context
import android.os.Looper
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.account.AccountUtil
import app.account.CallApiTask
import com.ixmemex.coinbit.features.earn.ServerAPIHandler

class MyWorker (appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    companion object {
        private const val tag = "CM_MyWorker"
    }

    /**
     * A data message means the account changed on the server, so its balance and tasks are asked
     * for again; the reply is stored by ServerAPIHandler. Always reports success, so WorkManager
     * never retries this work.
     */
    override fun doWork(): Result {
        Log.d(tag, "Performing long running task in scheduled job")
        val token = AccountUtil.instance.loadToken(applicationContext)
        if (token.isNotEmpty()) {
            val coinFirst = AccountUtil.instance.isCoinFirst(applicationContext).toString()
            CallApiTask.start(tag, ServerAPIHandler(applicationContext, Looper.getMainLooper(), null, null), "ba", token, "0", coinFirst)
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }
}
