/*
 * Keeps boolean flags per app id in memory, replacing an app's whole set on each write and copying
 * it out on each read.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {

    /**
     * Inner maps are never changed after being stored; each write swaps in a new one, so readers
     * never see half an update.
     */
    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        // Null means the app was never set, unlike an empty list that was set.
        val appGateKeepers = gateKeepersByApp[appId] ?: return null
        val gateKeeperList = ArrayList<GateKeeper>(appGateKeepers.size)
        for (entry in appGateKeepers.entries) {
            gateKeeperList.add(entry.value)
        }
        return gateKeeperList
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val appGateKeepers = ConcurrentHashMap<String, GateKeeper>()
        for (item in gateKeeperList) {
            appGateKeepers[item.name] = item
        }
        gateKeepersByApp[appId] = appGateKeepers
    }

}
