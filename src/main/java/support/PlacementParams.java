/*
 * Base for placement parameters: the constructor stores placement, placement type and content type
 * in the public params map under fixed keys, keeping nulls as given.
 */
package support;

import java.util.HashMap;
import java.util.Map;

public abstract class PlacementParams {

    private final Map<String, Object> extras = new HashMap<>();
    public final Map<String, Object> params = new HashMap<>();

    protected PlacementParams(final String placement, final String placementType, final String contentType) {
        params.put("placement", placement);
        params.put("placement_type", placementType);
        params.put("content_type", contentType);
    }
}
