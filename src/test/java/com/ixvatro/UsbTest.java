/*
 * Tests USBPrinterModule and UsbModemModule against Robolectric's USB manager with hand-built
 * devices. The printer, TM-T20, has two printer-class interfaces; the modem has CDC communication
 * and data interfaces. Conn replaces the connection shadow: bulk OUT writes are recorded, bulk IN
 * reads come from a queue, control transfers are logged as strings, and closes are counted, noting
 * any that happen mid-transfer. Each test clears that static state, launches the app and records
 * device events into events. tearDown destroys the host and waits for the usb-modem-reader thread
 * to end.
 */
package com.ixvatro;

import static android.hardware.usb.UsbConstants.*;
import static android.hardware.usb.UsbManager.EXTRA_DEVICE;
import static android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.*;
import android.util.Base64;

import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.Conn.class)
public class UsbTest {
    /** Robolectric's shadow pipes IN transfers out too and records no control transfer. */
    @Implements(UsbDeviceConnection.class)
    public static class Conn extends ShadowUsbDeviceConnection {
        /**
         * Arrays queued here feed the next IN bulk transfer. This field and those below are static
         * because Robolectric creates the shadow and tests reach it only through the class, so
         * setUp must clear them all.
         */
        static final BlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
        static final List<byte[]> out = new CopyOnWriteArrayList<>();
        static final List<Integer> outEp = new CopyOnWriteArrayList<>();
        static final List<String> control = new CopyOnWriteArrayList<>();
        static volatile int closes;
        /**
         * Set when close runs while any bulk transfer counted by running is still in flight.
         */
        static volatile boolean closedUnderTransfer;
        /**
         * A delay applied to every OUT transfer, so a test can keep a write in flight while it
         * closes.
         */
        static volatile long outMillis;
        static final AtomicInteger running = new AtomicInteger();

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] b, int len, int timeout) {
            // Counts in-flight transfers and is decremented in finally even on interrupt, so close
            // can tell whether it overlapped one.
            running.incrementAndGet();
            try {
                if (ep.getDirection() == USB_DIR_OUT) {
                    outEp.add(ep.getAddress());
                    out.add(Arrays.copyOf(b, len));
                    Thread.sleep(outMillis);
                    return len;
                }
                byte[] d = in.poll(timeout, TimeUnit.MILLISECONDS);
                if (d == null) return -1;
                System.arraycopy(d, 0, b, 0, d.length);
                return d.length;
            } catch (InterruptedException e) {
                return -1;
            } finally {
                running.decrementAndGet();
            }
        }

        @Implementation
        protected int controlTransfer(int type, int req, int value, int index, byte[] b, int len, int timeout) {
            // Logged as, for example, "33 32 0 2 [0, -62, 1, 0, 0, 0, 8] 7"; a transfer with no
            // buffer shows null and 0.
            control.add(type + " " + req + " " + value + " " + index + " " + Arrays.toString(b) + " " + len);
            return len;
        }

        @Implementation
        protected void close() {
            closes++;
            // Only records the overlap: close still returns normally mid-transfer.
            closedUnderTransfer |= running.get() > 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = app.getSystemService(UsbManager.class);
    private final ShadowUsbManager shadowUsb = shadowOf(usb);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final UsbDevice modem = device("/dev/bus/usb/001/003", 0x1519, "Modem", comm(), data());
    /**
     * The printer's interfaces 0 and 1 send on OUT endpoints 0x02 and 0x04; printing is expected
     * only on 0x02, the first interface's endpoint.
     */
    private final UsbDevice printer = device("/dev/bus/usb/001/002", 0x04B8, "TM-T20", printer(0, 0x02), printer(1, 0x04));

    @Before
    public void setUp() {
        Conn.in.clear();
        Conn.out.clear();
        Conn.outEp.clear();
        Conn.control.clear();
        Conn.closes = 0;
        Conn.closedUnderTransfer = false;
        Conn.outMillis = 0;
        RecordingPromise.launch();
        // Keeps one field per event: line for UsbModemLine and state for the others, giving
        // entries such as UsbModemState:open.
        RecordingPromise.host().getCurrentReactContext().addDeviceEventListener((name, data) ->
                events.add(name + ":" + ((Map<?, ?>) data).get(name.equals("UsbModemLine") ? "line" : "state")));
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the host must stop the modem reader; waiting here keeps a live reader thread
        // from leaking into the next test.
        RecordingPromise.host().destroy();
        waitFor(() -> !readerRunning());
    }

    private static UsbInterface iface(int id, int cls, int sub, UsbEndpoint... eps) {
        // Builds an interface with alternate setting 0, no name, the given class and subclass, and
        // protocol 0.
        UsbInterface i = new UsbInterface(id, 0, null, cls, sub, 0);
        i.setEndpoints(eps);
        return i;
    }

    private static UsbInterface comm() {
        // Communication interface 2 with a single interrupt IN endpoint at 0x83.
        return iface(2, USB_CLASS_COMM, 2, new UsbEndpoint(0x83, USB_ENDPOINT_XFER_INT, 8, 10));
    }

    private static UsbInterface data() {
        // Data interface 3 with bulk IN at 0x84 and bulk OUT at 0x05; direction comes from bit 7
        // of the address, so 0x84 is IN.
        return iface(3, USB_CLASS_CDC_DATA, 0, new UsbEndpoint(0x84, USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x05, USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    private static UsbInterface printer(int id, int out) {
        // A printer interface with bulk IN at 0x81 and bulk OUT at the given address.
        return iface(id, USB_CLASS_PRINTER, 1, new UsbEndpoint(0x81, USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(out, USB_ENDPOINT_XFER_BULK, 64, 0));
    }

    private static UsbDevice device(String name, int vendorId, String product, UsbInterface... ifaces) {
        // One configuration holds all the interfaces; the product id is always 0x0202, the value
        // getDeviceList is expected to report.
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(ifaces);
        return new UsbDevice.Builder(name, vendorId, 0x0202, 0, 0, 0, null, product, "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String pkg) { return "1"; } });
    }

    private static Object ok(Consumer<Promise> call) {
        return RecordingPromise.call(call).resolved();
    }

    private static void rejected(String code, Consumer<Promise> call) {
        RecordingPromise.call(call).assertRejected(code);
    }

    /**
     * Polls every 10 ms for up to 5 s, idling the main looper each round so that broadcasts and
     * main-thread posts can run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean readerRunning() {
        // Finds the reader by its thread name, so renaming usb-modem-reader breaks these checks.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("usb-modem-reader"));
    }

    private void send(PendingIntent pi, boolean granted) throws Exception {
        // Delivers a permission result carrying the modem and the granted flag, then idles the
        // main looper so the receiver runs.
        pi.send(app, 0, new Intent().putExtra(EXTRA_DEVICE, modem).putExtra(EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(getMainLooper()).idle();
    }

    private void detach(UsbDevice d) {
        // Broadcasts a detach for d, then idles the main looper so receivers run before the
        // assertions.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(EXTRA_DEVICE, d));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void printerDeviceListIsPrinterClassOnlyAndPermissionFollowsGrant() {
        // The printer lacks permission and the modem has it, yet only the printer is listed, so
        // listing filters by printer interface class, not by permission.
        shadowUsb.addOrUpdateUsbDevice(printer, false);
        shadowUsb.addOrUpdateUsbDevice(modem, true);
        USBPrinterModule m = RecordingPromise.module("USBPrinterModule");
        assertEquals(List.of(Map.of("name", "TM-T20", "vendorId", 0x04B8, "productId", 0x0202,
                "deviceName", "/dev/bus/usb/001/002")), ok(m::getDeviceList));
        // An unknown device name resolves false rather than rejecting.
        assertEquals(false, ok(p -> m.hasPermission("/dev/bus/usb/009/009", p)));
        assertEquals(false, ok(p -> m.hasPermission(printer.getDeviceName(), p)));
        usb.grantPermission(printer);
        assertEquals(true, ok(p -> m.hasPermission(printer.getDeviceName(), p)));
    }

    @Test
    public void printerConnectsWithPermissionAndPrintsInChunks() {
        shadowUsb.addOrUpdateUsbDevice(printer, false);
        USBPrinterModule m = RecordingPromise.module("USBPrinterModule");
        // Without permission, connect rejects with USB_PERMISSION and leaves a pending broadcast
        // for com.ixvatro.USB_PERMISSION, which FLAG_NO_CREATE finds.
        rejected("USB_PERMISSION", p -> m.connect(printer.getDeviceName(), p));
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent("com.ixvatro.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        usb.grantPermission(printer);
        assertEquals(true, ok(p -> m.connect(printer.getDeviceName(), p)));
        // A second connect resolves true again and closes the first connection, so exactly one
        // close is counted.
        assertEquals(true, ok(p -> m.connect(printer.getDeviceName(), p)));
        assertEquals(1, Conn.closes);

        // The 40000 bytes go out in 16384-byte chunks: 16384 + 16384 + 7232 = 40000. All chunks
        // use the first interface's OUT endpoint 0x02, and together they reproduce the input
        // exactly.
        byte[] data = new byte[40000];
        new Random(7).nextBytes(data);
        assertEquals(true, ok(p -> m.printRawData(Base64.encodeToString(data, Base64.DEFAULT), p)));
        assertEquals(List.of(16384, 16384, 7232), Conn.out.stream().map(b -> b.length).collect(Collectors.toList()));
        assertEquals(List.of(0x02, 0x02, 0x02), Conn.outEp);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] b : Conn.out) sent.write(b, 0, b.length);
        assertArrayEquals(data, sent.toByteArray());

        // While connected, bad base64 rejects with USB_ERROR. disconnect resolves true twice in a
        // row, and printing after disconnect also rejects with USB_ERROR.
        rejected("USB_ERROR", p -> m.printRawData("@@@ not base64 @@@", p));
        assertEquals(true, ok(m::disconnect));
        assertEquals(true, ok(m::disconnect));
        rejected("USB_ERROR", p -> m.printRawData("AAAA", p));
    }

    @Test
    public void modemOpenSkipsExcludedDevicesAndOpensOnGrantedPermission() throws Exception {
        UsbModemModule m = RecordingPromise.module("UsbModemModule");
        // With no devices present, open resolves state not_found instead of rejecting.
        assertEquals(Map.of("state", "not_found"), ok(m::open));
        // These devices are excluded even with permission and CDC interfaces: vendors 0x072F and
        // 0x0519, and any device that also has a printer interface.
        shadowUsb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/010", 0x072F, "ACS", comm(), data()), true);
        shadowUsb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/011", 0x0519, "iMin", comm(), data()), true);
        shadowUsb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/012", 0x1234, "P", comm(), data(), printer(4, 2)), true);
        assertEquals(Map.of("state", "not_found"), ok(m::open));

        shadowUsb.addOrUpdateUsbDevice(modem, false);
        // Without permission, open resolves permission_requested and leaves a mutable pending
        // broadcast for com.ixvatro.USBMODEM_PERMISSION, bound to this package.
        assertEquals(Map.of("name", "Modem", "state", "permission_requested"), ok(m::open));
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("com.ixvatro.USBMODEM_PERMISSION")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(pi);
        // A denial emits permission_denied and starts no reader; a later grant through the same
        // intent opens the modem and starts the reader thread.
        send(pi, false);
        assertEquals(List.of("UsbModemState:permission_denied"), events);
        assertFalse(readerRunning());
        send(pi, true);
        assertEquals(List.of("UsbModemState:permission_denied", "UsbModemState:open"), events);
        assertTrue(readerRunning());
    }

    @Test
    public void modemOpenSetsLineCodingAndClosesWhenItsDeviceDetaches() throws Exception {
        shadowUsb.addOrUpdateUsbDevice(printer, true);
        shadowUsb.addOrUpdateUsbDevice(modem, true);
        UsbModemModule m = RecordingPromise.module("UsbModemModule");
        assertEquals(Map.of("name", "Modem", "state", "open"), ok(m::open));
        // Open sends two control requests to communication interface 2: first a 7-byte line
        // coding, then request 34 with value 3 and no data.
        assertEquals(List.of("33 32 0 2 [0, -62, 1, 0, 0, 0, 8] 7", "33 34 3 2 null 0"), Conn.control);

        // Detaching a different device emits nothing and closes nothing; only the modem's own
        // detach emits detached, closes once and ends the reader.
        detach(printer);
        assertEquals(List.of(), events);
        assertEquals(0, Conn.closes);
        // Removing the modem from the shadow manager first means the device is already gone when
        // the receiver handles the detach.
        shadowUsb.removeUsbDevice(modem);
        detach(modem);
        assertEquals(List.of("UsbModemState:detached"), events);
        assertEquals(1, Conn.closes);
        waitFor(() -> !readerRunning());
    }

    @Test
    public void modemEmitsReceivedLinesAndWritesCommands() throws Exception {
        UsbModemModule m = RecordingPromise.module("UsbModemModule");
        // Calling write before open rejects with USBMODEM_NOT_OPEN.
        rejected("USBMODEM_NOT_OPEN", p -> m.write("ATZ", p));
        shadowUsb.addOrUpdateUsbDevice(modem, true);
        assertEquals("open", ((Map<?, ?>) ok(m::open)).get("state"));
        // One chunk ending lines with CR LF and with a bare CR yields exactly the two lines AT and
        // OK.
        Conn.in.add("AT\r\nOK\r".getBytes());
        waitFor(() -> events.size() >= 2);
        assertEquals(List.of("UsbModemLine:AT", "UsbModemLine:OK"), events);
        assertEquals(true, ok(p -> m.write("ATZ", p)));
        // Commands go out with a CR appended, so ATZ is sent as ATZ\r.
        assertEquals("ATZ\r", new String(Conn.out.get(0)));

        // Each OUT transfer now takes a second. close runs while the ATH write is still in flight,
        // the connection must not be closed under that write, and the write still resolves true.
        Conn.outMillis = 1000;
        RecordingPromise slow = new RecordingPromise();
        m.write("ATH", slow);
        waitFor(() -> Conn.out.size() == 2);
        m.close();
        assertFalse(Conn.closedUnderTransfer);
        assertEquals(true, slow.resolved());
    }

    @Test
    public void destroyingTheHostClosesTheModemAndStopsItsReader() throws Exception {
        shadowUsb.addOrUpdateUsbDevice(modem, true);
        UsbModemModule m = RecordingPromise.module("UsbModemModule");
        assertEquals("open", ((Map<?, ?>) ok(m::open)).get("state"));
        assertTrue(readerRunning());
        // Destroying the host closes the modem once, never during a transfer, and the reader
        // thread then exits.
        RecordingPromise.host().destroy();
        assertEquals(1, Conn.closes);
        assertFalse(Conn.closedUnderTransfer);
        waitFor(() -> !readerRunning());
    }
}
