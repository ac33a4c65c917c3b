/*
 * Stand-in for Firebase In-App Messaging (not on Maven Central): a displayed message.
 */
package com.google.firebase.inappmessaging.model;

public class InAppMessage {
}
