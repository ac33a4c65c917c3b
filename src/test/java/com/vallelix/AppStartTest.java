/*
 * Checks what launching MainActivity builds: the application singleton, the React packages in the
 * instance manager's order, an expo-wrapped activity delegate, and a root view for the JavaScript
 * module "main" placed as the content view's first child.
 */
package com.vallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactRootView;
import com.vallelix.modules.AppStateModule;

import expo.modules.ReactActivityDelegateWrapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class AppStartTest extends AppHost {
  @Test
  public void launcherOpensTheExpoWrappedReactDelegateForMain() {
    // No JavaScript here, so no AppStateModule: the app-state changes are dropped.
    ReflectionHelpers.setStaticField(AppStateModule.class, "instance", null);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    MainApplication app = MainApplication.getInstance();
    assertSame(RuntimeEnvironment.getApplication(), app);
    // CoreModulesPackage comes first from the instance manager itself, ahead of the two packages
    // that getPackages lists.
    assertEquals(
            List.of("CoreModulesPackage", "MainReactPackage", "AppModulesPackage"),
            app.getReactNativeHost().getReactInstanceManager().getPackages().stream()
                    .map(reactPackage -> reactPackage.getClass().getSimpleName())
                    .collect(Collectors.toList()));
    // The delegate is read through reflection, and the assertion expects the expo wrapper around
    // the React delegate.
    assertTrue(ReflectionHelpers.getField(activity, "mDelegate") instanceof ReactActivityDelegateWrapper);
    ReactRootView root = ((ReactActivity) activity).getReactDelegate().getReactRootView();
    assertEquals("main", root.getJSModuleName());
    // The root view must already be attached as the activity's content once setup has returned.
    assertSame(root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

    controller.pause().stop();
  }
}
