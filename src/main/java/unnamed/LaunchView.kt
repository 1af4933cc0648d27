/*
 * Two no-argument callbacks; unlike EarnView it extends no other interface.
 */
package unnamed

/**
 * The launch screen as its presenter sees it.
 */
interface LaunchView {
    fun showMainContent()
    fun onAllCoinsLoaded()
}
