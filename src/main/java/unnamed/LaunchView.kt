package unnamed

/**
 * The launch screen as its presenter sees it.
 */
interface TaskDefinitionStore {
    fun showMainContent()
    fun onAllCoinsLoaded()
}
