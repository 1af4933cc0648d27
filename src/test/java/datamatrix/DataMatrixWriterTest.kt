/*
 * Encodes a short text with DataMatrixWriter and checks that the matrix has exactly the requested
 * width and height and is not blank.
 */
package datamatrix

import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataMatrixWriterTest {
    @Test
    fun encodesToRequestedSize() {
        val matrix = DataMatrixWriter().encode("CoinBit 123", BarcodeFormat.DATA_MATRIX, 100, 80)
        assertEquals(100, matrix.width)
        assertEquals(80, matrix.height)
        assertTrue(matrix.getEnclosingRectangle()!![2] > 0)
    }
}
