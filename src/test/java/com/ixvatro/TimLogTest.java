/*
 * Tests WorldlineTimModule's log features in the app's files directory. Logs live in timapi-logs,
 * where connect writes a TimApi log and where the list, read and archive calls look. Helpers write
 * files with set modification times and build zip archives whose entries hold their own names.
 * Terminal's script is reset before each launch. Every call goes through RecordingPromise.call,
 * which blocks until the module settles.
 */
package com.ixvatro;

import static com.ixvatro.RecordingPromise.call;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.six.timapi.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TimLogTest {
    /**
     * A fixed time in epoch milliseconds; files and zip entries get this time or one minute either
     * side, so the expected listings do not depend on the clock.
     */
    private static final long T = 1_700_000_000_000L;
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File dir = new File(files, "timapi-logs");
    private WorldlineTimModule tim;

    @Before
    public void setUp() {
        Terminal.resetScript();
        RecordingPromise.launch();
        tim = RecordingPromise.module("WorldlineTimModule");
    }

    private File write(File in, String name, String text, long time) throws Exception {
        File f = new File(in, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        assertTrue(f.setLastModified(time));
        return f;
    }

    private static Map<String, Object> entry(File f) {
        // Size and time are expected as doubles, matching how the listing reports them.
        return Map.of("filename", f.getName(), "size", (double) f.length(), "modifiedAt", (double) f.lastModified());
    }

    private void zip(String name, String... entries) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
            for (String n : entries) {
                ZipEntry e = new ZipEntry(n);
                e.setTime(T);
                z.putNextEntry(e);
                // Directory entries such as logs/ get no body. Each file entry holds its own name
                // as UTF-8, so TimApi-1.log is 12 bytes, the size the archive listing expects.
                if (!e.isDirectory()) z.write(n.getBytes(UTF_8));
                z.closeEntry();
            }
        }
    }

    @Test
    public void connectWritesTheTerminalLogThatListAndReadReturn() throws Exception {
        // Port 0 is passed, yet the log checked below names port 7784 for the terminal.
        call(p -> tim.connect("127.0.0.1", 0, null, p)).map();
        try {
            File[] logs = dir.listFiles((d, n) -> n.endsWith(".log"));
            assertEquals(1, logs.length);
            File f = logs[0];
            // Log names carry a timestamp of eight digits, six digits, then three digits.
            assertTrue(f.getName(), f.getName().matches("TimApi-\\d{8}-\\d{6}-\\d{3}\\.log"));
            assertEquals(List.of(entry(f)), call(tim::listLogFiles).resolved());
            Map<String, Object> read = call(tim::readLogFile).map();
            assertEquals(f.getName(), read.get("filename"));
            String log = (String) read.get("content");
            assertEquals(Files.readString(f.toPath()), log);
            assertTrue(log, log.contains("terminal created for 127.0.0.1:7784") && log.contains("request connect")
                && log.contains("answer login: ok") && log.contains("answer activate: ok"));
        } finally {
            // Disconnecting in finally ensures a failed assertion does not leave the terminal
            // connected for later tests.
            call(tim::disconnect).resolved();
        }
    }

    @Test
    public void listSortsTimLogsByNameAndReadTakesTheNewest() throws Exception {
        // Before any log directory exists, readLogFile resolves null and listLogFiles resolves an
        // empty list; neither rejects.
        assertNull(call(tim::readLogFile).resolved());
        assertEquals(List.of(), call(tim::listLogFiles).resolved());
        File a = write(dir, "TimApi-a.log", "newer", T);
        File b = write(dir, "TimApi-b.log", "older", T - 60_000);
        // Only regular files whose names start with TimApi- and end in .log count. The .txt file,
        // x-TimApi.log and the TimApi-d.log directory are left out, even though two of them are
        // newer.
        write(dir, "TimApi-c.txt", "x", T + 60_000);
        write(dir, "x-TimApi.log", "x", T + 60_000);
        assertTrue(new File(dir, "TimApi-d.log").mkdir());
        // The listing is ordered by name, a then b. a is also newer than b, so readLogFile returns
        // its content.
        assertEquals(List.of(entry(a), entry(b)), call(tim::listLogFiles).resolved());
        assertEquals(Map.of("filename", "TimApi-a.log", "content", "newer"), call(tim::readLogFile).map());
    }

    @Test
    public void readNamedReadsOnlyBareTimLogNames() throws Exception {
        write(dir, "TimApi-a.log", "a", T);
        write(files, "secret.log", "s", T);
        // The backslash is an ordinary character in a Unix file name, so this file exists, yet its
        // name must be refused.
        write(dir, "TimApi-x\\y.log", "x", T);
        write(dir, "x-TimApi.log", "x", T);
        write(dir, "TimApi-a.txt", "x", T);
        assertTrue(new File(dir, "TimApi-d").mkdir());
        assertEquals(Map.of("filename", "TimApi-a.log", "content", "a"),
            call(p -> tim.readLogFileNamed("TimApi-a.log", p)).map());
        // Null, a path climbing out through TimApi-d/../.., a backslash, a wrong prefix and a
        // wrong suffix must each reject with READ_LOG_INVALID_NAME.
        for (String bad : new String[] {null, "TimApi-d/../../secret.log", "TimApi-x\\y.log", "x-TimApi.log",
                "TimApi-a.txt"}) {
            call(p -> tim.readLogFileNamed(bad, p)).assertRejected("READ_LOG_INVALID_NAME");
        }
        // A well-formed name with no matching file resolves null, unlike an invalid name, which
        // rejects.
        assertNull(call(p -> tim.readLogFileNamed("TimApi-z.log", p)).resolved());
    }

    @Test
    public void archivesListAndReadOnlyBareTimLogEntries() throws Exception {
        dir.mkdirs();
        // The file starts with the zip signature PK but is cut short, so it cannot be read as an
        // archive.
        Files.write(new File(dir, "TimApi-bad.zip").toPath(), new byte[] {'P', 'K', 1, 2});
        // Mixes valid entries with a directory entry and a ../ entry; neither of those two may
        // ever be listed or read.
        zip("TimApi-old.zip", "TimApi-1.log", "logs/", "../TimApi-3.log", "TimApi-2.log");
        zip("other.zip", "TimApi-9.log");
        // Only bare TimApi-*.log entries from TimApi-*.zip archives are listed. other.zip and the
        // corrupt TimApi-bad.zip add nothing, and the corrupt archive does not make the listing
        // fail.
        assertEquals(List.of(
                Map.of("archive", "TimApi-old.zip", "filename", "TimApi-1.log", "size", 12.0, "modifiedAt", (double) T),
                Map.of("archive", "TimApi-old.zip", "filename", "TimApi-2.log", "size", 12.0, "modifiedAt", (double) T)),
            call(tim::listArchivedLogFiles).resolved());
        assertEquals(Map.of("filename", "TimApi-2.log", "content", "TimApi-2.log"),
            call(p -> tim.readArchivedLogFile("TimApi-old.zip", "TimApi-2.log", p)).map());
        // A missing entry in an existing archive resolves null, and so does a missing archive.
        assertNull(call(p -> tim.readArchivedLogFile("TimApi-old.zip", "TimApi-4.log", p)).resolved());
        assertNull(call(p -> tim.readArchivedLogFile("TimApi-new.zip", "TimApi-1.log", p)).resolved());
        // An archive name without the TimApi- prefix is rejected by name, even though the file
        // exists.
        call(p -> tim.readArchivedLogFile("other.zip", "TimApi-9.log", p))
            .assertRejected("READ_ARCHIVED_LOG_INVALID_NAME");
        call(p -> tim.readArchivedLogFile("TimApi-old.zip", "../TimApi-3.log", p))
            .assertRejected("READ_ARCHIVED_LOG_INVALID_NAME");
        // A corrupt archive gets its own code, READ_ARCHIVED_LOG_FAILED, when read, while listing
        // just skips it.
        call(p -> tim.readArchivedLogFile("TimApi-bad.zip", "TimApi-1.log", p))
            .assertRejected("READ_ARCHIVED_LOG_FAILED");
    }
}
