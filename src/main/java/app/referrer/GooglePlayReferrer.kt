/*
 * Reads the Google Play install referrer and reports it to the server through CallApiTask, then
 * records in AccountUtil that the referrer has been handled. fetchInstallReferrer first sends a
 * log entry, then builds the client and connects. The rest happens later, in the listener
 * callback, which uses the same referrerClient field to read the details and then end the
 * connection.
 */
package app.referrer

import android.content.Context
import app.account.AccountUtil
import app.account.CallApiTask
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class GooglePlayReferrer {
    /**
     * Assigned in fetchInstallReferrer before startConnection, so the listener always sees an
     * initialized client.
     */
    private lateinit var referrerClient: InstallReferrerClient
    fun fetchInstallReferrer(context:Context) {

        //update log
        val log= arrayOf(AccountUtil.getInstance().cachedToken, "101")
        // Sent before any connection attempt, so this entry goes out even when the referrer cannot
        // be read.
        CallApiTask.start("CM_GooglePlayInstRef", null,"lua",*log)


        // A new client is built on every call and replaces any earlier one in the field.
        referrerClient = InstallReferrerClient.newBuilder(context).build()

        //read inst ref, exceptions are ignored
        try {
            // The listener runs asynchronously, so this try only covers exceptions thrown by
            // startConnection itself.
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(i: Int) {
                    // The token is read again when the callback runs and may differ from the one
                    // sent in the first log entry.
                    val mToken =
                        AccountUtil.getInstance().cachedToken
                    // Any other response code leaves the checked flag unsaved.
                    when (i) {
                        //0: connection established
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                val response: ReferrerDetails =
                                    referrerClient.installReferrer

                                val referrerUrl: String =
                                    response.installReferrer
                                val referrerClickTime =
                                    response.referrerClickTimestampSeconds
                                val appInstallTime =
                                    response.installBeginTimestampSeconds
                                val instantExperienceLaunched =
                                    response.googlePlayInstantParam

                                //update REFSA to server
                                CallApiTask.start("CM_GooglePlayInstRef", null,"lua",mToken,"110","referrerUrl: $referrerUrl")
                                // The flag below is saved only if both report calls return without
                                // throwing.
                                CallApiTask.start("CM_GooglePlayInstRef", null,"refsa",mToken,referrerUrl)

                                //mark inst ref processed

                                AccountUtil.getInstance().saveBoolean(
                                    context,
                                    "googlePlayInstallReferrerChecked",
                                    true
                                )
                            } catch (e: Exception) {
                            }
                        }

                        //2: feature not supported, mark inst ref processed
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            // Storing true here treats an unsupported Play Store the same as a
                            // successful read.
                            AccountUtil.getInstance().saveBoolean(
                                context,
                                "googlePlayInstallReferrerChecked",
                                true
                            )
                        }
                    }
                    // The result is handled, so the connection to the referrer service is ended.
                    referrerClient.endConnection()
                }

                // A disconnect triggers nothing here.
                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        } catch (e: Exception) {
        }

    }
}
