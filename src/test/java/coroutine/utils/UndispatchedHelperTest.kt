/*
 * Checks that withUndispatched runs its block with the context's ThreadLocal element installed and
 * removes it again afterwards.
 */
package coroutine.utils

import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UndispatchedHelperTest {
    @Test
    fun runsBlockWithThreadContextInstalled() = runBlocking {
        val local = ThreadLocal<String>()
        // The block receives 5 as it, so the installed "in" followed by 5 gives "in5".
        val result = withUndispatched(coroutineContext + local.asContextElement("in"), 5) { "${local.get()}$it" }
        assertEquals("in5", result)
        assertNull(local.get())
    }
}
