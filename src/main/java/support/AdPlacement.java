/*
 * Placement parameters whose content type is always "ad".
 */
package support;

public class AdPlacement extends PlacementParams {
    public AdPlacement(String placement, String placementType) {
        super(placement, placementType, "ad");
    }
}
