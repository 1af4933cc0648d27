package intro

import android.net.Uri
import android.os.AsyncTask
import java.net.HttpURLConnection
import java.net.URL

/**
 * Resolves a tracking link in the background to the deep link it redirects to, then handles that
 * link. A handled link leaves its task id for the home screen.
 */
class DeepLinkTask : AsyncTask<String, Void, String?>() {

    override fun doInBackground(vararg urls: String): String? = try {
        val connection = URL(urls[0]).openConnection() as HttpURLConnection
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
        /** The task id of the last deep link, until the home screen takes it. */
        @JvmStatic
        var pendingTaskId: String? = null

        @JvmStatic
        fun handleDeepLink(url: String) {
            pendingTaskId = Uri.parse(url).getQueryParameter("taskId") ?: pendingTaskId
        }
    }
}
