/*
 * Stand-in for the Snap App Ads Kit (an ad service, not on Maven Central): the conversion event
 * types that the app tracks, with int codes of this stand-in's own.
 */
package com.snap.appadskit.external;

public enum SAAKConversionEventType {
  UNKNOWN_EVENT(0),
  PURCHASE(1),
  SIGN_UP(2);

  private final int value;

  SAAKConversionEventType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
