/*
 * Drives the native payment-terminal module under Robolectric against a scripted Terminal and
 * checks each promise's resolved map or rejection code. Every test resets the terminal script,
 * launches a fresh activity and fetches the module by name, so no test runs against state left by
 * another. A failure is set up by telling the script that its next step should fail, drop, close
 * or never answer, and only then making the call that reaches that step. The TIM log files serve
 * as a second record of which requests, creations and disposals the terminal saw.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ixvatro.RecordingPromise.call;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.six.timapi.Terminal;
import com.six.timapi.constants.ResultCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WorldlineTimTest {
    private ActivityController<MainActivity> activity;
    private WorldlineTimModule tim;

    @Before
    public void launch() {
        // The script is reset before launch, so failure steps queued by an earlier test cannot
        // reach this test's calls.
        Terminal.resetScript();
        activity = RecordingPromise.launch();
        tim = RecordingPromise.module("WorldlineTimModule");
    }

    private Map<String, Object> connect(boolean tipAllowed) {
        return connecting(tipAllowed).map();
    }

    /**
     * Returns the promise without waiting, for reopens that must stay pending while a purchase or
     * an unanswered shutdown step holds the module; connect waits on it through map().
     */
    private RecordingPromise connecting(boolean tipAllowed) {
        WritableMap options = Arguments.createMap();
        options.putBoolean("tipAllowed", tipAllowed);
        RecordingPromise p = new RecordingPromise();
        // Port 0 goes in, yet the first test expects terminalPort 7784 back, so zero makes the
        // module use that port.
        tim.connect("127.0.0.1", 0, options, p);
        return p;
    }

    private Map<String, Object> status() {
        return call(tim::getStatus).map();
    }

    /** What the terminals wrote to their TIM logs so far. */
    private static String timLogs() throws Exception {
        StringBuilder all = new StringBuilder();
        // Every log file's text is joined together; listFiles gives no set order, so callers only
        // test for contained text or count matches.
        for (File f : new File(RuntimeEnvironment.getApplication().getFilesDir(), "timapi-logs").listFiles()) {
            all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        return all.toString();
    }

    /** Waits up to 5 s for the TIM logs to mention text. */
    private static void waitForLog(String text) throws Exception {
        // Gives up silently after 5 s, and the caller's own assertion then fails.
        long end = System.currentTimeMillis() + 5000;
        while (!timLogs().contains(text) && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    @Test
    public void connectsReusesReopensAndDisconnects() throws Exception {
        Map<String, Object> connected = connect(true);
        assertEquals(true, connected.get("connected"));
        assertEquals(7784, connected.get("terminalPort"));
        // Connecting again with the same tipAllowed reports alreadyConnected instead of reopening.
        assertEquals(true, connect(true).get("alreadyConnected"));
        Map<String, Object> status = status();
        assertEquals(true, status.get("connected"));
        assertEquals(false, status.get("busy"));
        assertEquals(true, status.get("tipAllowed"));

        // A changed tipAllowed makes the module close the session (deactivate, logout, disconnect
        // in the logs) and open it again.
        assertEquals(true, connect(false).get("connected"));
        String logs = timLogs();
        assertTrue(logs, logs.contains("request deactivate") && logs.contains("request logout")
                && logs.contains("request disconnect"));
        assertEquals(false, status().get("tipAllowed"));
        assertEquals(true, status().get("connected"));

        // This purchase is left pending, so the reopen below is rejected with BUSY, and the
        // purchase still commits afterwards.
        RecordingPromise paying = new RecordingPromise();
        tim.purchase(800, "CHF", 0, paying);
        connecting(true).await().assertRejected("BUSY");
        assertEquals(true, paying.map().get("committed"));

        assertEquals(null, call(tim::disconnect).resolved());
        assertEquals(false, status().get("connected"));

        // The host's onHostDestroy clears the current activity, so connect has none left and
        // rejects with NO_ACTIVITY.
        activity.pause().stop().destroy();
        call(p -> tim.connect("127.0.0.1", 0, null, p)).assertRejected("NO_ACTIVITY");
    }

    @Test
    public void purchasesCreditsAndReversals() {
        call(p -> tim.purchase(1250, "CHF", 150, p)).assertRejected("NOT_CONNECTED");
        connect(true);
        Map<String, Object> paid = call(p -> tim.purchase(1250, "CHF", 150, p)).map();
        assertEquals(true, paid.get("approved"));
        assertEquals(true, paid.get("committed"));
        // Amounts come back as doubles from putDouble, hence the 1250.0.
        assertEquals(1250.0, paid.get("amountMinorUnits"));
        assertEquals(150.0, paid.get("tipMinorUnits"));
        String receipt = (String) paid.get("merchantReceipt");
        // The amount includes the tip, and the receipt shows the base amount: 1250 − 150 = 1100
        // minor units, so CHF 11.00.
        assertTrue(receipt, receipt.contains("Amount CHF 11.00") && receipt.contains("Tip CHF 1.50"));
        assertNotNull(paid.get("cardholderReceipt"));
        String ref = (String) paid.get("sixTrxRefNum");
        assertNotNull(ref);

        // A tip equal to the whole amount is rejected before the module turns busy, since status
        // still reports busy false.
        call(p -> tim.purchase(500, "CHF", 500, p)).assertRejected("INVALID_TIP");
        assertEquals(false, status().get("busy"));
        assertEquals(true, call(p -> tim.credit(300, "CHF", p)).map().get("committed"));
        call(p -> tim.reversal(1250, "CHF", "", p)).assertRejected("NO_REF");
        assertEquals(true, call(p -> tim.reversal(1250, "CHF", ref, p)).map().get("approved"));

        RecordingPromise first = new RecordingPromise();
        tim.purchase(800, "EUR", 0, first);
        // While the first purchase is pending, a second one is rejected with BUSY, and the first
        // one still finishes with its own 800.
        call(p -> tim.purchase(900, "EUR", 0, p)).assertRejected("BUSY");
        assertEquals(800.0, first.map().get("amountMinorUnits"));

        Terminal.failNext("transaction", ResultCode.DECLINED, "card declined");
        RecordingPromise declined = call(p -> tim.purchase(700, "CHF", 0, p));
        declined.assertRejected("DECLINED");
        // A declined transaction rejects, and the terminal's text follows the prefix "purchase: ".
        assertTrue(declined.message, declined.message.startsWith("purchase: card declined"));

        Terminal.failNext("commit", ResultCode.NO_TRX_PENDING, "commit refused");
        // A refused commit resolves instead of rejecting, with approved false and rolledBack true.
        Map<String, Object> rolledBack = call(p -> tim.purchase(600, "CHF", 0, p)).map();
        assertEquals(false, rolledBack.get("approved"));
        assertEquals(true, rolledBack.get("rolledBack"));

        Terminal.dropConnectionAt("commit");
        // A dropped link during commit leaves the outcome unknown: the call resolves with
        // committed false and commitUnconfirmed true and keeps the amount.
        Map<String, Object> inDoubt = call(p -> tim.purchase(400, "CHF", 0, p)).map();
        assertEquals(false, inDoubt.get("committed"));
        assertEquals(true, inDoubt.get("commitUnconfirmed"));
        assertEquals(400.0, inDoubt.get("amountMinorUnits"));

        // The drop above ended the session, so the module reconnects before the next case.
        connect(true);
        Terminal.closeConnectionAt("transaction");
        call(p -> tim.purchase(300, "CHF", 0, p)).assertRejected("DISCONNECTED");
    }

    @Test
    public void balanceReactivatesTheTerminal() {
        connect(false);
        call(p -> tim.purchase(1250, "CHF", 0, p)).map();
        Map<String, Object> balance = call(tim::balance).map();
        assertEquals(true, balance.get("balanced"));
        assertTrue((String) balance.get("merchantReceipt"), ((String) balance.get("merchantReceipt")).contains("CHF 12.50"));
        // A purchase that commits after the balance shows the terminal is active again, and the
        // purchase at 159 shows the same after a failed balance.
        assertEquals(true, call(p -> tim.purchase(200, "CHF", 0, p)).map().get("committed"));

        Terminal.failNext("balance", ResultCode.SYSTEM_ERROR, "host unreachable");
        call(tim::balance).assertRejected("SYSTEM_ERROR");
        assertEquals(true, call(p -> tim.purchase(300, "CHF", 0, p)).map().get("committed"));
    }

    @Test
    public void unansweredShutdownStepDisposesOnceAndReopens() throws Exception {
        connect(false);
        Terminal.neverAnswer("deactivate");
        RecordingPromise reopened = connecting(true);
        waitForLog("request deactivate");
        // Moving the main looper's clock 30 s on runs its delayed work, after which the reopen
        // must succeed even though deactivate never answered.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(true, reopened.map().get("connected"));
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // split with limit -1 keeps trailing empty parts, so the parts minus one is the match
        // count; "a terminal created b terminal created" gives 3 parts, 2 terminals.
        assertEquals(2, timLogs().split("terminal created", -1).length - 1);
    }

    @Test
    public void lifecycleCallsAndCancel() {
        call(tim::cancel).assertRejected("NOT_CONNECTED");
        connect(false);
        assertEquals(true, call(tim::deactivate).map().get("deactivated"));
        assertEquals(true, call(tim::logout).map().get("loggedOut"));
        assertEquals(true, call(tim::login).map().get("loggedIn"));
        assertEquals(null, call(tim::cancel).resolved());
    }

    @Test
    public void destroyingTheHostShutsTheTerminalDown() throws Exception {
        connect(false);
        // ReactHost.destroy invalidates every module, and that is what makes the module shut the
        // terminal down.
        RecordingPromise.host().destroy();
        waitForLog("dispose");
        String logs = timLogs();
        assertTrue(logs, logs.contains("request deactivate") && logs.contains("request logout")
                && logs.contains("request disconnect") && logs.contains("dispose"));
        assertFalse((Boolean) status().get("connected"));
    }
}
