/*
 * Stand-in for the Snap App Ads Kit (an ad service, not on Maven Central): the type of a tracked
 * conversion event.
 */
package com.snap.appadskit.external;

public class SAAKRegistrationConfiguration {
  public final SAAKConversionEventType type;

  public SAAKRegistrationConfiguration(SAAKConversionEventType type) {
    this.type = type;
  }
}
