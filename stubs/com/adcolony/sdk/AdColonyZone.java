// Stand-in for AdColony's ad zone (see AdColony): handed to onRequestNotFilled.
package com.adcolony.sdk;

/**
 * Holds no zone id, unlike the real zone.
 */
public class AdColonyZone {
}
