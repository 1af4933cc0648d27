/*
 * Holds an immutable map of named entries, each pairing a value with an optional cache key;
 * changes go through ParametersBuilder, which copies the map, applies set calls and builds a new
 * Parameters from another copy.
 */
package image.request

internal class Parameters private constructor(
    private val map: Map<String, Entry>
) : Iterable<Pair<String, Parameters.Entry>> {

    constructor() : this(emptyMap())

    fun toStringMap(): Map<String, String> {
        if (isEmpty()) return emptyMap()
        return buildMap {
            // Only entries with a non-null cacheKey are kept; for example a→Entry(1,"x") and
            // b→Entry(2,null) give just a→"x".
            for ((key, entry) in map) {
                val cacheKey = entry.cacheKey
                if (cacheKey != null) put(key, cacheKey)
            }
        }
    }

    fun isEmpty(): Boolean = map.isEmpty()

    override fun iterator(): Iterator<Pair<String, Entry>> {
        return map.map { (k, v) -> k to v }.iterator()
    }

    /**
     * Map equality uses Entry.equals, so two instances match only when every key has an equal
     * value and cacheKey.
     */
    override fun equals(other: Any?) = this === other || (other is Parameters && map == other.map)

    override fun hashCode() = map.hashCode()

    override fun toString() = "Parameters(map=$map)"

    /** Create a new [ParametersBuilder] with the data from this [Parameters]. */
    fun newBuilder(): ParametersBuilder = ParametersBuilder(this)

    internal class ParametersBuilder(parameters: Parameters) {

        /** The map that contains the current list of parameters included in this builder. */
        private val map: MutableMap<String, Entry> = parameters.map.toMutableMap()

        // A repeated key replaces the earlier entry.
        fun set(key: String, value: Any?, cacheKey: String?) = apply { map[key] = Entry(value, cacheKey) }

        // Building copies the map, so later set calls on this builder leave already built
        // Parameters unchanged.
        fun build(): Parameters = Parameters(map.toMap())
    }

    internal class Entry(private val value: Any?, val cacheKey: String?) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is Entry &&
                value == other.value &&
                cacheKey == other.cacheKey
        }

        override fun hashCode() = 31 * (value?.hashCode() ?: 0) + (cacheKey?.hashCode() ?: 0)

        override fun toString() = "Entry(value=$value, cacheKey=$cacheKey)"
    }

    companion object {
        @JvmField
        val EMPTY = Parameters()
    }
}
