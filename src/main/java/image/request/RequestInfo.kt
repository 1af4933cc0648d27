/*
 * Pairs a request id with its target as a RequestTag.
 */
package image.request

import image.target.Target
import java.util.UUID

internal class RequestInfo(
    private val requestId: UUID,
    private val target: Target<*>,
) : RequestTag
