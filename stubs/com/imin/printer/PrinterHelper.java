/*
 * Stand-in for the iMin printer SDK and its print service (a device). The printer keeps what it
 * was sent (raw bytes, text, line feeds, cuts, drawer kicks) for a test to read; a test's own call
 * may take the service away or set the status code.
 */
package com.imin.printer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PrinterHelper {
    private static final PrinterHelper INSTANCE = new PrinterHelper();
    private static final Object SERVICE = new Object();

    private boolean serviceInstalled = true;
    private boolean bound;
    private int status;
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    private final List<String> texts = new ArrayList<>();
    private int lineFeeds;
    private int cuts;
    private int drawerKicks;

    private PrinterHelper() {
    }

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    /** The bound print service, or null while none is connected. */
    public static synchronized Object getNeoPrinterService() {
        return INSTANCE.bound ? SERVICE : null;
    }

    /**
     * Ignores the context and binds at once whenever the service is marked installed, whereas the
     * iMin SDK connects to the device's print service.
     */
    public synchronized boolean initPrinterService(Context context) {
        bound = serviceInstalled;
        return bound;
    }

    public synchronized int getPrinterStatus() {
        return bound ? status : -1;
    }

    /**
     * Keeps the bytes for getRawData instead of printing them, and reports success to the callback
     * on the calling thread; no other callback method is ever called here.
     */
    public synchronized void sendRAWData(byte[] data, INeoPrinterCallback callback) {
        service();
        raw.write(data, 0, data.length);
        if (callback != null) callback.onRunResult(true);
    }

    public synchronized void printText(String text, INeoPrinterCallback callback) {
        service();
        texts.add(text);
        if (callback != null) callback.onRunResult(true);
    }

    public synchronized void printAndLineFeed() {
        service();
        lineFeeds++;
    }

    public synchronized void partialCut() {
        service();
        cuts++;
    }

    public synchronized void openDrawer() {
        service();
        drawerKicks++;
    }

    private void service() {
        if (!bound) throw new IllegalStateException("iMin print service not connected");
    }

    /** Test hook: installs or removes the print service; removing it also drops the binding. */
    public synchronized void setServiceInstalled(boolean installed) {
        serviceInstalled = installed;
        if (!installed) bound = false;
    }

    /** Test hook: the status code the printer reports. */
    public synchronized void setStatus(int code) {
        status = code;
    }

    /** Test hook: forgets everything sent and restores an installed, idle printer. */
    public synchronized void reset() {
        serviceInstalled = true;
        bound = false;
        status = 0;
        raw.reset();
        texts.clear();
        lineFeeds = cuts = drawerKicks = 0;
    }

    public synchronized byte[] getRawData() { return raw.toByteArray(); }
    public synchronized List<String> getTexts() { return new ArrayList<>(texts); }
    public synchronized int getLineFeeds() { return lineFeeds; }
    public synchronized int getCuts() { return cuts; }
    public synchronized int getDrawerKicks() { return drawerKicks; }
}
