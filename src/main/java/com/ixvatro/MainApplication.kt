/*
 * Starts the app: onCreate sets up SumUp, tries LiveKit setup while logging any failure, then
 * loads React Native. The lazy reactHost takes the autolinked packages, wraps the WebRTC and
 * LiveKit ones in GuardedCallPackage, and appends PrinterPackage.
 */
package com.ixvatro

import android.app.Application
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.AudioType
import com.fenvevo.reader.sdk.api.SumUpState

class MainApplication : Application(), ReactApplication {

  /**
   * Evaluated once, on first access; later reads reuse the same host.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.map { pkg ->
          guardCallPackage(pkg)
        }.toMutableList().apply {
          // Added after the mapping, so PrinterPackage is never wrapped.
          add(PrinterPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // SumUp-SDK zuerst initialisieren
    SumUpState.init(this)
    // Der Anruf-Baustein darf die Kasse NIEMALS zum Absturz bringen.
    try {
      LiveKitReactNative.setup(
        this,
        AudioType.CommunicationAudioType(),
      )
    } catch (t: Throwable) {
      // Any Throwable, errors included, is caught here, so onCreate still reaches loadReactNative.
      Log.e("MekiCall", "LiveKit-Vorbereitung fehlgeschlagen — Kasse startet ohne Anruf", t)
    }
    loadReactNative(this)
  }

  // Gefährliche Anruf-Bausteine bekommen einen Absturz-Schutz.
  private fun guardCallPackage(pkg: ReactPackage): ReactPackage {
    val name = pkg.javaClass.name
    // Matched by exact class name, so a subclass or renamed package passes through unwrapped.
    if (name != "com.oney.WebRTCModule.WebRTCModulePackage" &&
        name != "com.livekit.reactnative.LivekitReactNativePackage") {
      return pkg
    }
    return GuardedCallPackage(pkg)
  }
}
