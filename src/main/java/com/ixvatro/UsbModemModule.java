/*
 * Exposes a USB CDC modem to JavaScript as a line-based serial link. open() registers the
 * broadcast receivers, picks the first attached device that passes isModemCandidate and asks for
 * permission if needed. openDevice then claims the comm and data interfaces, sends two control
 * requests and starts a reader thread. The reader polls the bulk-IN endpoint and emits each
 * non-empty line as a UsbModemLine event, while write() queues transfers to the bulk-OUT endpoint
 * on a single-thread executor. The connection fields are shared by the JS thread, the reader, the
 * writer and the receivers, and are guarded by the module's monitor; closeInternal tears them down
 * on close, detach or invalidate.
 */
package com.ixvatro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * USB-Modem (CDC-ACM) als serielle Schnittstelle in JavaScript freigeben.
 *
 * Die Daten des Geräts werden über den bulk-IN-Endpunkt des
 * CDC-Data-Interfaces gelesen und zeilenweise als Ereignis nach JavaScript
 * weitergereicht. Gesendet wird umgekehrt über den bulk-OUT-Endpunkt.
 */
public class UsbModemModule extends ReactContextBaseJavaModule {

    private static final String TAG = "UsbModem";
    private static final String ACTION_USB_PERMISSION = "com.ixvatro.USBMODEM_PERMISSION";
    private static final String EVENT_LINE = "UsbModemLine";
    /**
     * UsbModemState events carry a state string and, only when there is one, an error code under
     * detail.
     */
    private static final String EVENT_STATE = "UsbModemState";

    // Herstellerkennungen, die nie als Modem gelten.
    private static final int ACS_VID = 0x072F;
    private static final int IMIN_PRINTER_VID = 0x0519;
    /**
     * Cap on the characters buffered for one line: readLoop drops further characters until the
     * next CR or LF, so a 1500-character line arrives as its first 1024.
     */
    private static final int MAX_LINE = 1024;

    private final UsbManager usbManager;
    /**
     * Runs writes one at a time in call order, so two bulk-OUT transfers never overlap; it is shut
     * down in invalidate.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * Set together in openDevice and cleared together in closeInternal under the module monitor; a
     * non-null connection is what marks the modem as open.
     */
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface commIface;
    private UsbInterface dataIface;
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;
    private Thread reader;
    private boolean receiversRegistered = false;

    /**
     * Volatile so the reader thread sees closeInternal's stop request without taking the lock.
     */
    private volatile boolean reading = false;

