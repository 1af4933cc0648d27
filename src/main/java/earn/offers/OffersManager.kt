package earn.offers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import app.account.AccountUtil
import app.account.CallApiTask
import com.ixmemex.coinbit.features.earn.EarnFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Singleton class to manage offers fetching and state.
 */
class OffersManager private constructor() {

    /**
     * One shared instance holds the category state, and OffersHandler writes into it.
     */
    companion object { // static instance of Offers Manager
        val instance: OffersManager = OffersManager()
    }
    private var lastCallTime: Long = 0
    private val refreshIntervalSeconds: Int = 60
    private var categoryLimit = 0

    private val mobileKeywords = listOf("Android", "iPad", "iPhone", "Mobile")
    val categoryCounts = HashMap<Int, Int>() // Keeps track of the number of offers per category
    val categoryNames = HashMap<Int, String>() // Keeps track of category names mapped by category ID
    val categoryDescriptions = HashMap<Int, String>() // Stores category descriptions mapped by category ID

    // Checks if enough time has passed to refresh the offers.
    private fun shouldRefresh(): Boolean
    {
        // Seconds since the epoch, the same unit as lastCallTime and refreshIntervalSeconds.
        val tsLong = System.currentTimeMillis() / 1000
        // If the time since the last call is greater than the refresh interval, allow a refresh
        if (lastCallTime + refreshIntervalSeconds < tsLong) {
            // The time is stored when the check passes, so a failed fetch still waits a full
            // interval.
            lastCallTime = tsLong
            return true
        }
        return false
    }
    // Returns the category name from its ID, or null if not found.
    fun getCategoryName(id: Int): String? {
        return categoryNames[id]
    }

    // Returns the category description from its ID, or null if not found.
    fun getCategoryDescription(id: Int): String? {
        return categoryDescriptions[id]
    }
    fun getCategoryLimit(): Int {
        return categoryLimit
    }
    // Sets a new category limit.
    fun setCategoryLimit(limit: Int){
        categoryLimit = limit
    }
    // Fetches offers for a given max count and skip count, with options for refreshing and loading more offers.
    fun fetchOffers(maxCount: String, skipCount: String, forceRefresh:Boolean, loadMore : Boolean,fragment: EarnFragment ): Boolean
    {
        // shouldRefresh runs first and stores the time whenever the interval has passed, even with
        // forceRefresh. With the last call at 1000, a call at 1030 fetches only if forced, and a
        // call at 1061 fetches anyway.
        if (!shouldRefresh() && !forceRefresh) {
            return false
        }

        // requireContext throws if the fragment is not attached.
        val context = fragment.requireContext()
        // The handler uses the main looper, so the fragment calls in handleMessage run on the main
        // thread.
        val handler = Looper.getMainLooper()!!.let {
            OffersHandler(context,
                it,loadMore, fragment)
        }

        // The "of" action given here is the one handleMessage checks before it handles a reply.
        CallApiTask.start("CM_OfferManager",handler,"of",AccountUtil.instance.cachedToken, maxCount, skipCount,AccountUtil.instance.getSortField(), AccountUtil.instance.getSortOrder(),AccountUtil.instance.getFilterCategory())

        return true
    }
    // Resets the last call time to allow an immediate refresh of offers.
    fun resetLastFetch() {
        // Ten seconds after the epoch is far in the past, so the next shouldRefresh returns true.
        lastCallTime = 10
    }

     class OffersHandler(private val mContext: Context, looper: Looper, private val loadMore: Boolean, private val fragment: EarnFragment) : Handler(looper) {

