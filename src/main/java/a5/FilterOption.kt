package a5

/**
 * One row of the history filter dialog.
 */
class FilterOption(val index: Int, val text: String?)
