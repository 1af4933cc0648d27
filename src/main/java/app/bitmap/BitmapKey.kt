package app.bitmap

/** Identifies a bitmap to load. */
interface BitmapKey
