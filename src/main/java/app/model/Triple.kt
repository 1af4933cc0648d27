/*
 * Holds three private integers; the tag parameter is accepted but not stored.
 */
package app.model

class Triple<U : TripleTag>(
    private val first: Int,
    private val second: Int,
    private val third: Int,
    tag: U
) {
}
