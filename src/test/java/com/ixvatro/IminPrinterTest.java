/*
 * Tests IminPrinterModule against a PrinterHelper singleton. Its reset, setServiceInstalled and
 * setStatus methods let a test steer it. Its getters report the raw bytes, texts, line feeds, cuts
 * and drawer kicks it received. Each test resets the printer, launches the app and takes the
 * module from the host. It then calls a method with a RecordingPromise and checks both the settled
 * value and what reached the printer.
 */
package com.ixvatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.imin.printer.PrinterHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IminPrinterTest {
    /**
     * getInstance hands back one shared object, so one test's state would leak into the next
     * without the reset below.
     */
    private final PrinterHelper printer = PrinterHelper.getInstance();

    @Before
    public void resetPrinter() {
        printer.reset();
    }

    /**
     * Launch only after the printer is configured, so the module starts against the service state
     * the test chose.
     */
    private static IminPrinterModule start() {
        RecordingPromise.launch();
        return RecordingPromise.module("IminPrinterModule");
    }

    private static String status(IminPrinterModule m) {
        RecordingPromise p = new RecordingPromise();
        m.getPrinterStatus(p);
        return (String) p.resolved();
    }

    @Test
    public void statusIsNotFoundWithoutServiceThenRetriesInitAndMapsCodes() {
        printer.setServiceInstalled(false);
        IminPrinterModule m = start();
        assertEquals("NOT_FOUND", status(m));
        // Installing the service after start must turn NOT_FOUND into READY, so the status call
        // retries the init that failed at launch.
        printer.setServiceInstalled(true);
        assertEquals("READY", status(m));
        // Status codes map to names: 4 gives COVER_OPEN, 7 gives LOW_PAPER, and an unmapped code
        // such as 42 gives UNKNOWN.
        printer.setStatus(4);
        assertEquals("COVER_OPEN", status(m));
        printer.setStatus(7);
        assertEquals("LOW_PAPER", status(m));
        printer.setStatus(42);
        assertEquals("UNKNOWN", status(m));
    }

    @Test
    public void printsRawBytesAndTextCutsAndRejectsMalformedBase64() {
        IminPrinterModule m = start();
        // 0xff and 0x00 are included so the base64 round trip must keep high and zero bytes
        // intact.
        byte[] bytes = {0x1b, 0x40, (byte) 0xff, 0x00, 'A', 0x0a};
        RecordingPromise raw = new RecordingPromise();
        m.printRawData(Base64.encodeToString(bytes, Base64.DEFAULT), raw);
        assertEquals(true, raw.resolved());
        assertArrayEquals(bytes, printer.getRawData());

        RecordingPromise text = new RecordingPromise();
        m.printText("Total 12.50", text);
        assertEquals(true, text.resolved());
        // The text arrives with a trailing newline and is followed by exactly one line feed.
        assertEquals(Collections.singletonList("Total 12.50\n"), printer.getTexts());
        assertEquals(1, printer.getLineFeeds());

        RecordingPromise cut = new RecordingPromise();
        m.cutPaper(cut);
        assertEquals(true, cut.resolved());
        assertEquals(1, printer.getCuts());

        RecordingPromise bad = new RecordingPromise();
        // Malformed base64 must reject with PRINTER_ERROR and leave the earlier bytes as the last
        // raw data the printer received.
        m.printRawData("QQ=Q", bad);
        bad.assertRejected("PRINTER_ERROR");
        assertArrayEquals(bytes, printer.getRawData());
    }

    @Test
    public void printTextAndCutRejectWithoutService() {
        printer.setServiceInstalled(false);
        IminPrinterModule m = start();
        RecordingPromise text = new RecordingPromise();
        m.printText("Total 12.50", text);
        text.assertRejected("PRINTER_ERROR");
        RecordingPromise cut = new RecordingPromise();
        m.cutPaper(cut);
        cut.assertRejected("PRINTER_ERROR");
        // Neither rejected call may reach the printer: no texts and no cuts are recorded.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(printer.getTexts().size(), printer.getCuts()));
    }

    @Test
    public void openDrawerAndCashBoxKickTheDrawerThroughThePrintService() {
        IminPrinterModule m = start();
        RecordingPromise drawer = new RecordingPromise();
        m.openDrawer(drawer);
        assertEquals(true, drawer.resolved());
        assertEquals(1, printer.getDrawerKicks());

        RecordingPromise box = new RecordingPromise();
        m.openCashBox(box);
        Map<String, Object> r = box.map();
        // openCashBox reports each route separately. Here the mainboard route is unavailable and
        // the print-service route sends the kick, which adds a second kick after openDrawer's.
        assertEquals("unavailable", r.get("mainboard"));
        assertEquals("sent", r.get("printService"));
        assertEquals("PrinterHelper.openDrawer", r.get("printServiceDetail"));
        assertEquals(2, printer.getDrawerKicks());
    }

    @Test
    public void cashBoxReportsPrintServiceUnavailableWithoutService() {
        printer.setServiceInstalled(false);
        RecordingPromise box = new RecordingPromise();
        start().openCashBox(box);
        // Without the service the print-service route reports unavailable, and no kick is counted.
        assertEquals("unavailable", box.map().get("printService"));
        assertEquals(0, printer.getDrawerKicks());
    }
}
