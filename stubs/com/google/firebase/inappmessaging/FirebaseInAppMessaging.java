/*
 * Stand-in for Firebase In-App Messaging (not on Maven Central): it keeps the click listeners that
 * the app adds, and click() delivers a click to them as the service's message display does.
 */
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseInAppMessaging {
  private static final FirebaseInAppMessaging instance = new FirebaseInAppMessaging();

  private final List<FirebaseInAppMessagingClickListener> clickListeners =
          new CopyOnWriteArrayList<>();

  public static FirebaseInAppMessaging getInstance() {
    return instance;
  }

  public void addClickListener(FirebaseInAppMessagingClickListener listener) {
    clickListeners.add(listener);
  }

  public void removeClickListener(FirebaseInAppMessagingClickListener listener) {
    clickListeners.remove(listener);
  }

  /** The service's side: the user clicked the message's action. */
  public void click(InAppMessage message, Action action) {
    for (FirebaseInAppMessagingClickListener listener : clickListeners) {
      listener.messageClicked(message, action);
    }
  }
}
