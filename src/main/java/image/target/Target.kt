package image.target

/** What an image request is loaded into. */
interface Target<T>
