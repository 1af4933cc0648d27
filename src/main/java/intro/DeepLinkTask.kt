/*
 * Only the first URL given to execute is fetched, with redirects off so the first reply's Location
 * header is read instead of followed; a failure or a reply without that header yields null and
 * nothing is handled. handleDeepLink uses only the link's taskId parameter.
 */
package intro

import android.net.Uri
import android.os.AsyncTask
import app.account.AccountUtil
import java.net.HttpURLConnection
import java.net.URL

/**
 * Resolves a tracking link in the background to the deep link it redirects to, then handles that
 * link. A handled link's task id is kept as AccountUtil's pendingTaskId, which the earn tab sends with
 * "micTActive" and then clears.
 */
class DeepLinkTask : AsyncTask<String, Void, String?>() {

    override fun doInBackground(vararg urls: String): String? = try {
        val connection = URL(urls[0]).openConnection() as HttpURLConnection
        // If redirects were followed, the headers read would be the last reply's.
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        location
    } catch (e: Exception) {
        null
    }

    override fun onPostExecute(result: String?) {
        if (result != null) handleDeepLink(result)
    }

    companion object {
        @JvmStatic
        fun handleDeepLink(url: String) {
            Uri.parse(url).getQueryParameter("taskId")?.let { AccountUtil.instance.setPendingTaskId(it) }
        }
    }
}
