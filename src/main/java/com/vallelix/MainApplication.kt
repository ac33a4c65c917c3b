/*
 * Sets up the app process: a React host that serves the JavaScript bundle together with the app's
 * native modules and, when the process is created, a static handle to the application and the
 * start of JalteDexDmp tracking. Other code reaches the application through getInstance, which
 * works only after onCreate has run.
 */
package com.vallelix

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.vallelix.modules.AppModulesPackage

import io.jaltedex.dmp.JalteDexDmp

class MainApplication : Application(), ReactApplication {

  /** The React host: old architecture with Hermes, loading the JS bundle from "index". */
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), AppModulesPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

      override val isHermesEnabled: Boolean = true
    }

  override fun onCreate() {
    super.onCreate()
    instance = this
    JalteDexDmp.getInstance().startTracking(this)
  }

  companion object {
    /**
     * If getInstance reads this before onCreate assigns it, lateinit throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var instance: MainApplication

    @JvmStatic
    fun getInstance(): MainApplication = instance
  }
}
