/*
 * Stand-in for Firebase In-App Messaging (not on Maven Central): a message's action, with its URL
 * or null.
 */
package com.google.firebase.inappmessaging.model;

public class Action {
  private final String actionUrl;

  public Action(String actionUrl) {
    this.actionUrl = actionUrl;
  }

  public String getActionUrl() {
    return actionUrl;
  }
}
