/*
 * Every intent goes through start, which launches it only if some app can handle it. When no
 * browser, store or mail app is present, the call silently does nothing.
 */
package app.format

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixmemex.coinbit.R

/** Opens links, the store page, the share sheet and the mail app. */
object IntentUtil {
    private const val storeUrl = "https://play.google.com/store/apps/details?id=com.ixmemex.coinbit"

    /** Skipped when the link or context is missing or nothing can open the link. */
    fun openUrl(link: String?, context: Context?) {
        if (link == null || context == null) return
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    fun rateApp(context: Context) = openUrl(storeUrl, context)

    fun inviteFriends(context: Context) {
        // The shared text is just the store link; the chooser lets the user pick the target app
        // each time.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, storeUrl)
        start(context, Intent.createChooser(send, context.getString(R.string.share_to)))
    }

    fun sendEmail(context: Context, address: String, subject: String, body: String) {
        // A mailto URI with ACTION_SENDTO targets apps that handle mail rather than every share
        // target.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body)
        start(context, mail)
    }

    private fun start(context: Context, intent: Intent) {
        if (intent.resolveActivity(context.packageManager) != null) {
            // NEW_TASK lets a context that is not an activity, such as the application, start the
            // activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
