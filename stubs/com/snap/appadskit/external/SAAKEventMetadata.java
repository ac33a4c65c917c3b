/*
 * Stand-in for the Snap App Ads Kit (an ad service, not on Maven Central): the metadata of a
 * tracked conversion event, kept as it is given.
 */
package com.snap.appadskit.external;

import java.util.Arrays;
import java.util.List;

public class SAAKEventMetadata {
  /** The constructor's arguments in their order, itemCategory first and phoneNumber last. */
  public final List<Object> values;

  public SAAKEventMetadata(String itemCategory, String itemIds, String eventDescription,
                           Integer numberOfItems, String price, String currency,
                           Boolean paymentInfoAvailable, String transactionId, String searchString,
                           String signUpMethod, Boolean success, String level, String email,
                           String phoneNumber) {
    values = Arrays.asList(itemCategory, itemIds, eventDescription, numberOfItems, price, currency,
            paymentInfoAvailable, transactionId, searchString, signUpMethod, success, level, email,
            phoneNumber);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
