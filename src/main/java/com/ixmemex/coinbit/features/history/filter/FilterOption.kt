package com.ixmemex.coinbit.features.history.filter

/**
 * One row of the history filter dialog.
 */
class FilterOption(val index: Int, val text: String?)
