package com.ixvatro;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.six.timapi.ActivateResponse;
import com.six.timapi.Amount;
import com.six.timapi.BalanceResponse;
import com.six.timapi.CardData;
import com.six.timapi.DeactivateResponse;
import com.six.timapi.DefaultTerminalListener;
import com.six.timapi.PrintData;
import com.six.timapi.Receipt;
import com.six.timapi.Terminal;
import com.six.timapi.TerminalAndroid;
import com.six.timapi.TerminalSettings;
import com.six.timapi.TerminalStatus;
import com.six.timapi.TimEvent;
import com.six.timapi.TimException;
import com.six.timapi.TransactionData;
import com.six.timapi.TransactionInformation;
import com.six.timapi.TransactionRequest;
import com.six.timapi.TransactionResponse;
import com.six.timapi.constants.ConnectionMode;
import com.six.timapi.constants.ConnectionStatus;
import com.six.timapi.constants.Currency;
import com.six.timapi.constants.Guides;
import com.six.timapi.constants.Recipient;
import com.six.timapi.constants.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * React Native bridge to the Worldline (SIX) TIM API on Android.
 *
 * <p>All TIM operations are asynchronous: a call registers one open
 * {@code pendingPromise} and the {@link TimListener} callbacks resolve it.
 * Multi-step flows (connect \u2192 login \u2192 activate, transaction \u2192 commit,
 * deactivate \u2192 balance \u2192 activate, and the shutdown chain) advance
 * through {@code pendingOp}. Calls that start a follow-up step from a
 * listener callback run on a background thread.
 */
