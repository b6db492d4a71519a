/*
 * Exposes the iMin printer SDK to React Native for status queries, raw and text printing, paper
 * cutting and cash-drawer opening. The constructor connects to the print service and records the
 * outcome in serviceReady. getPrinterStatus, printRawData, openDrawer and openPrintServiceDrawer
 * retry that connection when it is not ready, while printText and cutPaper reject at once. Printer
 * commands go through the shared PrinterHelper instance. openCashBox tries a mainboard path and a
 * print-service path in turn and resolves a status and detail for each, instead of rejecting.
 */
package com.ixvatro;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.imin.library.IminSDKManager;
import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.PrinterHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class IminPrinterModule extends ReactContextBaseJavaModule {
  private static final String TAG = "IminPrinter";
  /**
   * Every assignment is guarded by a false check, so once true it stays true for the module's
   * lifetime; it remains false when initialisation returns false or throws.
   */
  private boolean serviceReady = false;

  /** Outcome of a cash-box attempt. */
  private static final String DRAWER_SENT = "sent";
  private static final String DRAWER_UNAVAILABLE = "unavailable";
  private static final String DRAWER_FAILED = "failed";

  /** Cash-box GPIO nodes of iMin hardware (used as a device check). */
  private static final String[] IMIN_CASHBOX_NODES = {
      "/sys/class/neostra_gpioctl/dev/gpioctl",
      "/sys/extcon-usb-gpio/cashbox_en",
      "/sys/devices/platform/112b1000.usb/cashbox_en",
      "/sys/devices/platform/gpio_ctrl/switch_gpio",
  };

  public IminPrinterModule(ReactApplicationContext reactContext) {
    super(reactContext);
    try {
      // Any throwable, including linkage errors from the SDK, is logged and leaves serviceReady
      // false, so the module is still created.
      serviceReady = PrinterHelper.getInstance().initPrinterService(reactContext);
      Log.i(TAG, "iMin printer service init: " + serviceReady);
    } catch (Throwable e) {
      Log.w(TAG, "iMin init failed: " + e.getMessage());
    }
  }

  @Override
  public String getName() { return "IminPrinterModule"; }

  /**
   * Resolves "READY", "PREPARING", "ABNORMAL", "OVERHEATED", "COVER_OPEN",
   * "PAPER_NOT_FOUND", "LOW_PAPER", "NOT_FOUND", "UNKNOWN" or "ERROR".
   */
  @ReactMethod
  public void getPrinterStatus(Promise promise) {
    if (!serviceReady) {
      try {
        serviceReady = PrinterHelper.getInstance().initPrinterService(getReactApplicationContext());
      } catch (Throwable ignored) {}
    }
    // An unreachable service resolves "NOT_FOUND" instead of rejecting, so callers always receive
    // a status string.
    if (!serviceReady) { promise.resolve("NOT_FOUND"); return; }
    try {
      int status = PrinterHelper.getInstance().getPrinterStatus();
      // Code 6, like any value not listed, resolves "UNKNOWN", as does 99.
      switch (status) {
        case 0: promise.resolve("READY"); break;
        case 1: promise.resolve("PREPARING"); break;
        case 2: promise.resolve("ABNORMAL"); break;
        case 3: promise.resolve("OVERHEATED"); break;
        case 4: promise.resolve("COVER_OPEN"); break;
        case 5: promise.resolve("PAPER_NOT_FOUND"); break;
        case 7: promise.resolve("LOW_PAPER"); break;
        case -1: promise.resolve("NOT_FOUND"); break;
        case 99: promise.resolve("UNKNOWN"); break;
        default: promise.resolve("UNKNOWN"); break;
      }
    } catch (Throwable e) {
      // Failures while querying also resolve, here as "ERROR", so this promise never rejects.
      promise.resolve("ERROR");
    }
  }

  /** Prints raw ESC/POS bytes from a base64 string. */
  @ReactMethod
  public void printRawData(String base64, Promise promise) {
    if (!serviceReady) {
      try {
        serviceReady = PrinterHelper.getInstance().initPrinterService(getReactApplicationContext());
      } catch (Throwable ignored) {}
    }
    if (!serviceReady) {
      promise.reject("PRINTER_ERROR", "iMin Drucker nicht initialisiert");
      return;
    }
    try {
      // Malformed base64 throws IllegalArgumentException, which is caught and rejected.
      byte[] data = Base64.decode(base64, Base64.DEFAULT);
      // The callback only logs reported exceptions. The promise resolves as soon as sendRAWData
      // returns, so true means the data was handed over, not that it printed.
      PrinterHelper.getInstance().sendRAWData(data, new INeoPrinterCallback() {
        @Override public void onRunResult(boolean isSuccess) {}
        @Override public void onReturnString(String result) {}
        @Override public void onRaiseException(int code, String msg) { Log.w(TAG, "iMin print exception " + code + ": " + msg); }
        @Override public void onPrintResult(int code, String msg) {}
      });
      promise.resolve(true);
    } catch (Throwable e) {
      Log.e(TAG, "printRawData failed: " + e.getMessage());
      promise.reject("PRINTER_ERROR", "Druckfehler: " + e.getMessage());
    }
  }

  @ReactMethod
  public void printText(String text, Promise promise) {
    // Unlike printRawData, no reconnect is attempted here.
    if (!serviceReady) { promise.reject("PRINTER_ERROR", "iMin Drucker nicht initialisiert"); return; }
    try {
      // Appends a newline, then feeds a line, so the text is advanced past the print head.
      PrinterHelper.getInstance().printText(text + "\n", null);
      PrinterHelper.getInstance().printAndLineFeed();
      promise.resolve(true);
    } catch (Throwable e) {
      promise.reject("PRINTER_ERROR", "Druckfehler: " + e.getMessage());
    }
  }

  @ReactMethod
  public void cutPaper(Promise promise) {
    if (!serviceReady) { promise.reject("PRINTER_ERROR", "iMin Drucker nicht initialisiert"); return; }
    try {
      PrinterHelper.getInstance().partialCut();
      promise.resolve(true);
    } catch (Throwable e) {
      promise.reject("PRINTER_ERROR", "Schnittfehler: " + e.getMessage());
    }
  }

  /** Opens the drawer through the iMin print service. */
  @ReactMethod
  public void openDrawer(Promise promise) {
    if (!serviceReady) {
      try {
        serviceReady = PrinterHelper.getInstance().initPrinterService(getReactApplicationContext());
      } catch (Throwable ignored) {}
    }
    if (!serviceReady) {
      promise.reject("PRINTER_ERROR", "iMin Drucker nicht initialisiert");
      return;
    }
    try {
      // Same print-service call as openPrintServiceDrawer, but errors reject the promise here
      // instead of returning a status.
      PrinterHelper.getInstance().openDrawer();
      promise.resolve(true);
    } catch (Throwable e) {
      Log.e(TAG, "openDrawer failed: " + e.getMessage());
      promise.reject("PRINTER_ERROR", "Schubladenfehler: " + e.getMessage());
    }
  }

  /**
   * Tries both cash-box paths and reports what each did. Resolves a map with
   * `mainboard` / `printService` (one of sent, unavailable, failed) and
   * `mainboardDetail` / `printServiceDetail` holding the call used or the error.
   */
  @ReactMethod
  public void openCashBox(Promise promise) {
    // Both paths run on every call, whatever the first one reports, and the promise always
    // resolves.
    WritableMap result = Arguments.createMap();

    // Each helper returns a pair: index 0 is one of the DRAWER_* constants and index 1 is the
    // detail text.
    String[] mainboard = openMainboardCashBox();
    result.putString("mainboard", mainboard[0]);
    result.putString("mainboardDetail", mainboard[1]);

    String[] printService = openPrintServiceDrawer();
    result.putString("printService", printService[0]);
    result.putString("printServiceDetail", printService[1]);

    Log.i(TAG, "openCashBox: mainboard=" + mainboard[0] + " (" + mainboard[1]
        + "), printService=" + printService[0] + " (" + printService[1] + ")");
    promise.resolve(result);
  }

  /** Mainboard cash box: system `iminservice` on Android 13+, otherwise the iMin SDK. */
  private String[] openMainboardCashBox() {
    Context context = getReactApplicationContext();
    // On Android 13 and later the SDK path is never tried, even when iminservice is missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        // The service is looked up by name; a null result is reported as unavailable, not as a
        // failure.
        Object iminService = context.getSystemService("iminservice");
        if (iminService == null) return new String[] { DRAWER_UNAVAILABLE, "iminservice fehlt" };
        // The call is made by reflection on the service object, so exceptions thrown inside
        // openCashBox arrive wrapped in InvocationTargetException.
        Class.forName("android.app.iMinServiceManager").getMethod("openCashBox").invoke(iminService);
        return new String[] { DRAWER_SENT, "iminservice.openCashBox" };
      } catch (Throwable e) {
        // Unwraps the reflective wrapper, so the log and the detail show the underlying exception.
        Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null)
            ? e.getCause() : e;
        Log.e(TAG, "iminservice.openCashBox failed: " + cause);
        return new String[] { DRAWER_FAILED, "iminservice: " + cause };
      }
    }
    // Older Android: only use the SDK on hardware that looks like an iMin device.
    if (!looksLikeIminDevice()) return new String[] { DRAWER_UNAVAILABLE, "kein iMin-Ger\u00e4t" };
    try {
      IminSDKManager.opencashBox(context);
      return new String[] { DRAWER_SENT, "IminSDKManager.opencashBox" };
    } catch (Throwable e) {
      Log.e(TAG, "IminSDKManager.opencashBox failed: " + e);
      return new String[] { DRAWER_FAILED, "IminSDKManager: " + e };
    }
  }

  /**
   * Drawer via the iMin print service. Only sent when the service is connected;
   * otherwise a re-init is attempted and the path is reported as unavailable.
   */
  private String[] openPrintServiceDrawer() {
    try {
      // With no connected service handle, a reconnect is tried only if serviceReady is false, and
      // the path is still reported as unavailable for this call even if the reconnect succeeds.
      if (PrinterHelper.getNeoPrinterService() == null) {
        if (!serviceReady) {
          try {
            serviceReady = PrinterHelper.getInstance().initPrinterService(getReactApplicationContext());
          } catch (Throwable ignored) {}
        }
        return new String[] { DRAWER_UNAVAILABLE, "com.imin.printerservice nicht verbunden" };
      }
      PrinterHelper.getInstance().openDrawer();
      return new String[] { DRAWER_SENT, "PrinterHelper.openDrawer" };
    } catch (Throwable e) {
      Log.e(TAG, "PrinterHelper.openDrawer failed: " + e);
      return new String[] { DRAWER_FAILED, "PrinterHelper: " + e };
    }
  }

  /** True when the build identifies as iMin or the hardware exposes iMin's cash-box GPIO node. */
  private static boolean looksLikeIminDevice() {
    // Lowercasing makes the match case-insensitive for any capitalisation of the manufacturer or
    // brand.
    String identity = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
    if (identity.contains("imin") || identity.contains("neostra")) return true;
    for (String node : IMIN_CASHBOX_NODES) {
      try {
        // An exception while checking a path is ignored and treated as if the node were absent,
        // and the next node is tried.
        if (new File(node).exists()) return true;
      } catch (Throwable ignored) {}
    }
    return false;
  }
}
