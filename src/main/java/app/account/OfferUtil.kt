/*
 * Formats reward amounts as grouped whole numbers or decimals, reads display fields out of offer
 * JSON with fallbacks, and keeps offer tasks in the private "task" preferences file. One shared
 * instance, reached through instance or getInstance, holds the offer map and the DecimalFormat
 * objects, while the companion functions need no instance. Formatting reads
 * AccountUtil.instance.isPappa and lastCoinValue on every call, so its output follows the current
 * account state. saveTask writes each task under computed keys, and getStoredTask reads it back by
 * trying the plain id first and then the key built with the default network prefix.
 */
package app.account

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import java.text.DecimalFormat
import org.json.JSONObject
import org.json.JSONTokener
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class OfferUtil private constructor() {
    /**
     * clearOffers and setOffersById replace this map instead of changing it, so a map taken
     * earlier from getOffersById keeps its old contents. setOffersById keeps the caller's own map.
     */
    internal var offersById: HashMap<Int, JSONObject> = HashMap()
    /**
     * These patterns use the default locale's separators. "#,###" rounds to a whole number with
     * HALF_EVEN, so 1234.5 gives "1,234" and 1500.7 gives "1,501".
     */
    private val integerFormat = DecimalFormat("#,###")
    private val twoDecimalFormat = DecimalFormat("#,##0.00")
    private val threeDecimalFormat = DecimalFormat("#,##0.000")
    fun clearOffers() {
        offersById = HashMap()
    }
    fun setOffersById(hashMapOffers: HashMap<Int, JSONObject>) {
        offersById = hashMapOffers
    }
    /**
     * Always uses two decimals whatever isPappa is, so 1500 with lastCoinValue 0.001 gives
     * "1.50".
     */
    fun formatRewardAmount(amount: Double): String {
        val finalAmount = amount * AccountUtil.instance.lastCoinValue
        return formatNumber(finalAmount, 2, true)
    }
    /**
     * Decimals are used when either the account flag or the argument is set. Then exactly 2 picks
     * two places and any other value, zero included, picks three, so 1.5 with decimals 3 gives
     * "1.500".
     */
    fun formatNumber(amount: Double, decimals: Int = 2, isPappa: Boolean = false): String {
        return if (AccountUtil.instance.isPappa || isPappa) {
            if (decimals==2) twoDecimalFormat.format(amount)
            else  threeDecimalFormat.format(amount)
        } else {
            integerFormat.format(amount) // Use #,### format for coins
        }
    }
    fun formatAmount(amount: Double): String = formatNumber(amount)
    fun formatInteger(amount: Int): String {
        return integerFormat.format(amount)
    }

    fun getOffersById(): HashMap<Int, JSONObject> {
        return offersById
    }

    /**
     * Each getter here returns the first non-empty of two JSON fields, or an empty string when
     * both are missing or empty.
     */
    fun getRequirements(taskJson: JSONObject): String {
        var requirements =  taskJson.optString("requirements", "");
        if(requirements =="")requirements = taskJson.optString("description","");

        return requirements
    }
    fun getDescription(taskJson: JSONObject): String {
        var description =  taskJson.optString("description", "");
        if(description =="")description = taskJson.optString("name","");

        return description
    }
    /**
     * Decimal accounts format "rewardPappa" with two places, and the others group "reward" as an
     * Int, so 12000 gives "12,000". A missing field gives "0.00" or "0".
     */
    fun getRewardText(taskJson: JSONObject): String {
        var rewardText = if(AccountUtil.instance.isPappa){
            formatNumber(taskJson.optDouble("rewardPappa", 0.0))
        }else{
            formatInteger(taskJson.optInt("reward", 0))
        }

        return rewardText

    }
    fun getIconUrl(taskJson: JSONObject): String {
        var icon =  taskJson.optString("icon", "");
        if(icon =="") icon = taskJson.optString("creative_url","")
        return icon
    }
    fun getAnchor(taskJson: JSONObject): String {
        var anchor =  taskJson.optString("anchor", "");
        if(anchor =="")anchor = taskJson.optString("name", "");

        return anchor
    }
    fun getClickUrl(taskJson: JSONObject): String {
        var clickurl = taskJson.optString("click_url", "");
        if(clickurl =="") clickurl = taskJson.optString("click_url","")

        return clickurl
    }

    /**
     * Each character is drawn on its own from 62 letters and digits. A length of zero or less
     * gives an empty string.
     */
    fun randomString(length: Int): String {
        val charPool: List<Char> = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length)
            .map { charPool.random() }
            .joinToString("")
    }

    fun isUrl(toCheck: String): Boolean {
        return toCheck.toHttpUrlOrNull() != null
    }

    companion object {
        @JvmField val instance = OfferUtil()
        @JvmStatic fun getInstance() = instance

        /**
         * A stored "pageToVisit" wins. Otherwise "click_url" and "netId" are read with getString,
         * which throws JSONException when either is missing, and requireContext throws when the
         * fragment is not attached.
         */
        fun getOfferUrl(offer: JSONObject, fragment: Fragment): String {
            var pageToVisit =  offer.optString("pageToVisit","")
            if(pageToVisit =="") {
                var tId = offer.optLong("transactionId", 0)
                // A missing or zero transactionId, tested on its Int conversion, is replaced by
                // the current Unix time in seconds.
                if(tId.toInt() == 0) tId = System.currentTimeMillis() / 1000

                pageToVisit = replaceUrlPlaceholders(offer.getString("click_url"), tId.toString(), offer.getString("netId"), fragment.requireContext())
            }
            return pageToVisit
        }

        /**
         * Returns null only when neither "taskarray_<id>" nor "taskarray_301<id>" holds a string.
         * These are the keys saveTask writes with the default netId.
         */
        fun getStoredTask(taskId: String, mContext: Context): String?{
            val sharedPref = mContext.getSharedPreferences("task", Context.MODE_PRIVATE)
            var ret: String? = sharedPref.getString("taskarray_$taskId", null)

            return  ret?: sharedPref.getString("taskarray_301$taskId", null)
        }

        /**
         * Every occurrence of each placeholder is replaced, so "p?t={tId}" with transactionId "42"
         * becomes "p?t=42". Other braces stay as they are.
         */
        fun replaceUrlPlaceholders(url: String, transactionId: String, netId: String, context: Context): String {
            return url
                .replace("{userId}", AccountUtil.instance.readString(context, "userId").toString())
                .replace("{appId}", 13015.toString())
                .replace("{tId}", transactionId)
                .replace("{netId}", netId)
        }

        fun saveTask(task: String, mContext: Context): Boolean {

            "saving new task to local:$task".logo()
            val sharedPref = mContext.getSharedPreferences("task", Context.MODE_PRIVATE)

            val editor: SharedPreferences.Editor = sharedPref.edit()
            // This counter is committed whenever the method reaches commit, even for an empty or
            // "null" task. It is dropped when the method returns false for a missing id.
            editor.putInt("taskarray_size", sharedPref.getInt("taskarray_size", 0) + 1)

            "saving new task 2 to local:$task".logo()
            if (task.isNotEmpty()) {
                "saving new task 3 to local:$task".logo()
                if (task != "null") {
                    "saving new task 4to local:$task".logo()
                    // Malformed JSON throws JSONException, and a value that is not an object
                    // throws ClassCastException. Neither is caught here.
                    val jo = JSONTokener(task).nextValue() as JSONObject
                    var offerId = jo.optString("id", "")

                    if (offerId == "") {
                        offerId = jo.optString("offer_id", "")
                        if (offerId == "") {
                            "saving new task 5 to local:$task".logo()
                            return false
                        }
                    }

                    val netId = jo.optString("netId", "301")
                    var key = "taskarray_$netId$offerId"
                    // netId "301" with offerId "12345" gives "taskarray_30112345", while offerId
                    // "12345678" gives "taskarray_12345678".
                    if (offerId.length > 7 || (netId == "403" && offerId.length > 3)) {
                        key = "taskarray_$offerId"
                    }
                    editor.putString(key, task).putString("taskarray_$offerId", task) // also under the plain id that getStoredTask callers pass
                    "task is stored locally for key:$key task: $task".logo()
                }
            }
            return editor.commit()
        }
    }
}
