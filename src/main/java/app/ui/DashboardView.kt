/*
 * Callbacks a dashboard screen implements beyond Feature, so callers can push balance and view
 * changes into it.
 */
package app.ui

import com.ixmemex.coinbit.features.Feature
import org.json.JSONException

interface DashboardView : Feature {
    fun updateBalance(coins: String)
    fun updateBannerView()
    fun switchScreen(screen: Int)
    fun updateApp()
    fun refreshView()

    @Throws(JSONException::class)
    fun updateInProgressTasks()
}