        /**
         * Handles the UI updates based on the offer data received.
         */
        override fun handleMessage(msg: Message) {
            val bundle = msg.data
            val code = bundle.getString("code")
            val action = bundle.getString("action")
            // Only codes starting with "1" for action "of" are handled; other messages are
            // ignored.
            if(code!!.startsWith("1") && action.equals("of"))
            {

                try
                {
                    val data = bundle.getString("data")
                    // The cast throws if the data is not a JSON object, and the catch below
                    // absorbs it.
                    val json = JSONTokener(data).nextValue() as JSONObject
                    // A vpn flag of 1 shows the VPN notice and skips all offer parsing.
                    if(json.optInt("vpn",0) == 1)
                    {
                        fragment.showVpnCard()

                    }
                    else
                    {
                        // When the keys are missing, size is 10 and more is true.
                        val totalOffers: Int = json.optInt("size", 10)
                        val hasMoreOffers: Boolean = json.optBoolean("more", true)
                        // getJSONObject throws if "dailybonus" is missing, and then nothing below
                        // runs.
                        val dailyBonusObj: JSONObject = json.getJSONObject("dailybonus")!!
                        AccountUtil.instance.rewardValue = dailyBonusObj.optDouble("amount", 0.0)
                        AccountUtil.instance.counter = dailyBonusObj.optInt("remaining", 0)
                        AccountUtil.instance.maxRetries = dailyBonusObj.optInt("total", 3)

                        val categoryCountsJson: JSONObject? = json.optJSONObject("cat")

                        // Checks if the categories data is not null before processing it further
                        val offerCategories: JSONArray? = json.optJSONArray("oc")

                        if (offerCategories != null) {
                            // Categories are replaced only when ocv is positive; otherwise the
                            // earlier names stay.
                            val categoryLimit =  json.optInt("ocv", 0)
                            if(categoryLimit > 0) {
                                OffersManager.instance.setCategoryLimit(categoryLimit)
                                OffersManager.instance.parseCategories(offerCategories)
                            }
                        }
                        // Counts are read against the current categoryNames, so this must come
                        // after parseCategories. A missing "cat" throws here, before any offers
                        // are placed.
                        OffersManager.instance.parseCategoryCounts(categoryCountsJson!!)

                        val jArray: JSONArray = json.getJSONArray("offers")
                        fragment.updateLoadMoreButton(totalOffers, hasMoreOffers)

                        fragment.placeOfferwallOffers(jArray, loadMore)
                    }
                }
                catch (v: Exception){
                    Log.e("CM_OfferManager", "offers reply error : "+v.message)
                    // The offers of a failed reply are not shown, so the next fetch need not wait
                    // out the interval.
                    OffersManager.instance.resetLastFetch()
                }
            }
        }
    }



    /**
     * Parses and stores category names and descriptions, excluding certain mobile-specific categories.
     */
    @Throws(JSONException::class)
    fun parseCategories(categories: JSONArray) {
        // Both maps are cleared first, so a category dropped from the response is removed.
        categoryNames.clear()
        categoryDescriptions.clear()

        for (i in 0 until categories.length()) {
            val category = categories.getJSONObject(i)
            val name = category.getString("s")
            // The match is exact and case-sensitive. Skipped ids never get counts, because counts
            // follow categoryNames.
            if (name in mobileKeywords) continue // Exclude mobile-specific categories

            val categoryId = category.getInt("id")
            categoryNames[categoryId] = name

            // A missing "d" throws after this id's name is stored, and later categories are not
            // read.
            val description = category.getString("d")
            categoryDescriptions[categoryId] = description
        }
    }

    /**
     * Parses and updates counts for each category, including the total offer count.
     */
    fun parseCategoryCounts(categoryCounts: JSONObject) {
        // Only ids in categoryNames are counted, and zero counts are left out.
        this.categoryCounts.clear()
        for (categoryId in categoryNames.keys) {
            val count = categoryCounts.optInt(categoryId.toString(), 0)
            if (count > 0) {
                this.categoryCounts[categoryId] = count
            }
        }
        // Handle special keys for total offers and completed offers
        if (categoryCounts.has("0")) {
            this.categoryCounts[0] = categoryCounts.optInt("0", 0)
        }
        if (categoryCounts.has("1")) {
            this.categoryCounts[1] = categoryCounts.optInt("1", 0)
        }
    }
}
