/*
 * Same shape as the earn filter's FilterOption: a nullable index and label for one sort row.
 */
package com.ixmemex.coinbit.features.earn.sort

/**
 * mPosition is a constant 0 here, so getPosition always returns 0.
 */
class SortOption(private val mIndex: Int?, private val mText: String?) {
    private val mPosition: Int = 0

    fun getIndex(): Int? {
        return mIndex
    }

    fun getText(): String? {
        return mText
    }

    fun getPosition(): Int {
        return mPosition
    }
}
