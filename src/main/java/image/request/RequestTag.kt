package image.request

/** Tags a running image request. */
internal interface RequestTag
