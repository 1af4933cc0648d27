/*
 * Stores a flat float buffer sized to the product of the shape's dimensions, and lets the shape
 * change while keeping leading values.
 */
package app.tensor

class Tensor(shape: IntArray) {
    private var shape: IntArray = shape
    private var size: Int = computeSize(shape)
    var data: FloatArray = FloatArray(size)
        private set

    fun rank(): Int {
        return shape.size
    }

    fun getDim(r: Int): Int {
        return shape[r]
    }

    /**
     * Values beyond the copied prefix are zero; shape [2,3] reshaped to [4] keeps the first 4 of 6
     * values.
     */
    fun reshape(newShape: IntArray) {
        val newSize = computeSize(newShape)
        val newData = FloatArray(newSize)
        System.arraycopy(data, 0, newData, 0, Math.min(size, newSize))
        data = newData
        shape = newShape
        size = newSize
    }

    companion object {
        // Product of all dimensions; throws on an empty shape.
        private fun computeSize(shape: IntArray): Int {
            return shape.reduce { acc, dim -> acc * dim }
        }
    }
}
