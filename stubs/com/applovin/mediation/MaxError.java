// Stand-in for AppLovin MAX's error (see MaxAd).
package com.applovin.mediation;

/**
 * Has no code or message, unlike the SDK's error.
 */
public class MaxError {
}
