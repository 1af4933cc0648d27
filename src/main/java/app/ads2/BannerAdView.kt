/*
 * Shows one ad from a JSON object as a clickable image and reports its use to a server through
 * CallApiTask. bindAd stores the ad, creates the icon, loads the image and sends an impression
 * call. A click sends the same call with an extra "1" argument and opens the ad's url in a viewing
 * app. onLayout places the icon and posts a text report of the view's geometry.
 */
package app.ads2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.account.AccountUtil
import app.account.CallApiTask
import com.bumptech.glide.Glide
import com.squareup.picasso.Picasso
import org.json.JSONObject

class BannerAdView(context: Context) : ViewGroup(context) {

    var icon: ImageView? = null
    var displayedAd: JSONObject? = null

    /**
     * Requires bindAd to have run first, since displayedAd and the captured url both come from it;
     * an ad without an id reports "0".
     */
    private fun onIconClick(clickUrl: String?, v: View?) {
        CallApiTask.start("CM_DackAdView", null, "imp", AccountUtil.getInstance().cachedToken,
            displayedAd!!.optString("id", "0"), "1")
        openUrl(clickUrl!!, context)
    }

    private fun openUrl(url: String, context: Context) {
        val uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(uri)
        // A link no installed app can open is skipped.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent);
        }
    }

    fun bindAd(displayedAd: JSONObject) {
        this.displayedAd = displayedAd
        val iconUrl: String = displayedAd.optString("img", "")
        val clickUrl: String = displayedAd.optString("url", "")
        icon = ImageView(context)
        // Only a ".gif" found after index 0 goes to Glide. So "x/a.gif" uses Glide, while a url
        // starting with ".gif" or not containing it uses Picasso.
        if (iconUrl.indexOf(".gif", 0) > 0) {
            Glide.with(this).load(iconUrl).into(icon!!)
        } else {
            Picasso.get().load(iconUrl).into(icon);
        }
        // Each bindAd call adds another ImageView, and icon then refers only to the newest one.
        this.addView(icon)
        setOnClickListener(OnClickListener { v -> onIconClick(clickUrl, v) })

        CallApiTask.start("CM_DackAdView", null, "imp", AccountUtil.getInstance().cachedToken,
            displayedAd.optString("id", "0"))
    }

    /**
     * Runs on every layout pass and sends one report each time, built from the bounds, the padding
     * and the icon's measured size.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val params = layoutParams
        var log = "left: $left top: $top right: $right bottom: $bottom"
        log += "paddingLeft : ${getPaddingLeft()} paddingTop ${getPaddingTop()}"
        val px = 10

        val centerY = getPaddingTop() + 0
        val x = px
        val y = centerY
        log += "icon x and y $x y  $y"
        // Insets the icon 10 px on each side, in this view's own coordinates: with width 1080 it
        // spans x 10 to 1070, top at paddingTop.
        this@BannerAdView.icon?.layout(x, y, right - left + x - 2 * px, bottom - top + y)

        log += "icon!!.layoutParams : ${icon!!.layoutParams} type "
        log += "layoutParams h: ${params.height} w: ${params.width}"
        log += "icon icon!!.measuredWidth : ${icon!!.measuredWidth} h :${icon!!.measuredHeight}"
        CallApiTask.start("CM_RedeemActivity", null, "lua", AccountUtil.getInstance().cachedToken, "199",
            log)
    }
}
