// Stand-in for AppLovin's SDK configuration (see AppLovinSdk): handed to the init listener.
package com.applovin.sdk;

/**
 * Empty; the real configuration has getters such as getCountryCode.
 */
public class AppLovinSdkConfiguration {
}