public class WorldlineTimModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WorldlineTimModule";

    private static final String DEFAULT_INTEGRATOR_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * The timeout applies per shutdown step, not to the whole chain.
     */
    private static final long SHUTDOWN_STEP_TIMEOUT_MS = 30000L;

    private volatile TerminalAndroid terminal;

    // Connection state (for getStatus and the reuse decision in connect).
    private volatile String connectedIp;
    private volatile int connectedPort;
    // Tip mode the current connection was opened with; a different mode forces a re-open.
    private volatile boolean connectedTipAllowed;
    private boolean tipAllowed = false;
    private boolean dccEnabled = false;
    // Set when the socket dropped; the next connect() re-opens the terminal.
    private volatile boolean connectionLost = false;

    // Exactly one open round trip at a time.
    private volatile Promise pendingPromise;
    private volatile String pendingOp;
    private volatile WritableMap pendingResult; // Result collected before the final callback
    private volatile TimException pendingBalanceError; // Balance error kept until re-activation finished

    // Shutdown chain state: DEACTIVATE \u2192 LOGOUT \u2192 DISCONNECT \u2192 dispose, one ECR
    // command per listener callback; each step is guarded by a watchdog so the
    // chain finishes locally (dispose) if the terminal never answers.
    private volatile Runnable shutdownNext; // Run after dispose instead of resolving the promise
    private volatile Runnable shutdownWatchdog;
    private final android.os.Handler mainHandler =
        new android.os.Handler(android.os.Looper.getMainLooper());
    // Upper bound for one archived log entry read into memory.
    private static final long MAX_ARCHIVED_LOG_BYTES = 20L * 1024L * 1024L;

    public WorldlineTimModule(ReactApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return "WorldlineTimModule";
    }

    private Currency parseCurrency(String s) {
        // A null or unknown code falls back to CHF, so "JPY" is charged as CHF.
        if (s == null)
            return Currency.CHF;
        switch (s.toUpperCase()) {
            case "CHF":
                return Currency.CHF;
            case "EUR":
                return Currency.EUR;
            case "USD":
                return Currency.USD;
            case "GBP":
                return Currency.GBP;
            default:
                return Currency.CHF;
        }
    }

    // ---------------------------------------------------------------------------
    // connect / disconnect
    // ---------------------------------------------------------------------------

    /**
     * Connects TIM to the terminal and performs login + activate.
     *
     * @param terminalIp terminal IP
     * @param terminalPort port, 7784 when not positive
     * @param options optional: tipAllowed, dcc, posId, userId, integratorId, logDir
     */
    @ReactMethod
    public void connect(final String terminalIp,
                        final int terminalPort,
                        final ReadableMap options,
                        final Promise promise) {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available \u2014 call connect from foreground");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A port of 0 or below falls back to 7784.
                    final int port = terminalPort > 0 ? terminalPort : 7784;
                    // The tip and dcc flags are overwritten on every call, before the reuse check,
                    // so the comparison with connectedTipAllowed uses the new request.
                    tipAllowed = options != null && options.hasKey("tipAllowed") && options.getBoolean("tipAllowed");
                    dccEnabled = options != null && options.hasKey("dcc") && options.getBoolean("dcc");
                    final String posId = (options != null && options.hasKey("posId") && options.getString("posId") != null) ? options.getString("posId") : "1";
                    // posId and integratorId fall back when absent or null. userId only falls back
                    // when the key is absent.
                    final int userId = (options != null && options.hasKey("userId")) ? options.getInt("userId") : 1;
                    final String integratorId = (options != null && options.hasKey("integratorId") && options.getString("integratorId") != null) ? options.getString("integratorId") : DEFAULT_INTEGRATOR_ID;
                    final String logDir = (options != null && options.hasKey("logDir") && options.getString("logDir") != null) ? options.getString("logDir")
                        : new File(getReactApplicationContext().getFilesDir(), "timapi-logs").getAbsolutePath();

                    Log.i(TAG, "connect req ip=" + terminalIp + " port=" + port + " tipAllowed=" + tipAllowed
                        + " (existing connectedTipAllowed=" + connectedTipAllowed + ", terminal=" + (terminal != null) + ")");

                    // A live connection to the same terminal with the same tip mode is
                    // reused without repeating the handshake. The tip mode is part of the
                    // terminal settings, so a change requires a full re-open.
                    if (terminal != null) {
                        // Only IP, port and tip mode are compared. A changed dcc flag alone reuses
                        // the live connection, while dccEnabled still reports the new value.
                        if (isConnectionLive()
                                && terminalIp.equals(connectedIp)
                                && port == connectedPort
                                && tipAllowed == connectedTipAllowed) {
                            Log.i(TAG, "connect reuse existing LIVE terminal (tipAllowed=" + connectedTipAllowed + ")");
                            WritableMap result = Arguments.createMap();
                            result.putBoolean("alreadyConnected", true);
                            result.putString("terminalIp", connectedIp);
                            result.putInt("terminalPort", connectedPort);
                            promise.resolve(result);
                            return;
                        }
                        // Not reusable: close the ECR cycle via the shutdown chain
                        // before re-opening, as long as the socket is live and idle.
                        boolean live = isConnectionLive();
                        Log.i(TAG, "connect dispose+recreate (live=" + live + ", connectionLost="
                            + connectionLost + ", tipAllowed " + connectedTipAllowed + "->" + tipAllowed + ")");
                        // startShutdown overwrites pendingPromise. It only runs when nothing is
                        // open, so the promise of a running operation is never replaced by the
                        // chain.
                        if (live && pendingPromise == null) {
                            // Because a follow-up runnable is passed, finishShutdown does not
                            // resolve this promise. openTerminal takes it over and its listener
                            // chain settles it.
                            startShutdown(promise, new Runnable() {
                                @Override
                                public void run() {
                                    // Re-open on the UI thread right after dispose
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            openTerminal(activity, terminalIp, port, posId,
                                                userId, integratorId, logDir, promise);
                                        }
                                    });
                                }
                            });
                            return;
                        }
                        // An open operation is not disposed under its promise; as in
                        // disconnect(), the call is rejected.
                        if (pendingPromise != null) {
                            promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
                            return;
                        }
                        // Socket already dead: nothing left to close politely.
                        disposeQuietly();
                    }

                    openTerminal(activity, terminalIp, port, posId, userId,
                        integratorId, logDir, promise);
                } catch (Exception e) {
                    pendingPromise = null;
                    pendingOp = null;
                    Log.e(TAG, "connect failed", e);
                    promise.reject("CONNECT_FAILED", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Creates a fresh TIM terminal and starts connect \u2192 login \u2192 activate;
     * the listener chain resolves {@code promise}.
     */
    private void openTerminal(Activity activity,
                              String terminalIp,
                              int terminalPort,
                              String posId,
                              int userId,
                              String integratorId,
                              String logDir,
                              Promise promise) {
        // Make sure the log directory exists.
        try { new File(logDir).mkdirs(); } catch (Exception ignored) { /* Logs are optional */ }

        try {
            TerminalSettings settings = new TerminalSettings();
            settings.setConnectionMode(ConnectionMode.ON_FIX_IP);
            settings.setConnectionIPString(terminalIp);
            settings.setConnectionIPPort(terminalPort);
            settings.setIntegratorId(integratorId);
            settings.setFetchBrands(true);
            // With auto-commit off, every approved purchase or credit needs commitAsync after
            // transactionCompleted, or a rollback if the commit fails.
            settings.setAutoCommit(false);

            settings.setTipAllowed(tipAllowed);
            settings.setDcc(dccEnabled);

            settings.setGuides(java.util.EnumSet.of(Guides.RETAIL, Guides.GASTRO));
            settings.setAutoShiftManagement(false);
            settings.setPartialApproval(false);

            settings.setLogDir(logDir);

            terminal = new TerminalAndroid(activity, settings);
            terminal.addListener(new TimListener());

            terminal.setPosId(posId);
            terminal.setUserId(userId);

            // Raise the TIM logger and its handlers to full verbosity for diagnostics.
            java.util.logging.Logger timLogger =
                java.util.logging.Logger.getLogger(terminal.getLoggerName());
            // This affects only this terminal's logger and its own handlers.
            timLogger.setLevel(java.util.logging.Level.ALL);
            for (java.util.logging.Handler h : timLogger.getHandlers()) {
                h.setLevel(java.util.logging.Level.FINEST);
            }

            // These fields describe the requested target before the handshake finishes. A failed
            // connect leaves them set until the next dispose.
            connectedIp = terminalIp;
            connectedPort = terminalPort;
            connectedTipAllowed = tipAllowed;
            connectionLost = false;

            // Connect \u2192 login \u2192 activate: the callback chain decides based on pendingOp.
            pendingPromise = promise;
            pendingOp = "connect_open";
            pendingResult = null;
            terminal.connectAsync();
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, "connect failed", e);
            promise.reject("CONNECT_FAILED", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void disconnect(final Promise promise) {
        try {
            if (terminal == null) {
                disposeQuietly();
                promise.resolve(null);
                return;
            }
            // Only one round trip may be open. A second call is rejected instead of overwriting
            // the pending promise.
            if (pendingPromise != null) {
                promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
                return;
            }
            // Without a live socket the ECR commands could not be answered, so only the local
            // dispose runs.
            if (!isConnectionLive()) {
                // Socket already dead \u2192 no graceful shutdown; dispose is enough.
                Log.i(TAG, "disconnect: socket not live -> dispose only");
                disposeQuietly();
                promise.resolve(null);
                return;
            }
            // Graceful shutdown: DEACTIVATE \u2192 LOGOUT \u2192 DISCONNECT \u2192 dispose,
            // the promise resolves at the end.
            startShutdown(promise, null);
        } catch (Exception e) {
            promise.reject("DISCONNECT_FAILED", e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------------
    // Shutdown chain (DEACTIVATE \u2192 LOGOUT \u2192 DISCONNECT \u2192 dispose)
    // ---------------------------------------------------------------------------

    /**
     * Starts the graceful shutdown chain. At the end {@code promise} is
     * resolved, or, if {@code nextAfterDispose} is set, that runnable is run
     * right after the dispose instead.
     *
     * <p>Each ECR command runs in its own background thread and continues via
     * the listener callback ({@link #advanceShutdown}); every step is guarded
     * by the watchdog ({@link #armShutdownWatchdog}). A step that fails to
     * start is skipped immediately.
     */
    private void startShutdown(Promise promise, Runnable nextAfterDispose) {
        synchronized (this) {
            pendingPromise = promise;
            pendingOp = "shutdown_deactivate";
            pendingResult = null;
            pendingBalanceError = null;
            shutdownNext = nextAfterDispose;
        }
        Log.i(TAG, "shutdown chain: DEACTIVATE -> LOGOUT -> DISCONNECT -> dispose");
        armShutdownWatchdog("shutdown_deactivate");
        shutdownStep("deactivate", new ChainCall() {
            @Override
            public void run() throws Exception { terminal.deactivateAsync(); }
        });
    }

    /**
     * Runs one ECR command of the chain in its own background thread. If the
     * command fails to start, the chain continues via {@link #advanceShutdown}.
     */
    private void shutdownStep(final String stepLabel, final ChainCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the terminal was disposed in the meantime, only the local finish is left.
                    if (terminal == null) {
                        finishShutdown();
                        return;
                    }
                    call.run();
                } catch (Exception e) {
                    // A step that cannot start is treated as answered, so one failing command does
                    // not stall the chain.
                    Log.w(TAG, "shutdown step '" + stepLabel + "' failed to start -> continue", e);
                    advanceShutdown(stepLabel);
                }
            }
        }).start();
    }

    /**
     * Continues the chain after a finished step: DEACTIVATE \u2192 LOGOUT, LOGOUT \u2192
     * DISCONNECT, anything else \u2192 dispose. The {@code pendingOp} check ignores
     * callbacks once the chain is no longer running.
     */
    private void advanceShutdown(String finishedStep) {
        final String nextOp;
        synchronized (this) {
            // Callbacks arriving after the chain was finished or replaced are ignored.
            if (pendingOp == null || !pendingOp.startsWith("shutdown_")) return;
            if ("deactivate".equals(finishedStep)) nextOp = "shutdown_logout";
            else if ("logout".equals(finishedStep)) nextOp = "shutdown_disconnect";
            else nextOp = null;
            if (nextOp != null) pendingOp = nextOp;
        }
        if ("shutdown_logout".equals(nextOp)) {
            Log.i(TAG, "shutdown chain: LOGOUT");
            armShutdownWatchdog(nextOp);
            shutdownStep("logout", new ChainCall() {
                @Override
                public void run() throws Exception { terminal.logoutAsync(); }
            });
        } else if ("shutdown_disconnect".equals(nextOp)) {
            Log.i(TAG, "shutdown chain: DISCONNECT");
            armShutdownWatchdog(nextOp);
            shutdownStep("disconnect", new ChainCall() {
                @Override
                public void run() throws Exception { terminal.disconnectAsync(); }
            });
        } else {
            // DISCONNECT (or an unknown step) done or failed \u2192 dispose.
            finishShutdown();
        }
    }

    /**
     * Idempotent end of the shutdown chain: dispose, then resolve the promise
     * or run the follow-up. Called by {@link #advanceShutdown}, by the
     * listener's {@code disconnected} callback or by the watchdog.
     */
    private void finishShutdown() {
        final Promise p;
        final Runnable next;
        synchronized (this) {
            // A chain that is already disposing ("shutdown_dispose") is not finished twice.
            if (pendingOp == null || !pendingOp.startsWith("shutdown_")
                    || "shutdown_dispose".equals(pendingOp)) return;
            p = pendingPromise;
            next = shutdownNext;
            // The watchdog and the step callbacks compare against their own step names, so
            // "shutdown_dispose" matches none of them.
            pendingOp = "shutdown_dispose"; // fences every further callback of this chain
        }
        disarmShutdownWatchdog();
        // Dispose runs on its own thread, not on the calling callback thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "shutdown chain: dispose");
                disposeQuietly();
                if (next != null) {
                    // The follow-up runs on this dispose thread, after the terminal and all
                    // pending fields have been cleared.
                    next.run();
                } else if (p != null) {
                    p.resolve(null);
                }
            }
        }).start();
    }

    /**
     * Arms the per-step watchdog: if the step has not been answered after
     * {@link #SHUTDOWN_STEP_TIMEOUT_MS}, the chain finishes locally (dispose)
     * without further ECR commands.
     */
    private void armShutdownWatchdog(final String forOp) {
        // Only one watchdog is pending at a time. Arming a new step drops the previous one.
        disarmShutdownWatchdog();
        final Runnable wd = new Runnable() {
            @Override
            public void run() {
                // Each step moves pendingOp on, so a watchdog left from an earlier step does
                // nothing even if its removal came too late.
                if (!forOp.equals(pendingOp)) return; // step already answered
                Log.w(TAG, "shutdown watchdog: no answer for " + forOp
                    + " after " + (SHUTDOWN_STEP_TIMEOUT_MS / 1000) + "s -> dispose (no further ECR steps)");
                finishShutdown();
            }
        };
        shutdownWatchdog = wd;
        // It runs on the main looper after 30 s. With three ECR steps the chain can take about 90
        // s before the local dispose.
        mainHandler.postDelayed(wd, SHUTDOWN_STEP_TIMEOUT_MS);
    }

    private void disarmShutdownWatchdog() {
        Runnable wd = shutdownWatchdog;
        shutdownWatchdog = null;
        if (wd != null) mainHandler.removeCallbacks(wd);
    }

    @Override
    public void invalidate() {
        // Close the ECR cycle gracefully if the socket is live and idle,
        // otherwise just dispose.
        try {
            // An idle live connection gets the shutdown chain with no promise. With an operation
            // open, the terminal is left as it is.
            if (terminal != null && pendingPromise == null && isConnectionLive()) {
                Log.i(TAG, "invalidate: shutdown chain");
                startShutdown(null, null);
            } else if (terminal != null && pendingPromise == null) {
                disposeQuietly();
            }
        } catch (Exception e) {
            Log.w(TAG, "invalidate shutdown failed", e);
        }
        // The shutdown chain keeps running on its own threads after this returns.
        super.invalidate();
    }

    /**
     * Returns the most recently modified TIMAPI diagnostic log from the
     * app-private {@code timapi-logs} directory, or {@code null} if there is none.
     */
    @ReactMethod
    public void readLogFile(Promise promise) {
        try {
            File latest = null;
            for (File f : listTimLogFiles()) {
                // On equal modification times, the earlier file in name order is kept.
                if (latest == null || f.lastModified() > latest.lastModified()) {
                    latest = f;
                }
            }
            if (latest == null) {
                promise.resolve(null);
                return;
            }
            promise.resolve(readLogFileMap(latest));
        } catch (Exception e) {
            Log.e(TAG, "readLogFile failed", e);
            promise.reject("READ_LOG_FAILED", e.getMessage(), e);
        }
    }

    /** Lists all TIMAPI diagnostic logs, sorted by file name. */
    @ReactMethod
    public void listLogFiles(Promise promise) {
        try {
            WritableArray arr = Arguments.createArray();
            List<File> files = listTimLogFiles();
            for (File f : files) {
                WritableMap m = Arguments.createMap();
                m.putString("filename", f.getName());
                // Size and timestamp are sent as doubles because the bridge map has no long type.
                m.putDouble("size", f.length());
                m.putDouble("modifiedAt", f.lastModified());
                arr.pushMap(m);
            }
            promise.resolve(arr);
        } catch (Exception e) {
            Log.e(TAG, "listLogFiles failed", e);
            promise.reject("LIST_LOG_FAILED", e.getMessage(), e);
        }
    }

    /** Reads one diagnostic log by its validated bare file name. */
    @ReactMethod
    public void readLogFileNamed(String filename, Promise promise) {
        try {
            // Only bare names of the form TimApi…log inside timapi-logs are read. Any separator is
            // rejected.
            if (filename == null || filename.contains("/") || filename.contains("\\")
                || !filename.startsWith("TimApi") || !filename.endsWith(".log")) {
                promise.reject("READ_LOG_INVALID_NAME", "invalid TIM log file name");
                return;
            }
            File target = new File(timLogDir(), filename);
            // A missing file resolves null instead of rejecting.
            if (!target.isFile()) {
                promise.resolve(null);
                return;
            }
            promise.resolve(readLogFileMap(target));
        } catch (Exception e) {
            Log.e(TAG, "readLogFileNamed failed", e);
            promise.reject("READ_LOG_FAILED", e.getMessage(), e);
        }
    }

    /** Lists the log entries inside the TIMAPI zip archives. */
    @ReactMethod
    public void listArchivedLogFiles(Promise promise) {
        try {
            WritableArray arr = Arguments.createArray();
            for (File archive : listTimLogArchives()) {
                ZipFile zip = null;
                try {
                    zip = new ZipFile(archive);
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String filename = entry.getName();
                        // Directories and entries with path separators, ".." or other names are
                        // not listed. readArchivedLogFile would refuse them anyway.
                        if (entry.isDirectory() || !isBareTimLogName(filename)) continue;
                        WritableMap m = Arguments.createMap();
                        m.putString("archive", archive.getName());
                        m.putString("filename", filename);
                        // Size and time come from the zip entry and are -1 when the archive does
                        // not record them.
                        m.putDouble("size", entry.getSize());
                        m.putDouble("modifiedAt", entry.getTime());
                        arr.pushMap(m);
                    }
                } catch (IOException e) {
                    // One corrupt archive must not hide the other readable ones.
                    Log.w(TAG, "listArchivedLogFiles: Archiv nicht lesbar, \u00fcbersprungen: "
                        + archive.getName() + " \u2014 " + e.getMessage());
                } finally {
                    if (zip != null) {
                        try {
                            zip.close();
                        } catch (IOException e) {
                            Log.w(TAG, "listArchivedLogFiles: close failed: " + e.getMessage());
                        }
                    }
                }
            }
            promise.resolve(arr);
        } catch (Exception e) {
            Log.e(TAG, "listArchivedLogFiles failed", e);
            promise.reject("LIST_ARCHIVED_LOG_FAILED", e.getMessage(), e);
        }
    }

    /** Reads one bounded log entry from one validated TIMAPI archive. */
    @ReactMethod
    public void readArchivedLogFile(String archive, String filename, Promise promise) {
        ZipFile zip = null;
        try {
            if (!isBareTimArchiveName(archive) || !isBareTimLogName(filename)) {
                promise.reject("READ_ARCHIVED_LOG_INVALID_NAME",
                    "invalid TIM archive or log file name");
                return;
            }
            File archiveFile = new File(timLogDir(), archive);
            if (!archiveFile.isFile()) {
                promise.resolve(null);
                return;
            }

            zip = new ZipFile(archiveFile);
            ZipEntry entry = zip.getEntry(filename);
            if (entry == null || entry.isDirectory()) {
                promise.resolve(null);
                return;
            }
            // getSize is -1 when the size is unknown, which passes this check. The loop below
            // enforces the limit on the actual bytes.
            if (entry.getSize() > MAX_ARCHIVED_LOG_BYTES) {
                promise.reject("READ_ARCHIVED_LOG_TOO_LARGE",
                    "archived TIM log larger than " + MAX_ARCHIVED_LOG_BYTES + " bytes");
                return;
            }

            InputStream input = null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                input = zip.getInputStream(entry);
                byte[] buffer = new byte[8192];
                long copied = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    copied += read;
                    // The declared entry size is not trusted; enforce the limit while reading.
                    if (copied > MAX_ARCHIVED_LOG_BYTES) {
                        promise.reject("READ_ARCHIVED_LOG_TOO_LARGE",
                            "archived TIM log larger than " + MAX_ARCHIVED_LOG_BYTES + " bytes");
                        return;
                    }
                    output.write(buffer, 0, read);
                }
            } finally {
                if (input != null) {
                    input.close();
                }
            }

            WritableMap m = Arguments.createMap();
            m.putString("filename", filename);
            // Log content is decoded as UTF-8.
            m.putString("content", new String(output.toByteArray(), "UTF-8"));
            promise.resolve(m);
        } catch (Exception e) {
            Log.e(TAG, "readArchivedLogFile failed", e);
            promise.reject("READ_ARCHIVED_LOG_FAILED", e.getMessage(), e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    Log.w(TAG, "readArchivedLogFile: close failed: " + e.getMessage());
                }
            }
        }
    }

    private static boolean isBareTimLogName(String filename) {
        return filename != null
            && filename.startsWith("TimApi")
            && filename.endsWith(".log")
            && !filename.contains("/")
            && !filename.contains("\\")
            && !filename.contains("..");
    }

    private static boolean isBareTimArchiveName(String filename) {
        return filename != null
            && filename.startsWith("TimApi")
            && filename.endsWith(".zip")
            && !filename.contains("/")
            && !filename.contains("\\")
            && !filename.contains("..");
    }

    private List<File> listTimLogArchives() {
        List<File> result = new ArrayList<File>();
        File logDir = timLogDir();
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isBareTimArchiveName(file.getName())) {
                    result.add(file);
                }
            }
        }
        // The sort compares names as plain strings, not by date.
        Collections.sort(result, new Comparator<File>() {
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return result;
    }

    private File timLogDir() {
        return new File(getReactApplicationContext().getFilesDir(), "timapi-logs");
    }

    private List<File> listTimLogFiles() {
        List<File> result = new ArrayList<File>();
        File logDir = timLogDir();
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.startsWith("TimApi") && name.endsWith(".log")) {
                    result.add(file);
                }
            }
        }
        Collections.sort(result, new Comparator<File>() {
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return result;
    }

    private WritableMap readLogFileMap(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        WritableMap m = Arguments.createMap();
        m.putString("filename", file.getName());
        m.putString("content", new String(output.toByteArray(), "UTF-8"));
        return m;
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        WritableMap status = Arguments.createMap();
        // "connected" reflects the live socket check, not merely that a terminal object exists.
        status.putBoolean("connected", isConnectionLive());
        status.putString("terminalIp", connectedIp != null ? connectedIp : "");
        status.putInt("terminalPort", connectedPort);
        // busy is true while any open round trip exists, including a running shutdown chain.
        status.putBoolean("busy", pendingPromise != null);
        status.putBoolean("tipAllowed", tipAllowed);
        status.putBoolean("dcc", dccEnabled);
        if (pendingOp != null) {
            status.putString("pendingOp", pendingOp);
        }
        promise.resolve(status);
    }

    // ---------------------------------------------------------------------------
    // Transactions \u2014 each resolves from the listener callback
    // ---------------------------------------------------------------------------

    /**
     * Purchase (card payment).
     *
     * @param amount total in minor units (500 = CHF 5.00) INCLUDING tip
     * @param currency "CHF" | "EUR" | "USD" | "GBP"
     * @param tip portion of `amount` that is the tip (0 without tipping)
     */
    @ReactMethod
    public void purchase(int amount, String currency, int tip, Promise promise) {
        startTransaction(TransactionType.PURCHASE, amount, currency, tip, "purchase", null, promise);
    }

    /** Credit transaction without tip. */
    @ReactMethod
    public void credit(int amount, String currency, Promise promise) {
        startTransaction(TransactionType.CREDIT, amount, currency, 0, "credit", null, promise);
    }

    /** Reversal of an earlier transaction \u2014 sixTrxRefNum of the original. */
    @ReactMethod
    public void reversal(int amount, String currency, String sixTrxRefNum, Promise promise) {
        // A reversal needs the original's reference and is rejected early when it is missing or
        // empty.
        if (sixTrxRefNum == null || sixTrxRefNum.isEmpty()) {
            promise.reject("NO_REF", "reversal requires the sixTrxRefNum of the original transaction");
            return;
        }
        // A reversal never carries a tip.
        startTransaction(TransactionType.REVERSAL, amount, currency, 0, "reversal", sixTrxRefNum, promise);
    }

    private void startTransaction(TransactionType type,
                                  int total,
                                  String currency,
                                  int tip,
                                  String opName,
                                  String sixTrxRefNum,
                                  Promise promise) {
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected \u2014 call connect() first");
            return;
        }
        if (pendingPromise != null) {
            promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
            return;
        }
        try {
            Currency cur = parseCurrency(currency);

            // Reference of the original transaction (reversal only).
            if (sixTrxRefNum != null) {
                TransactionData trxData = new TransactionData();
                trxData.setSixTrxRefNum(sixTrxRefNum);
                terminal.setTransactionData(trxData);
            } else {
                // Purchase and credit clear the transaction data, so a reference set for an
                // earlier reversal is not sent along with them.
                terminal.setTransactionData(null);
            }

            // The caller passes the total including the tip, and the terminal adds amountTip to
            // amount. So for total 1250 and tip 150, the base sent is 1100 and the terminal
            // charges 1100 + 150 = 1250. The base is only used when tip > 0.
            final int baseAmount = total - tip;
            Log.i(TAG, "TX " + opName + " total=" + total + " tip=" + tip
                + " -> base=" + baseAmount + " tipAllowed=" + tipAllowed);

            // Registered BEFORE the call, so a fast callback finds the open operation.
            pendingPromise = promise;
            pendingOp = opName;
            pendingResult = null;
            if (type == TransactionType.REVERSAL) {
                // A reversal sends the total unchanged, without a TransactionRequest. It is tied
                // to the original through the sixTrxRefNum set on the terminal above.
                terminal.transactionAsync(type, new Amount(total, cur));
                return;
            }
            TransactionRequest trxRequest = new TransactionRequest();
            if (tip > 0) {
                // A tip equal to or above the total would make the base zero or negative, e.g.
                // total 500 with tip 500 gives base 0. pendingPromise and pendingOp are already
                // set at this point, so they are cleared before rejecting.
                if (tip >= total) {
                    this.pendingPromise = null;
                    this.pendingOp = null;
                    promise.reject("INVALID_TIP",
                        "tip (" + tip + ") must be smaller than the total (" + total + ")");
                    return;
                }
                Log.i(TAG, "TX setAmount(base=" + baseAmount + ") + setAmountTip(" + tip + ") \u2014 terminal adds them");
                trxRequest.setAmount(new Amount(baseAmount, cur));
                trxRequest.setAmountTip(new Amount(tip, cur));
            } else {
                trxRequest.setAmount(new Amount(total, cur));
                // No tip: both tip fields explicitly 0.
                trxRequest.setAmountTip(new Amount(0, cur));
                trxRequest.setTipAmount(new Amount(0, cur));
            }
            terminal.transactionAsync(type, trxRequest);
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, opName + " failed", e);
            promise.reject(opName.toUpperCase() + "_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Balance in one round trip: deactivate \u2192 balance \u2192 re-activate. The
     * promise resolves after the re-activation with the balance outcome.
     */
    @ReactMethod
    public void balance(Promise promise) {
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected \u2014 call connect() first");
            return;
        }
        if (pendingPromise != null) {
            promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
            return;
        }
        try {
            pendingPromise = promise;
            pendingOp = "balance_deactivate";
            pendingResult = null;
            pendingBalanceError = null;
            terminal.deactivateAsync();
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, "balance failed", e);
            promise.reject("BALANCE_FAILED", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void cancel(Promise promise) {
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected");
            return;
        }
        try {
            // Cancels the ongoing terminal operation.
            terminal.cancel();
            // This resolves as soon as the cancel is issued. The cancelled operation still settles
            // its own promise through its callback.
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "cancel failed", e);
            promise.reject("CANCEL_FAILED", e.getMessage(), e);
        }
    }

    /** Logs in at the payment terminal. */
    @ReactMethod
    public void login(Promise promise) {
        startLifecycle("login", promise);
    }

    /** Logs out of the payment terminal. */
    @ReactMethod
    public void logout(Promise promise) {
        startLifecycle("logout", promise);
    }

    /** Deactivates the payment terminal. */
    @ReactMethod
    public void deactivate(Promise promise) {
        startLifecycle("deactivate", promise);
    }

    private void startLifecycle(String opName, Promise promise) {
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected \u2014 call connect() first");
            return;
        }
        if (pendingPromise != null) {
            promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
            return;
        }
        try {
            pendingPromise = promise;
            pendingOp = opName;
            pendingResult = null;
            if ("login".equals(opName)) {
                terminal.loginAsync();
            } else if ("logout".equals(opName)) {
                terminal.logoutAsync();
            } else {
                terminal.deactivateAsync();
            }
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, opName + " failed", e);
            promise.reject(opName.toUpperCase() + "_FAILED", e.getMessage(), e);
        }
    }

    private void disposeQuietly() {
        if (terminal != null) {
            try {
                terminal.dispose();
            } catch (Exception e) {
                Log.w(TAG, "dispose error", e);
            }
            // The field is cleared even if dispose threw, so the next connect() always builds a
            // fresh terminal.
            terminal = null;
        }
        connectedIp = null;
        connectedPort = 0;
        connectedTipAllowed = false;
        connectionLost = false;
        // The open operation is dropped without settling its promise. finishShutdown captures the
        // promise before calling this.
        pendingPromise = null;
        pendingOp = null;
        pendingResult = null;
        pendingBalanceError = null;
        // Any open step of an aborted shutdown chain dies with the terminal.
        shutdownNext = null;
        // Removing the watchdog keeps a step timeout from firing against a later connection.
        disarmShutdownWatchdog();
    }

    /**
     * Real connection status of the TIM socket: live only if not marked lost
     * and the terminal status reports something other than DISCONNECTED.
     */
    private boolean isConnectionLive() {
        TerminalAndroid current = terminal;
        // A socket marked lost counts as dead whatever the terminal status reports, until
        // openTerminal clears the flag.
        if (current == null || connectionLost) return false;
        try {
            TerminalStatus status = current.getTerminalStatus();
            if (status == null) return false;
            ConnectionStatus cs = status.getConnectionStatus();
            return cs != null && cs != ConnectionStatus.DISCONNECTED;
        } catch (Exception e) {
            // An exception from the status query is treated as disconnected, so callers fall back
            // to dispose or re-open.
            Log.w(TAG, "getTerminalStatus threw -> treat as disconnected", e);
            return false;
        }
    }

    // --- Async chain helpers (open round trip, resolved via listener callback) ---

    /**
     * Re-activates the terminal after a balance in the background. If the
     * call fails to start, the connection is marked lost (the next connect()
     * re-opens) and the balance outcome is settled anyway.
     */
    private void reactivateAfterBalance() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    terminal.activateAsync();
                } catch (Exception e) {
                    Log.w(TAG, "re-activate after balance failed to start -> next connect() fresh-activates", e);
                    // The connection is marked lost, so isConnectionLive fails and the next
                    // connect() re-opens instead of reusing it.
                    connectionLost = true;
                    // The buffered balance outcome is still delivered, even though re-activation
                    // never started.
                    settleBalanceOutcome();
                }
            }
        }).start();
    }

    /** Resolves the balance op with the buffered balance result or error. */
    private void settleBalanceOutcome() {
        final WritableMap res;
        final TimException ex;
        // Both buffered values are read together under the lock, then completePending clears
        // them.
        synchronized (this) {
            res = pendingResult;
            ex = pendingBalanceError;
        }
        completePending(res, ex);
    }

    /** Starts the rollback on a background thread; a start failure resolves in-doubt. */
    private void rollbackAsyncSafe() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    terminal.rollbackAsync();
                } catch (Exception e) {
                    Log.e(TAG, "rollback failed (start) -> in-doubt", e);
                    resolveInDoubt();
                }
            }
        }).start();
    }

    /** Builds the transaction result map from the TIM response (amounts, references, receipts, card brand). */
    private WritableMap buildTxResult(TransactionResponse tr, boolean approved) {
        WritableMap r = Arguments.createMap();
        r.putBoolean("approved", approved);
        if (tr == null) {
            return r;
        }
        Amount amount = tr.getAmount();
        if (amount != null) {
            // Minor units go over the bridge as a double, e.g. 1250 for 12.50.
            r.putDouble("amountMinorUnits", amount.getIntAmount());
            r.putString("currency", amount.getCurrency() != null ? amount.getCurrency().toString() : "");
        }

        Amount amountTip = tr.getAmountTip();
        if (amountTip != null) {
            r.putDouble("tipMinorUnits", amountTip.getIntAmount());
        }
        Log.i(TAG, "RESP approved=" + approved
            + " amount=" + (amount != null ? amount.getIntAmount() : "null")
            + " amountTip=" + (amountTip != null ? amountTip.getIntAmount() : "null"));

        // A DCC amount in the response means currency conversion was applied.
        if (tr.getAmountDcc() != null) {
            r.putBoolean("dccApplied", true);
        }

        TransactionInformation ti = tr.getTransactionInformation();
        if (ti != null) {
            if (ti.getAcqTransRef() != null) r.putString("acqTransRef", ti.getAcqTransRef());
            if (ti.getTrmTransRef() != null) r.putString("trmTransRef", ti.getTrmTransRef());
            if (ti.getSixTrxRefNum() != null) r.putString("sixTrxRefNum", ti.getSixTrxRefNum());
            if (ti.getAuthCode() != null) r.putString("authCode", ti.getAuthCode());
            if (ti.getCardId() != null) r.putString("cardId", ti.getCardId());
            if (ti.getAccountNumber() != null) r.putString("accountNumber", ti.getAccountNumber());
            if (ti.getCardholderName() != null) r.putString("cardholderName", ti.getCardholderName());
            if (ti.getMerchantAction() != null) r.putString("merchantAction", ti.getMerchantAction().toString());
            if (ti.getTimeStamp() != null) r.putString("timeStamp", ti.getTimeStamp().toString());
        }

        addReceipts(r, tr.getPrintData());

        // Card brand is best-effort; missing card data leaves the fields absent.
        addCardBrand(r, tr);

        return r;
    }

    /**
     * Adds `brandName`, `tenderName` and `aid` from the response card data.
     * Best-effort: any error here must not change the transaction result.
     */
    private void addCardBrand(WritableMap r, TransactionResponse tr) {
        try {
            CardData cd = tr.getCardData();
            if (cd == null) {
                return;
            }
            String brand = trimToNull(cd.getBrandName());
            String tender = trimToNull(cd.getTenderName());
            String aid = trimToNull(cd.getAid());
            if (brand != null) {
                r.putString("brandName", brand);
            }
            if (tender != null) {
                r.putString("tenderName", tender);
            }
            if (aid != null) {
                r.putString("aid", aid);
            }
            Log.i(TAG, "RESP brandName=" + brand + " tenderName=" + tender + " aid=" + aid);
        } catch (Throwable t) {
            Log.w(TAG, "card brand not readable (ignored, transaction result unchanged)", t);
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Blank strings count as absent, so "  " omits the field instead of sending an empty
        // value.
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Reads merchant/cardholder receipts from PrintData by recipient. */
    private void addReceipts(WritableMap r, PrintData pd) {
        if (pd == null || pd.getReceipts() == null) {
            return;
        }
        for (Receipt rc : pd.getReceipts()) {
            if (rc == null || rc.getRecipient() == null) {
                continue;
            }
            // A BOTH receipt fills both keys. A later receipt for the same recipient overwrites an
            // earlier one.
            if (rc.getRecipient() == Recipient.MERCHANT || rc.getRecipient() == Recipient.BOTH) {
                r.putString("merchantReceipt", rc.getValue());
            }
            if (rc.getRecipient() == Recipient.CARDHOLDER || rc.getRecipient() == Recipient.BOTH) {
                r.putString("cardholderReceipt", rc.getValue());
            }
        }
    }

    /** Starts the commit on a background thread; a start failure goes through completeCommitFailed. */
    private void commitAsyncSafe() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    terminal.commitAsync();
                } catch (Exception e) {
                    Log.e(TAG, "commit failed (start)", e);
                    completeCommitFailed();
                }
            }
        }).start();
    }

    /** One ECR command of a chain; a start exception is handled by the caller. */
    private interface ChainCall {
        void run() throws Exception;
    }

    private class TimListener extends DefaultTerminalListener {

        @Override
        public void connectCompleted(TimEvent event) {
            super.connectCompleted(event);
            if (!"connect_open".equals(pendingOp)) {
                return;
            }
            if (event.getException() != null) {
                completePending(null, event.getException());
                return;
            }
            // Connected \u2192 login.
            synchronized (WorldlineTimModule.this) {
                // A null promise means the operation was already settled, for example by
                // disconnected, so the login is not started.
                if (pendingPromise == null) return;
                pendingOp = "connect_login";
            }
            chainAsync("login", new ChainCall() {
                @Override
                public void run() throws Exception { terminal.loginAsync(); }
            });
        }

        @Override
        public void activateCompleted(TimEvent event, ActivateResponse response) {
            super.activateCompleted(event, response);
            // This check comes first because a re-activation after a balance also ends in
            // activateCompleted.
            if ("balance_reactivate".equals(pendingOp)) {
                if (event.getException() != null) {
                    Log.w(TAG, "re-activate after balance failed -> next connect() fresh-activates",
                            event.getException());
                    // A failed re-activation only marks the connection lost. It does not turn a
                    // successful balance into a rejection.
                    connectionLost = true;
                }
                settleBalanceOutcome();
                return;
            }
            // The activate step of the connect chain runs under pendingOp "connect". A rejection
            // message is therefore prefixed "connect: ".
            if (!"connect".equals(pendingOp)) {
                return;
            }
            if (event.getException() != null) {
                completePending(null, event.getException());
                return;
            }
            WritableMap r = Arguments.createMap();
            r.putBoolean("connected", true);
            r.putString("terminalIp", connectedIp != null ? connectedIp : "");
            r.putInt("terminalPort", connectedPort);
            completePending(r, null);
        }

        // Socket lost: finishes a running shutdown chain, otherwise settles the
        // open operation (in-doubt after authorisation, balance outcome, or failure).
        @Override
        public void disconnected(Terminal terminal, TimException exception) {
            super.disconnected(terminal, exception);
            // Remember the dead socket so the next connect() re-opens.
            connectionLost = true;
            String op;
            boolean postAuth;
            boolean balanceInProgress;
            synchronized (WorldlineTimModule.this) {
                op = pendingOp;
                // This is read inside the lock, together with op, so both describe the same
                // moment.
                balanceInProgress = "balance_reactivate".equals(pendingOp);
                // Shutdown chain: finish locally (dispose).
                if (op != null && op.startsWith("shutdown_")) {
                    Log.i(TAG, "TIM disconnected during shutdown chain (" + op + ")"
                            + (exception != null ? " ex=" + exception.getMessage() : " (clean)")
                            + " -> dispose");
                    // finishShutdown synchronizes on the same monitor. Java monitors are
                    // reentrant, so calling it while holding the lock does not block.
                    finishShutdown();
                    return;
                }
                // Nothing open \u2192 only the flag matters.
                if (pendingPromise == null) return;
                // pendingOp is only "commit" or "rollback" after an approved transaction. A
                // dropped socket then leaves the booking unknown, so the result is in-doubt
                // instead of a rejection.
                postAuth = "commit".equals(op) || "rollback".equals(op);
            }
            Log.w(TAG, "TIM disconnected (connection lost) pendingOp=" + op
                + " postAuth=" + postAuth
                + (exception != null ? " ex=" + exception.getMessage() : " (clean/user)"));
            if (postAuth) {
                // Payment already authorised \u2014 in-doubt, not failed.
                resolveInDoubt();
            } else if (balanceInProgress) {
                // Balance done, only the re-activation is lost \u2192 keep the balance.
                settleBalanceOutcome();
            } else if (exception == null) {
                // A clean close gives no result code; the open operation still failed.
                Promise p;
                synchronized (WorldlineTimModule.this) {
                    p = pendingPromise;
                    pendingPromise = null;
                    pendingOp = null;
                    pendingResult = null;
                    pendingBalanceError = null;
                }
                if (p != null) p.reject("DISCONNECTED", op + ": connection closed");
            } else {
                completePending(null, exception);
            }
        }

        @Override
        public void transactionCompleted(TimEvent event, TransactionResponse response) {
            super.transactionCompleted(event, response);
            if (pendingOp == null) {
                return;
            }
            if (!"purchase".equals(pendingOp)
                    && !"credit".equals(pendingOp)
                    && !"reversal".equals(pendingOp)) {
                return;
            }

            TimException ex = event.getException();
            boolean reversalPending;
            synchronized (WorldlineTimModule.this) {
                if (pendingPromise == null) {
                    return;
                }
                if (ex != null) {
                    completePending(null, ex);
                    return;
                }

                // Approved: keep the result and commit first; the promise resolves in
                // commitCompleted. A reversal is not committed and resolves here.
                reversalPending = "reversal".equals(pendingOp);
                pendingResult = buildTxResult(response, true);
                if (reversalPending) {
                    // A reversal is reported as committed without a commit call and resolves right
                    // here.
                    pendingResult.putBoolean("committed", true);
                } else {
                    // Moving to "commit" inside the lock makes a repeated transactionCompleted for
                    // the same operation return early. commitCompleted only acts while pendingOp
                    // is "commit".
                    pendingOp = "commit";
                }
            }
            if (reversalPending) {
                completePending(pendingResult, null);
            } else {
                commitAsyncSafe();
            }
        }

        @Override
        public void commitCompleted(TimEvent event, PrintData printData) {
            super.commitCompleted(event, printData);
            if (!"commit".equals(pendingOp)) {
                return;
            }
            if (event.getException() != null) {
                Log.w(TAG, "commitCompleted exception", event.getException());
                completeCommitFailed();
                return;
            }
            // An empty map is used when no result was buffered, so the commit still resolves.
            WritableMap r = pendingResult != null ? pendingResult : Arguments.createMap();
            // Receipts from the commit print data overwrite any receipt keys taken from the
            // transaction response.
            addReceipts(r, printData);
            r.putBoolean("committed", true);
            completePending(r, null);
        }

        @Override
        public void balanceCompleted(TimEvent event, BalanceResponse response) {
            super.balanceCompleted(event, response);
            if (!"balance".equals(pendingOp)) {
                return;
            }
            // Buffer the outcome; the promise resolves after the re-activation.
            WritableMap r = null;
            // On a balance error r stays null, and the stored exception makes settleBalanceOutcome
            // reject even if the re-activation succeeds.
            if (event.getException() == null) {
                r = Arguments.createMap();
                r.putBoolean("balanced", true);
                if (response != null) {
                    addReceipts(r, response.getPrintData());
                }
            }
            synchronized (WorldlineTimModule.this) {
                if (pendingPromise == null) {
                    return;
                }
                // This is stored even when null, so a successful balance clears any earlier error.
                pendingBalanceError = event.getException();
                pendingResult = r;
                // Moving to "balance_reactivate" routes the next activateCompleted and a socket
                // drop to settleBalanceOutcome.
                pendingOp = "balance_reactivate";
            }
            reactivateAfterBalance();
        }

        // Lifecycle callbacks \u2014 connect \u2192 login \u2192 activate; the activate
        // result is the reply of the connect operation.

        @Override
        public void loginCompleted(TimEvent event) {
            super.loginCompleted(event);
            if ("connect_login".equals(pendingOp)) {
                if (event.getException() != null) {
                    completePending(null, event.getException());
                    return;
                }
                synchronized (WorldlineTimModule.this) {
                    // As in connectCompleted, an already settled connect does not go on to
                    // activate.
                    if (pendingPromise == null) return;
                    pendingOp = "connect";
                }
                chainAsync("activate", new ChainCall() {
                    @Override
                    public void run() throws Exception { terminal.activateAsync(); }
                });
                return;
            }
            if (!"login".equals(pendingOp)) {
                return;
            }
            if (event.getException() != null) {
                completePending(null, event.getException());
                return;
            }
            WritableMap r = Arguments.createMap();
            r.putBoolean("loggedIn", true);
            completePending(r, null);
        }

        @Override
        public void logoutCompleted(TimEvent event) {
            super.logoutCompleted(event);
            if ("shutdown_logout".equals(pendingOp)) {
                // Shutdown chain: a logout failure does not abort the chain.
                if (event.getException() != null) {
                    Log.w(TAG, "shutdown chain: logout failed (continuing to disconnect)",
                        event.getException());
                }
                // Logout failures also just advance, so DISCONNECT and dispose always follow.
                advanceShutdown("logout");
                return;
            }
            if (!"logout".equals(pendingOp)) {
                return;
            }
            if (event.getException() != null) {
                completePending(null, event.getException());
                return;
            }
            WritableMap r = Arguments.createMap();
            r.putBoolean("loggedOut", true);
            completePending(r, null);
        }

        @Override
        public void deactivateCompleted(TimEvent event, DeactivateResponse response) {
            super.deactivateCompleted(event, response);
            // Shutdown steps are checked before the balance and plain deactivate operations, which
            // use the same callback.
            if ("shutdown_deactivate".equals(pendingOp)) {
                // Shutdown chain: a deactivate failure does not abort the chain.
                if (event.getException() != null) {
                    Log.w(TAG, "shutdown chain: deactivate failed (continuing to logout)",
                        event.getException());
                }
                advanceShutdown("deactivate");
                return;
            }
            // Balance chain: deactivated (or failed to) \u2192 start the balance anyway.
            if ("balance_deactivate".equals(pendingOp)) {
                if (event.getException() != null) {
                    Log.w(TAG,
                        "balance chain: deactivate failed (continuing to balance)",
                        event.getException());
                }
                synchronized (WorldlineTimModule.this) {
                    if (pendingPromise == null) {
                        return;
                    }
                    pendingOp = "balance";
                }
                chainAsync("balance", new ChainCall() {
                    @Override
                    public void run() throws Exception { terminal.balanceAsync(); }
                });
                return;
            }
            if (!"deactivate".equals(pendingOp)) {
                return;
            }
            if (event.getException() != null) {
                completePending(null, event.getException());
                return;
            }
            WritableMap r = Arguments.createMap();
            r.putBoolean("deactivated", true);
            completePending(r, null);
        }

        /** Rollback confirmed by the terminal \u2192 the payment is not booked. */
        @Override
        public void rollbackCompleted(TimEvent event, PrintData printData) {
            super.rollbackCompleted(event, printData);
            if (!"rollback".equals(pendingOp)) {
                return;
            }
            if (event.getException() != null) {
                Log.w(TAG, "rollbackCompleted exception -> in-doubt", event.getException());
                // An unconfirmed rollback after an authorisation gives the same in-doubt result as
                // a failed commit.
                resolveInDoubt();
                return;
            }
            WritableMap r = Arguments.createMap();
            // The terminal confirmed the rollback, so the payment is reported as not approved.
            r.putBoolean("approved", false);
            r.putBoolean("rolledBack", true);
            completePending(r, null);
        }
    }

    // ---------------------------------------------------------------------------
    // Pending helpers
    // ---------------------------------------------------------------------------

    /** Starts an asynchronous chain step in its own thread (catches the start exception). */
    private void chainAsync(final String opName, final ChainCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    call.run();
                } catch (Exception e) {
                    Log.e(TAG, "chain step '" + opName + "' failed to start", e);
                    TimException te = (e instanceof TimException) ? (TimException) e : null;
                    // TimException start failures reject with their result code through
                    // completePending. Other exceptions clear the state and reject with
                    // TIM_CHAIN_FAILED.
                    if (te != null) {
                        completePending(null, te);
                    } else {
                        Promise p;
                        synchronized (WorldlineTimModule.this) {
                            p = pendingPromise;
                            pendingPromise = null;
                            pendingOp = null;
                            pendingResult = null;
                            pendingBalanceError = null;
                        }
                        if (p != null) {
                            p.reject("TIM_CHAIN_FAILED", opName + ": " + e.getMessage(), e);
                        }
                    }
                }
            }
        }).start();
    }

    /** Resolves the open operation; `timEx` != null \u2192 reject with the TIM result code. */
    private void completePending(final WritableMap result,
                                 final TimException timEx) {
        final Promise p;
        final String op;
        synchronized (this) {
            p = pendingPromise;
            op = pendingOp;
            pendingPromise = null;
            pendingOp = null;
            pendingResult = null;
            pendingBalanceError = null;
        }
        // A null promise means the operation was already settled. A late or second completion does
        // nothing.
        if (p == null) {
            return;
        }
        if (timEx != null) {
            // The TIM result code becomes the reject code, or "TIM_ERROR" when there is none. The
            // message is prefixed with the operation name.
            final String code = timEx.getResultCode() != null
                ? timEx.getResultCode().toString() : "TIM_ERROR";
            final String msg = timEx.getErrorMessage() != null
                ? timEx.getErrorMessage() : timEx.getMessage();
            p.reject(code, (op == null ? "operation" : op) + ": "
                + (msg == null ? "failed" : msg), timEx);
            return;
        }
        p.resolve(result);
    }

    /**
     * Resolves an authorised transaction whose commit could not be confirmed:
     * the result is marked not committed and commit-unconfirmed (in-doubt).
     */
    private void resolveInDoubt() {
        // This falls back to a bare approved result when nothing was buffered, so an in-doubt
        // outcome is never reported as declined.
        WritableMap r = pendingResult != null ? pendingResult : buildTxResult(null, true);
        r.putBoolean("committed", false);
        // committed false together with commitUnconfirmed true marks the booking as unknown, not
        // as failed.
        r.putBoolean("commitUnconfirmed", true);
        completePending(r, null);
    }

    /**
     * Commit failed: with a live socket try a rollback, otherwise resolve in-doubt.
     */
    private void completeCommitFailed() {
        // The status query happens outside the lock. Only the decision and the pendingOp change
        // are made under it.
        boolean socketAlive = isConnectionLive();
        synchronized (this) {
            if (pendingPromise == null) {
                return;
            }
            // A rollback is only tried over a live socket. Without one, the booking state cannot
            // be learned and the result is in-doubt.
            if (socketAlive) {
                pendingOp = "rollback";
            }
        }
        if (socketAlive) {
            rollbackAsyncSafe();
        } else {
            resolveInDoubt();
        }
    }
}
