/*
 * Checks that GateKeeperStore returns null for an app it has never seen, keeps only the last entry
 * when one list repeats a name, and replaces an app's whole list on a later set.
 */
package app.gatekeeper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GateKeeperStoreTest {
    @Test
    fun storesGateKeepersPerApp() {
        val store = GateKeeperStore()
        assertNull(store.getGateKeepers("app"))
        store.setGateKeepers("app", listOf(GateKeeper("a", true), GateKeeper("a", false)))
        assertEquals(listOf(GateKeeper("a", false)), store.getGateKeepers("app"))
        store.setGateKeepers("app", listOf(GateKeeper("b", true)))
        assertEquals(listOf(GateKeeper("b", true)), store.getGateKeepers("app"))
    }
}
