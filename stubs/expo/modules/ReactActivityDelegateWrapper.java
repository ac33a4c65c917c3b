/*
 * Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper (expo-modules-core ships it only as
 * Gradle sources inside its npm package). It forwards the activity's calls to the wrapped delegate,
 * so that the wrapped delegate's own code builds and runs the React root view.
 */
package expo.modules;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactDelegate;
import com.facebook.react.modules.core.PermissionListener;

import java.lang.reflect.Method;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  /**
   * The new-architecture flag is ignored, and no lifecycle listeners of Expo packages are called
   * from the forwarded lifecycle methods, unlike Expo's class, which notifies those listeners when
   * it forwards the activity's create, resume, pause and destroy calls.
   */
  public ReactActivityDelegateWrapper(
          ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  // The delegate's protected methods are reached by reflection from this package.
  private Object call(String name, Class<?>[] types, Object... args) {
    try {
      Method method = ReactActivityDelegate.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(delegate, args);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(name, e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    call("onCreate", new Class<?>[] {Bundle.class}, savedInstanceState);
  }

  @Override
  protected void onResume() {
    call("onResume", new Class<?>[0]);
  }

  @Override
  protected void onPause() {
    call("onPause", new Class<?>[0]);
  }

  @Override
  protected void onDestroy() {
    call("onDestroy", new Class<?>[0]);
  }

  @Override
  protected ReactDelegate getReactDelegate() {
    return (ReactDelegate) call("getReactDelegate", new Class<?>[0]);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return delegate.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return delegate.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    return delegate.onKeyLongPress(keyCode, event);
  }

  @Override
  public boolean onBackPressed() {
    return delegate.onBackPressed();
  }

  @Override
  public boolean onNewIntent(Intent intent) {
    return delegate.onNewIntent(intent);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    delegate.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    delegate.onConfigurationChanged(newConfig);
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    delegate.requestPermissions(permissions, requestCode, listener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
