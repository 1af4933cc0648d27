// Stand-in for AdColony's per-request ad options (see AdColony).
package com.adcolony.sdk;

/**
 * Empty here; the real class carries settable options.
 */
public class AdColonyAdOptions {
}
