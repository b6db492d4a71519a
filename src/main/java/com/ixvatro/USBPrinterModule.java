/*
 * Sends raw print data from JavaScript to a USB printer-class device. getDeviceList reports
 * attached printers by their deviceName, which hasPermission and connect use as the key into
 * UsbManager's device list. connect needs the user's USB permission, then claims the first printer
 * interface and stores the open connection and its OUT endpoint in fields; printRawData writes to
 * that endpoint and disconnect closes it. The fields hold at most one open printer at a time, and
 * printRawData rejects unless connect has succeeded first.
 */
package com.ixvatro;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Arrays;
import java.util.HashMap;

public class USBPrinterModule extends ReactContextBaseJavaModule {

    private static final String TAG = "USBPrinter";
    /**
     * Action of the broadcast Intent handed to requestPermission; the system reports the user's
     * answer as a broadcast with this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.ixvatro.USB_PERMISSION";
    private UsbManager usbManager;
    private UsbDevice currentDevice;
    /**
     * Set together with endpoint by a successful connect and cleared together by disconnect or the
     * next connect; printRawData needs both non-null.
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public USBPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
    }

    @NonNull
    @Override
    public String getName() {
        return "USBPrinterModule";
    }

    @ReactMethod
    public void getDeviceList(Promise promise) {
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            WritableArray result = Arguments.createArray();
            for (UsbDevice device : deviceList.values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    // Only devices with at least one printer-class interface are listed, and the
                    // break adds each such device once even if it has several.
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        WritableMap map = Arguments.createMap();
                        // getProductName may be null, so a generic label fills in.
                        map.putString("name", device.getProductName() != null ? device.getProductName() : "USB Printer");
                        map.putInt("vendorId", device.getVendorId());
                        map.putInt("productId", device.getProductId());
                        // deviceName is the key that hasPermission and connect pass back to look
                        // the device up again.
                        map.putString("deviceName", device.getDeviceName());
                        result.pushMap(map);
                        break;
                    }
                }
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Geräteliste konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    @ReactMethod
    public void hasPermission(String deviceName, Promise promise) {
        try {
            // An unknown name, such as a printer unplugged since getDeviceList, resolves false
            // rather than rejecting; any exception does the same.
            UsbDevice device = usbManager.getDeviceList().get(deviceName);
            if (device == null) {
                promise.resolve(false);
                return;
            }
            promise.resolve(usbManager.hasPermission(device));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void connect(String deviceName, Promise promise) {
        try {
            UsbDevice device = usbManager.getDeviceList().get(deviceName);
            if (device == null) {
                promise.reject("USB_ERROR", "Gerät nicht gefunden");
                return;
            }
            if (!usbManager.hasPermission(device)) {
                // The request is asynchronous: the promise is rejected at once with code
                // USB_PERMISSION without waiting for the user's choice, so connect has to be
                // called again once permission is granted.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        getReactApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION),
                        PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(device, permissionIntent);
                promise.reject("USB_PERMISSION", "USB-Berechtigung wird angefragt");
                return;
            }
            UsbInterface printerInterface = null;
            UsbEndpoint epOut = null;
            // Only the first printer-class interface is searched for an OUT endpoint
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    printerInterface = iface;
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        UsbEndpoint ep = iface.getEndpoint(j);
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epOut = ep;
                            break;
                        }
                    }
                    break;
                }
            }
            // A printer interface without an OUT endpoint is rejected, since print data can only
            // travel host-to-device through one.
            if (printerInterface == null || epOut == null) {
                promise.reject("USB_ERROR", "Kein Drucker-Endpoint gefunden");
                return;
            }
            // A connection left open by an earlier connect is closed first, so its handle and
            // claimed interface are released.
            if (connection != null) {
                connection.close();
                connection = null;
                endpoint = null;
                currentDevice = null;
            }
            UsbDeviceConnection usbConnection = usbManager.openDevice(device);
            // openDevice returns null when the device cannot be opened.
            if (usbConnection == null) {
                promise.reject("USB_ERROR", "Verbindung fehlgeschlagen");
                return;
            }
            // force=true detaches any kernel driver bound to the interface so the app can claim
            // it. If another driver or app still holds it, connect fails.
            if (!usbConnection.claimInterface(printerInterface, true)) {
                // The just-opened connection is closed on this failure so no handle stays open
                // without a claimed interface.
                usbConnection.close();
                promise.reject("USB_ERROR", "Drucker-Schnittstelle belegt");
                return;
            }
            // The fields are assigned only after every step has succeeded, so a failed connect
            // leaves them null, because any earlier connection was already closed above.
            this.currentDevice = device;
            this.connection = usbConnection;
            this.endpoint = epOut;
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Verbindungsfehler: " + e.getMessage());
        }
    }

    @ReactMethod
    public void printRawData(String dataBase64, Promise promise) {
        if (connection == null || endpoint == null) {
            promise.reject("USB_ERROR", "Kein USB-Drucker verbunden");
            return;
        }

        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is caught below
            // and reported as a print error.
            byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
            int offset = 0;
            // Data is sent in pieces of at most 16384 bytes, each with a 5000 ms timeout; for
            // example 40000 bytes go out as 16384, 16384 and 7232.
            int chunkSize = 16384;
            int timeout = 5000;

            while (offset < data.length) {
                int len = Math.min(chunkSize, data.length - offset);
                // When the whole payload fits in one chunk the array is passed as is; otherwise
                // each piece is copied so bulkTransfer can read it from index 0.
                byte[] chunk = (offset == 0 && len == data.length) ? data : Arrays.copyOfRange(data, offset, offset + len);

                int transferred = connection.bulkTransfer(endpoint, chunk, len, timeout);
                // bulkTransfer returns the byte count sent or a negative value on error or
                // timeout; a negative value ends the job, and chunks already sent are not taken
                // back.
                if (transferred < 0) {
                    promise.reject("USB_ERROR", "Datenübertragung fehlgeschlagen");
                    return;
                }
                offset += len;
            }

            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Druckfehler: " + e.getMessage());
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        // Resolves true whether or not a connection was open, so repeated calls do not fail.
        try {
            if (connection != null) {
                connection.close();
                connection = null;
                endpoint = null;
                currentDevice = null;
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("USB_ERROR", "Trennung fehlgeschlagen: " + e.getMessage());
        }
    }
}
