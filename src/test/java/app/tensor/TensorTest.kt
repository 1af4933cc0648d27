/*
 * Checks that Tensor.reshape to a larger shape keeps the existing elements at their flat positions
 * and zero-fills the new ones: 2x2 becomes 1x3x2, and the 7 stays at flat index 3 of six.
 */
package app.tensor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TensorTest {
    @Test
    fun reshapeKeepsLeadingData() {
        val tensor = Tensor(intArrayOf(2, 2))
        tensor.data[3] = 7f
        tensor.reshape(intArrayOf(1, 3, 2))
        assertEquals(3, tensor.rank())
        assertEquals(3, tensor.getDim(1))
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 7f, 0f, 0f), tensor.data, 0f)
    }
}
