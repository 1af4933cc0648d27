package com.tapjoy;

/** The callback that SdkCore keeps. */
public interface SdkCallback {
}