    /**
     * Handles the answer to the permission request made in open(). Since open() has already
     * resolved with permission_requested, the outcome reaches JavaScript only as a UsbModemState
     * event: open, open_failed with the openDevice error code, or permission_denied.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && d != null) {
                String error = openDevice(d);
                emitState(error == null ? "open" : "open_failed", error);
            } else {
                Log.w(TAG, "USB-Berechtigung abgelehnt");
                emitState("permission_denied", null);
            }
        }
    };

    /**
     * Attach emits attached only for devices that pass the modem test. Detach acts only when the
     * removed device's name matches the open device, and that comparison is made under the lock.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (d == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                if (isModemCandidate(d)) emitState("attached", null);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                synchronized (UsbModemModule.this) {
                    if (device == null || !device.getDeviceName().equals(d.getDeviceName())) {
                        return;
                    }
                }
                Log.i(TAG, "Modem abgezogen");
                // Called outside the synchronized block because closeInternal joins the reader;
                // holding the monitor during the join would stall the reader at its own
                // synchronized block until the join timed out.
                closeInternal();
                emitState("detached", null);
            }
        }
    };

    public UsbModemModule(ReactApplicationContext reactContext) {
        super(reactContext);
        usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public String getName() {
        return "UsbModemModule";
    }

    /**
     * Registers both receivers once; the flag is reset only in invalidate. From Android 13
     * registration must state whether other apps can reach a receiver: the permission receiver is
     * not exported, and the attach/detach receiver is exported.
     */
    private void ensureReceivers() {
        if (receiversRegistered) return;
        Context ctx = getReactApplicationContext();
        IntentFilter permFilter = new IntentFilter(ACTION_USB_PERMISSION);
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(permissionReceiver, permFilter, Context.RECEIVER_NOT_EXPORTED);
            ctx.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(permissionReceiver, permFilter);
            ctx.registerReceiver(usbReceiver, usbFilter);
        }
        receiversRegistered = true;
    }

    /**
     * A device qualifies only if its vendor is not one of the two excluded IDs, none of its
     * interfaces has the printer class, and it has both a COMM interface with subclass 2 and a CDC
     * data interface with bulk IN and OUT endpoints. A printer interface anywhere rejects the
     * device even when that pair is present.
     */
    private boolean isModemCandidate(UsbDevice d) {
        if (d.getVendorId() == IMIN_PRINTER_VID || d.getVendorId() == ACS_VID) return false;
        boolean comm = false;
        boolean data = false;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface iface = d.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return false;
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                && iface.getInterfaceSubclass() == 2) comm = true;
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                && bulkPair(iface) != null) data = true;
        }
        return comm && data;
    }

    /**
     * Returns {in, out} taken from the interface's bulk endpoints, or null if either direction is
     * missing; with several bulk endpoints in one direction, the last one found wins.
     */
    private static UsbEndpoint[] bulkPair(UsbInterface iface) {
        UsbEndpoint in = null, out = null;
        for (int j = 0; j < iface.getEndpointCount(); j++) {
            UsbEndpoint ep = iface.getEndpoint(j);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else out = ep;
        }
        return (in != null && out != null) ? new UsbEndpoint[] {in, out} : null;
    }

    /**
     * Returns the first candidate in the device map's iteration order, so with two modems
     * attached, which one is chosen is not controlled here.
     */
    private UsbDevice findModem() {
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (isModemCandidate(d)) return d;
        }
        return null;
    }

    /** Öffnet das Modem (Berechtigung liegt vor). Melde einen Fehlercode bei Misserfolg. */
    private synchronized String openDevice(UsbDevice d) {
        // Returning null while a connection exists makes a second open, for example from both
        // open() and the permission receiver, report success without reopening.
        if (connection != null) return null; // bereits geöffnet
        UsbInterface comm = null;
        UsbInterface data = null;
        UsbEndpoint[] eps = null;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface iface = d.getInterface(i);
            // Unlike isModemCandidate, this takes the first COMM interface by class alone, without
            // checking its subclass.
            if (comm == null && iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                comm = iface;
            }
            if (data == null && iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbEndpoint[] p = bulkPair(iface);
                if (p != null) {
                    data = iface;
                    eps = p;
                }
            }
        }
        if (comm == null || data == null) return "no_cdc_interfaces";

        UsbDeviceConnection conn = usbManager.openDevice(d);
        if (conn == null) return "open_device_failed";
        // Passing true lets the claim disconnect a kernel driver bound to the interface; if either
        // claim fails, the connection is closed so nothing stays held.
        if (!conn.claimInterface(comm, true) || !conn.claimInterface(data, true)) {
            conn.close();
            return "claim_failed";
        }

        // Leitungskodierung (115200 8N1) und DTR setzen. Die Antworten werden
        // nur protokolliert und lassen den Verbindungsaufbau nicht scheitern.
        byte[] line = new byte[] { 0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08 };
        // Both requests use the COMM interface number as the index and a 1000 ms timeout.
        int lineResult = conn.controlTransfer(0x21, 0x20, 0, comm.getId(), line, line.length, 1000);
        int dtrResult = conn.controlTransfer(0x21, 0x22, 0x0003, comm.getId(), null, 0, 1000);
        Log.i(TAG, String.format("Modem ge\u00f6ffnet %04x:%04x %s (line=%d dtr=%d)",
            d.getVendorId(), d.getProductId(), d.getProductName(), lineResult, dtrResult));

        // Fields are set only after both claims succeed, so a failed open leaves the module
        // closed. reading is set before the thread starts so that the loop's first check passes.
        device = d;
        connection = conn;
        commIface = comm;
        dataIface = data;
        epIn = eps[0];
        epOut = eps[1];
        reading = true;
        reader = new Thread(this::readLoop, "usb-modem-reader");
        reader.start();
        return null;
    }

    /**
     * Each byte becomes a char by its unsigned value, so 0xE4 becomes U+00E4. CR and LF both end a
     * line, and empty lines are skipped: the bytes O K CR LF emit OK once, with no extra empty
     * line. A partial line still buffered when reading stops is dropped.
     */
    private void readLoop() {
        byte[] buf = new byte[512];
        StringBuilder line = new StringBuilder();
        while (reading) {
            UsbDeviceConnection conn;
            UsbEndpoint ep;
            // The connection is read again on each pass, so once closeInternal clears it the loop
            // ends.
            synchronized (this) {
                conn = connection;
                ep = epIn;
            }
            if (conn == null || ep == null) break;
            // The 500 ms timeout makes the loop recheck the reading flag between transfers even
            // when no data arrives; a zero or negative result is simply retried.
            int n = conn.bulkTransfer(ep, buf, buf.length, 500);
            if (n <= 0) continue;
            for (int i = 0; i < n; i++) {
                char c = (char) (buf[i] & 0xFF);
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        emitLine(line.toString());
                        line.setLength(0);
                    }
                } else if (line.length() < MAX_LINE) {
                    line.append(c);
                }
            }
        }
    }

    /**
     * Can be called when nothing is open, or a second time, and then only clears fields that are
     * already null. Clearing the flag first lets the reader leave its loop after its current
     * transfer.
     */
    private void closeInternal() {
        reading = false;
        Thread t;
        synchronized (this) {
            t = reader;
            reader = null;
        }
        // The reader is joined before the connection closes, so no transfer still runs on it.
        // Never joins itself. The wait is bounded to 1 s, and an interrupt is re-flagged.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Interfaces are released before the connection closes; if a release throws, this is
        // logged and the close still happens.
        synchronized (this) {
            if (connection != null) {
                try {
                    if (commIface != null) connection.releaseInterface(commIface);
                    if (dataIface != null) connection.releaseInterface(dataIface);
                } catch (Exception e) {
                    Log.w(TAG, "Schnittstelle freigeben", e);
                }
                connection.close();
            }
            connection = null;
            device = null;
            commIface = null;
            dataIface = null;
            epIn = null;
            epOut = null;
        }
    }

    private void emitLine(String s) {
        WritableMap params = Arguments.createMap();
        params.putString("line", s);
        emit(EVENT_LINE, params);
    }

    private void emitState(String state, String detail) {
        WritableMap params = Arguments.createMap();
        params.putString("state", state);
        if (detail != null) params.putString("detail", detail);
        emit(EVENT_STATE, params);
    }

    /**
     * Delivery failures are logged and not rethrown, so a failed emit does not stop the reader
     * thread or a receiver.
     */
    private void emit(String name, WritableMap params) {
        try {
            getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, params);
        } catch (Exception e) {
            Log.w(TAG, "Ereignis " + name + " nicht zustellbar", e);
        }
    }

    /** Öffnet das Modem. Auflösung: { state, name?, detail? } */
    @ReactMethod
    public void open(Promise promise) {
        // Receivers are registered before any permission request so that the answer can be
        // received.
        ensureReceivers();
        WritableMap result = Arguments.createMap();
        synchronized (this) {
            // When already open, this resolves with the open device's name; String.valueOf turns a
            // missing product name into the text null.
            if (connection != null) {
                result.putString("state", "open");
                result.putString("name", String.valueOf(device.getProductName()));
                promise.resolve(result);
                return;
            }
        }
        UsbDevice d = findModem();
        if (d == null) {
            result.putString("state", "not_found");
            promise.resolve(result);
            return;
        }
        result.putString("name", String.valueOf(d.getProductName()));
        if (!usbManager.hasPermission(d)) {
            // From Android 12 a PendingIntent must declare mutability, so FLAG_MUTABLE is set
            // there; older versions get no flag.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pi = PendingIntent.getBroadcast(getReactApplicationContext(), 0,
                new Intent(ACTION_USB_PERMISSION)
                    .setPackage(getReactApplicationContext().getPackageName()),
                flags);
            // The request is asynchronous: the promise resolves now with permission_requested, and
            // the result arrives later through permissionReceiver.
            usbManager.requestPermission(d, pi);
            result.putString("state", "permission_requested");
            promise.resolve(result);
            return;
        }
        String error = openDevice(d);
        // A direct open failure resolves with state error and the openDevice code in detail
        // instead of rejecting the promise.
        result.putString("state", error == null ? "open" : "error");
        if (error != null) result.putString("detail", error);
        promise.resolve(result);
    }

    /** Sendet Befehle gefolgt von „\r" über den bulk-OUT-Endpunkt. */
    @ReactMethod
    public void write(String payload, Promise promise) {
        // Runs off the calling thread, and the promise is settled on the writer thread.
        writer.execute(() -> {
            UsbDeviceConnection conn;
            UsbEndpoint ep;
            int sent;
            // The lock is held from the check through the transfer, so closeInternal cannot close
            // the connection under it.
            synchronized (this) {
                conn = connection;
                ep = epOut;
                if (conn == null || ep == null) {
                    promise.reject("USBMODEM_NOT_OPEN", "Modem nicht ge\u00f6ffnet");
                    return;
                }
                // Appends CR and encodes as US-ASCII, where characters outside ASCII become '?'
                // bytes; AT is sent as 41 54 0D.
                byte[] data = (payload + "\r").getBytes(StandardCharsets.US_ASCII);
                sent = conn.bulkTransfer(ep, data, data.length, 1000);
            }
            // Only a negative result counts as failure; a transfer that sent fewer bytes than
            // requested still resolves true.
            if (sent < 0) {
                promise.reject("USBMODEM_WRITE_FAILED", "Senden an das Modem fehlgeschlagen");
            } else {
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void close() {
        closeInternal();
    }

    // Für NativeEventEmitter erforderlich; keine eigene Logik.
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(double count) {
    }

    /**
     * Closes the modem, unregisters both receivers if they were registered, and stops the writer,
     * discarding writes still queued.
     */
    @Override
    public void invalidate() {
        closeInternal();
        if (receiversRegistered) {
            try {
                getReactApplicationContext().unregisterReceiver(permissionReceiver);
                getReactApplicationContext().unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Receiver abmelden", e);
            }
            receiversRegistered = false;
        }
        writer.shutdownNow();
        super.invalidate();
    }
}
