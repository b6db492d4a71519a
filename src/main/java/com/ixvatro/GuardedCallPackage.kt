package com.ixvatro

import android.util.Log
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Schützt den Telefon-Baustein (WebRTC & Anruf-Bibliothek) vor dem Absturz.
 * Schlägt das Erzeugen der Module oder Ansichten fehl, wird der Fehler
 * protokolliert und eine leere Liste geliefert, sodass die Kasse ohne
 * Anruf-Funktion weiterläuft.
 */
class GuardedCallPackage(private val delegate: ReactPackage) : ReactPackage {

    /**
     * Catches Throwable rather than Exception, so errors such as a missing native library are
     * absorbed here too.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return try {
            delegate.createNativeModules(reactContext)
        } catch (t: Throwable) {
            Log.e("MekiCall", "Nativ-Module nicht verfügbar: ${delegate.javaClass.name}", t)
            // An empty list means this package registers nothing, while all other packages still
            // load normally.
            mutableListOf()
        }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return try {
            delegate.createViewManagers(reactContext)
        } catch (t: Throwable) {
            Log.e("MekiCall", "Ansichten nicht verfügbar: ${delegate.javaClass.name}", t)
            mutableListOf()
        }
    }
}
