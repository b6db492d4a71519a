/*
 * Stand-in for the SIX TIM API (card terminal SDK): a simulated terminal that approves.
 * No network: every ...Async request is answered on the terminal's own background thread
 * through the listeners, following the state DISCONNECTED -> CONNECTED -> LOGGED_IN (+ active).
 * A request in the wrong state answers with a TimException. After dispose() every ...Async
 * request throws IllegalStateException. Balance totals belong to this terminal object, booked
 * references (for reversals) are shared by all terminals. The static test hooks (failNext,
 * dropConnectionAt, closeConnectionAt, neverAnswer, resetScript) act on the next request of a
 * step on any terminal.
 */
package com.six.timapi;

import com.six.timapi.constants.ConnectionStatus;
import com.six.timapi.constants.Currency;
import com.six.timapi.constants.Recipient;
import com.six.timapi.constants.ResultCode;
import com.six.timapi.constants.TransactionType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Terminal {
    private static final Set<String> STEPS = Set.of("connect", "login", "activate", "deactivate", "logout",
        "transaction", "commit", "rollback", "balance", "disconnect");
    private static final Object HOOKS = new Object();
    private static final Map<String, TimException> FAIL = new HashMap<>();
    private static final Set<String> DROP = new HashSet<>();
    private static final Set<String> CLOSE = new HashSet<>();
    private static final Set<String> SILENT = new HashSet<>();
    private static final AtomicInteger TERMINALS = new AtomicInteger();
    private static final AtomicInteger LOG_FILES = new AtomicInteger();
    private static final AtomicInteger TRX = new AtomicInteger();
    /** Booked, not yet reversed transactions of all terminals (one simulated device): ref -> type. */
    private static final Map<String, TransactionType> BOOKED = new ConcurrentHashMap<>();

    private final TerminalSettings settings;
    private final List<DefaultTerminalListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker;
    private final String loggerName;
    private final Logger logger;
    private FileHandler logHandler;

    private volatile String posId;
    private volatile int userId;
    private volatile String reversalRef;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private boolean active;
    private boolean disposed;
    private boolean cancelRequested;
    private int unanswered;
    private TransactionType pendingType;
    private TransactionResponse pendingResponse;
    private final Map<Currency, long[]> totals = new EnumMap<>(Currency.class);

    /**
     * Opens no connection; connectionIPString and connectionIPPort only appear in the log line,
     * whereas the TIM API reaches the terminal at that address.
     */
    protected Terminal(TerminalSettings settings) {
        this.settings = settings;
        int id = TERMINALS.incrementAndGet();
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TimApi-terminal-" + id);
            t.setDaemon(true);
            return t;
        });
        String name = "com.six.timapi.terminal" + id;
        for (int i = 2; LogManager.getLogManager().getLogger(name) != null; i++) {
            name = "com.six.timapi.terminal" + id + "-" + i;
        }
        loggerName = name;
        logger = Logger.getLogger(loggerName);
        logger.setUseParentHandlers(false);
        if (settings.getLogDir() != null) {
            try {
                File dir = new File(settings.getLogDir());
                dir.mkdirs();
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                File file;
                do {
                    file = new File(dir, String.format("TimApi-%s-%03d.log", stamp, LOG_FILES.incrementAndGet()));
                } while (file.exists());
                logHandler = new FileHandler(file.getAbsolutePath().replace("%", "%%"), false);
                logHandler.setFormatter(new SimpleFormatter());
                logHandler.setEncoding("UTF-8");
                logger.addHandler(logHandler);
            } catch (IOException | RuntimeException e) {
                logHandler = null; // Logging is optional.
            }
        }
        logger.info("terminal created for " + settings.connectionIPString + ":" + settings.connectionIPPort
            + " integratorId=" + settings.integratorId);
    }

    // --- Test hooks (static, for all terminals) ---

    /** The next request of step answers with a TimException (a failed disconnect still drops). */
    public static void failNext(String step, ResultCode code, String message) {
        synchronized (HOOKS) {
            FAIL.put(checkStep(step), new TimException(code, message));
        }
    }

    /** The next request of step drops the connection: only disconnected(terminal, CONNECTION_LOST). */
    public static void dropConnectionAt(String step) {
        synchronized (HOOKS) {
            DROP.add(checkStep(step));
        }
    }

    /** The next request of step closes the connection cleanly: only disconnected(terminal, null). */
    public static void closeConnectionAt(String step) {
        synchronized (HOOKS) {
            CLOSE.add(checkStep(step));
        }
    }

    /** The next request of step is never answered, like a terminal that stopped responding. */
    public static void neverAnswer(String step) {
        synchronized (HOOKS) {
            SILENT.add(checkStep(step));
        }
    }

    public static void resetScript() {
        synchronized (HOOKS) {
            FAIL.clear();
            DROP.clear();
            CLOSE.clear();
            SILENT.clear();
        }
    }

    private static String checkStep(String step) {
        if (!STEPS.contains(step)) {
            throw new IllegalArgumentException("unknown step " + step + ", expected one of " + STEPS);
        }
        return step;
    }

    public String getLoggerName() { return loggerName; }
    public void addListener(DefaultTerminalListener listener) { listeners.add(listener); }
    public void setPosId(String posId) { this.posId = posId; }
    public void setUserId(int userId) { this.userId = userId; }
    /** Reference of the transaction the next reversal reverses; null clears it. */
    public void setTransactionData(TransactionData data) { reversalRef = data == null ? null : data.sixTrxRefNum; }
    public synchronized TerminalStatus getTerminalStatus() { return new TerminalStatus(status); }

    /**
     * Succeeds without any network, so a wrong address or port never fails here, unlike the TIM
     * API.
     */
    public void connectAsync() {
        submit("connect", "", () -> {
            if (status == ConnectionStatus.DISCONNECTED) {
                status = ConnectionStatus.CONNECTED;
            }
            return null;
        });
    }

    public void loginAsync() {
        submit("login", " posId=" + posId + " userId=" + userId, () -> {
            require(false, false);
            status = ConnectionStatus.LOGGED_IN;
            return null;
        });
    }

    public void activateAsync() {
        submit("activate", "", () -> {
            require(true, false);
            active = true;
            return new ActivateResponse();
        });
    }

    public void deactivateAsync() {
        submit("deactivate", "", () -> {
            require(true, false);
            active = false;
            pendingResponse = null;
            return new DeactivateResponse();
        });
    }

    public void logoutAsync() {
        submit("logout", "", () -> {
            require(false, false);
            status = ConnectionStatus.CONNECTED;
            active = false;
            pendingResponse = null;
            return null;
        });
    }

    /** Answers disconnected(this, null) only if a connection was up. */
    public void disconnectAsync() {
        submit("disconnect", "", () -> {
            boolean wasConnected = status != ConnectionStatus.DISCONNECTED;
            dropConnection();
            return wasConnected;
        });
    }

    /** Used for a reversal of the transaction set with setTransactionData; no tip, no commit. */
    public void transactionAsync(TransactionType type, Amount amount) {
        startTransaction(type, amount, null);
    }

    public void transactionAsync(TransactionType type, TransactionRequest request) {
        if (request == null) {
            startTransaction(type, null, null);
        } else {
            startTransaction(type, request.amount, request.amountTip != null ? request.amountTip : request.tipAmount);
        }
    }

    public void commitAsync() {
        submit("commit", "", () -> {
            TransactionResponse r = takePendingResponse("commit");
            book(pendingType, r);
            BOOKED.put(r.getTransactionInformation().getSixTrxRefNum(), pendingType);
            return r.getPrintData();
        });
    }

    public void rollbackAsync() {
        submit("rollback", "", () -> {
            TransactionResponse r = takePendingResponse("rollback");
            return receipts(pendingType + " CANCELLED", r.getAmount(), r.getAmountTip(),
                r.getTransactionInformation(), "NOT BOOKED");
        });
    }

    /** The approved transaction that awaits this commit or rollback, taken off the terminal. */
    private TransactionResponse takePendingResponse(String step) {
        require(true, true);
        if (pendingResponse == null) {
            throw new TimException(ResultCode.NO_TRX_PENDING, "no transaction awaits " + step);
        }
        TransactionResponse r = pendingResponse;
        pendingResponse = null;
        return r;
    }

    /** Receipt totals (count, net sum per currency) of all booked transactions since the last balance. */
    public void balanceAsync() {
        submit("balance", "", () -> {
            require(true, false);
            StringBuilder text = new StringBuilder("BALANCE\nPOS " + posId + "\n");
            if (totals.isEmpty()) {
                text.append("No transactions\n");
            }
            for (Map.Entry<Currency, long[]> e : totals.entrySet()) {
                text.append(e.getKey()).append(": ").append(e.getValue()[0]).append(" trx, total ")
                    .append(new Amount(e.getValue()[1], e.getKey())).append('\n');
            }
            totals.clear();
            text.append(new Date());
            return new BalanceResponse(new PrintData(List.of(new Receipt(Recipient.MERCHANT, text.toString()))));
        });
    }

    /** Cancels the oldest unanswered request (it answers CANCELLED); otherwise does nothing. */
    public synchronized void cancel() {
        if (!disposed && unanswered > 0) {
            cancelRequested = true;
            logger.info("cancel requested");
        }
    }

    /** Drops a live connection (disconnected(this, null) on the calling thread); then refuses requests. */
    public void dispose() {
        boolean wasConnected;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            wasConnected = status != ConnectionStatus.DISCONNECTED;
            dropConnection();
        }
        worker.shutdown();
        logger.info("dispose" + (wasConnected ? ": connection dropped" : ""));
        if (wasConnected) {
            fireDisconnected(null);
        }
        if (logHandler != null) {
            logger.removeHandler(logHandler);
            logHandler.close();
        }
    }

    private void startTransaction(TransactionType type, Amount amount, Amount tip) {
        String ref = reversalRef;
        submit("transaction", " " + type + " " + amount + (tip != null ? " tip " + tip : "")
            + (type == TransactionType.REVERSAL ? " ref " + ref : ""), () -> transact(type, amount, tip, ref));
    }

    /**
     * Approves every valid request without a card. The card data and the other strings in the
     * transaction information are fixed here, and the authorization code comes from the counter
     * and the clock. The TIM API returns what the terminal and the card report.
     */
    private TransactionResponse transact(TransactionType type, Amount amount, Amount tip, String ref) {
        require(true, true);
        if (pendingResponse != null) {
            throw new TimException(ResultCode.TRX_PENDING, "previous transaction awaits commit or rollback");
        }
        if (type == null || amount == null || amount.getCurrency() == null || amount.getIntAmount() <= 0) {
            throw new TimException(ResultCode.INVALID_ARGUMENT, "invalid transaction type or amount");
        }
        Currency cur = amount.getCurrency();
        long tipValue = tip == null ? 0 : tip.getIntAmount();
        if (tipValue < 0 || tipValue > 0 && (tip.getCurrency() != cur || type == TransactionType.REVERSAL)) {
            throw new TimException(ResultCode.INVALID_ARGUMENT, "invalid tip " + tip);
        }
        if (tipValue > 0 && !settings.getTipAllowed()) {
            throw new TimException(ResultCode.TIP_NOT_ALLOWED, "tip not allowed");
        }
        TransactionType original = null;
        if (type == TransactionType.REVERSAL) {
            original = ref == null ? null : BOOKED.remove(ref);
            if (original == null) {
                throw new TimException(ResultCode.TRX_NOT_FOUND, "unknown transaction reference " + ref);
            }
        }
        int n = TRX.incrementAndGet();
        Date now = new Date();
        String ref6 = String.format("%06d", n);
        String six = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(now) + String.format("%04d", n % 10000);
        String auth = String.format("%06d", (n * 7919L + now.getTime() / 1000) % 1000000);
        TransactionInformation info = new TransactionInformation("ACQ" + ref6, ref6, six, auth,
            "4B2A9C01D3E5F607", "400000******1234", now);
        Amount total = new Amount(amount.getIntAmount() + tipValue, cur);
        Amount tipAmount = type == TransactionType.REVERSAL ? null : new Amount(tipValue, cur);
        TransactionResponse r = new TransactionResponse(total, tipAmount, info,
            receipts(type.toString(), total, tipAmount, info, "APPROVED"),
            new CardData("VISA", "Visa Credit", "A0000000031010"));
        if (type == TransactionType.REVERSAL) {
            book(original == TransactionType.CREDIT ? TransactionType.PURCHASE : TransactionType.CREDIT, r);
        } else if (settings.getAutoCommit()) {
            book(type, r);
            BOOKED.put(info.getSixTrxRefNum(), type);
        } else {
            pendingType = type;
            pendingResponse = r;
        }
        return r;
    }

    /** Adds a booked transaction to the balance totals; credits count negative. */
    private void book(TransactionType sign, TransactionResponse r) {
        Amount a = r.getAmount();
        long[] t = totals.computeIfAbsent(a.getCurrency(), c -> new long[2]);
        t[0]++;
        t[1] += sign == TransactionType.CREDIT ? -a.getIntAmount() : a.getIntAmount();
    }

    private PrintData receipts(String title, Amount total, Amount tip, TransactionInformation info, String result) {
        StringBuilder text = new StringBuilder(title + "\nPOS " + posId + " User " + userId + "\nVISA "
            + info.getAccountNumber() + "\n");
        if (tip != null && tip.getIntAmount() > 0) {
            text.append("Amount ").append(new Amount(total.getIntAmount() - tip.getIntAmount(), total.getCurrency()))
                .append("\nTip ").append(tip).append('\n');
        }
        text.append("Total ").append(total).append("\nRef ").append(info.getSixTrxRefNum()).append("\nAuth ")
            .append(info.getAuthCode()).append("\nTrm ").append(info.getTrmTransRef()).append('\n')
            .append(info.getTimeStamp()).append('\n').append(result);
        return new PrintData(List.of(new Receipt(Recipient.MERCHANT, "MERCHANT COPY\n" + text),
            new Receipt(Recipient.CARDHOLDER, "CARDHOLDER COPY\n" + text)));
    }

    private void require(boolean loggedIn, boolean activated) {
        if (status == ConnectionStatus.DISCONNECTED) {
            throw new TimException(ResultCode.NOT_CONNECTED, "terminal not connected");
        }
        if (loggedIn && status != ConnectionStatus.LOGGED_IN) {
            throw new TimException(ResultCode.NOT_LOGGED_IN, "terminal not logged in");
        }
        if (activated && !active) {
            throw new TimException(ResultCode.NOT_ACTIVATED, "terminal not activated");
        }
    }

    private void dropConnection() {
        status = ConnectionStatus.DISCONNECTED;
        active = false;
        pendingResponse = null;
    }

    /** Queues one request; its action runs under the terminal lock and may throw TimException. */
    private void submit(String step, String detail, Supplier<Object> action) {
        boolean drop;
        boolean close;
        boolean silent;
        TimException fail;
        synchronized (this) {
            if (disposed) {
                throw new IllegalStateException("terminal disposed");
            }
            synchronized (HOOKS) {
                close = CLOSE.remove(step);
                silent = SILENT.remove(step);
                drop = close || DROP.remove(step);
                fail = drop ? null : FAIL.remove(step);
            }
            unanswered++;
            logger.info("request " + step + detail);
            if (!silent) {
                worker.execute(() -> answer(step, drop, close, fail, action));
            }
        }
    }

    private void answer(String step, boolean drop, boolean close, TimException fail, Supplier<Object> action) {
        Object response = null;
        TimException ex = null;
        synchronized (this) {
            unanswered--;
            if (disposed) {
                return;
            }
            boolean cancelled = cancelRequested && !"disconnect".equals(step);
            cancelRequested = false;
            if (cancelled) {
                ex = new TimException(ResultCode.CANCELLED, step + " cancelled");
            } else if (drop) {
                dropConnection();
            } else if (fail != null) {
                ex = fail;
                if ("disconnect".equals(step)) {
                    dropConnection();
                }
            } else {
                try {
                    response = action.get();
                } catch (TimException e) {
                    ex = e;
                }
            }
        }
        if (drop) {
            logger.info("answer " + step + ": connection " + (close ? "closed" : "dropped"));
            fireDisconnected(close ? null : new TimException(ResultCode.CONNECTION_LOST, "connection lost during " + step));
            return;
        }
        logger.info("answer " + step + (ex == null ? ": ok" : ": failed " + ex.getMessage()));
        if (response instanceof TransactionResponse) {
            logger.fine("receipt:\n" + ((TransactionResponse) response).getPrintData().getReceipts().get(0).getValue());
        }
        if ("disconnect".equals(step)) {
            if (ex != null || Boolean.TRUE.equals(response)) {
                fireDisconnected(ex);
            }
            return;
        }
        TimEvent event = new TimEvent(ex);
        for (DefaultTerminalListener l : listeners) {
            try {
                switch (step) {
                    case "connect" -> l.connectCompleted(event);
                    case "login" -> l.loginCompleted(event);
                    case "activate" -> l.activateCompleted(event, (ActivateResponse) response);
                    case "deactivate" -> l.deactivateCompleted(event, (DeactivateResponse) response);
                    case "logout" -> l.logoutCompleted(event);
                    case "transaction" -> l.transactionCompleted(event, (TransactionResponse) response);
                    case "commit" -> l.commitCompleted(event, (PrintData) response);
                    case "rollback" -> l.rollbackCompleted(event, (PrintData) response);
                    default -> l.balanceCompleted(event, (BalanceResponse) response);
                }
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "listener failed in " + step, e);
            }
        }
    }

    private void fireDisconnected(TimException ex) {
        for (DefaultTerminalListener l : listeners) {
            try {
                l.disconnected(this, ex);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "listener failed in disconnected", e);
            }
        }
    }
}
