// Stand-in for AppLovin MAX's ad (ad services are not rebuilt): its revenue is the one a run sets
// in the system property "applovin.revenue" (precision "exact"); without it, 0 with "undefined".
package com.applovin.mediation;

/**
 * A constructible class here; the SDK's MaxAd is an interface.
 */
public class MaxAd {
    private final String adUnitId;
    private final String revenue = System.getProperty("applovin.revenue");

    public MaxAd(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public double getRevenue() { return revenue == null ? 0 : Double.parseDouble(revenue); }

    public String getRevenuePrecision() { return revenue == null ? "undefined" : "exact"; }
}
