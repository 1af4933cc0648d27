package image.request

/** A request to load an image. */
class ImageRequest
