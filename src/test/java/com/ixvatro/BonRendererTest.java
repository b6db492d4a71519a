/*
 * Drives the BonRenderer module with JSON row lists and checks the raster it returns: a height
 * plus base64 bytes made of GS v 0 image strips. render checks every strip header and unpacks the
 * packed bits into a dots[y][x] grid. count tallies the black dots inside a rectangle, so tests
 * can assert where ink lands. Native graphics mode is set so that text rows really draw glyphs.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BonRendererTest {
    /**
     * 384 dots make 48 bytes per raster line, the value every strip header must carry.
     */
    private static final int WIDTH = 384;
    private static final String BAR = "{\"t\":\"bar\",\"no\":\"42\",\"label\":\"Tisch 7\"}";
    private static final String TEXT = "{\"tokens\":[{\"s\":\"Pizza\"},{\"s\":\"12.00\"}]}";
    /**
     * Holds one row of each kind, including a text row with no t field and a runs row that mixes
     * sizes and bold; the pixel offsets tested below assume the blank row comes first and the two
     * rules follow.
     */
    private static final String[] ROWS = {
        "{\"t\":\"blank\",\"h\":28}", "{\"t\":\"rule\",\"style\":\"solid\"}", "{\"t\":\"rule\"}", BAR,
        "{\"t\":\"bar\",\"no\":\"7\"}", "{\"t\":\"frame\",\"label\":\"Total\",\"value\":\"12.50\"}",
        "{\"t\":\"cols\",\"left\":\"Cola\",\"right\":\"3.50\"}", TEXT,
        "{\"align\":\"center\",\"tokens\":[{\"s\":\"Danke\"}]}",
        "{\"t\":\"runs\",\"runs\":[{\"s\":\"A\",\"size\":30,\"bold\":true},{\"s\":\"b\"}]}"};
    private BonRendererModule renderer;

    @Before
    public void launch() {
        RecordingPromise.launch();
        renderer = RecordingPromise.module("BonRenderer");
    }

    /** Renders rows and decodes the GS v 0 strips into dots[y][x], checking every strip header. */
    private boolean[][] render(String... rows) {
        RecordingPromise p = new RecordingPromise();
        // Wraps the rows in the request envelope; with no rows this gives {"width":384,"rows":[]},
        // and p.map() then blocks until the module settles.
        renderer.renderRows("{\"width\":" + WIDTH + ",\"rows\":[" + String.join(",", rows) + "]}", p);
        Map<String, Object> result = p.map();
        int height = (Integer) result.get("height");
        byte[] raster = Base64.decode((String) result.get("base64"), Base64.DEFAULT);
        boolean[][] dots = new boolean[height][WIDTH];
        int at = 0, y = 0;
        // Each strip is an 8-byte header followed by yL | yH<<8 lines of 48 bytes each; the loop
        // must stop exactly at the end of the array.
        while (at < raster.length) {
            assertEquals(0x1D, raster[at]);
            assertEquals('v', raster[at + 1]);
            assertEquals('0', raster[at + 2]);
            assertEquals(0, raster[at + 3]);
            // The byte count per line is little-endian: for 384 dots, 48 goes in byte 4 and 0 in
            // byte 5.
            assertEquals(WIDTH / 8, (raster[at + 4] & 0xFF) | (raster[at + 5] & 0xFF) << 8);
            int strip = (raster[at + 6] & 0xFF) | (raster[at + 7] & 0xFF) << 8;
            // No strip may exceed 128 lines, so taller images must be split across several strips.
            assertTrue(strip > 0 && strip <= 128);
            at += 8;
            for (int r = 0; r < strip; r++, y++) {
                // Bit 7 of each byte is the leftmost dot, so x = 9 reads byte 1 with mask 0x80 >>
                // 1 = 0x40.
                for (int x = 0; x < WIDTH; x++) dots[y][x] = (raster[at + x / 8] & (0x80 >> (x % 8))) != 0;
                at += WIDTH / 8;
            }
        }
        // The line counts of all strips must add up to the reported height, or grid rows would
        // stay unfilled.
        assertEquals(height, y);
        return dots;
    }

    private static int count(boolean[][] dots, int fromY, int toY, int fromX, int toX) {
        int n = 0;
        for (int y = fromY; y < toY; y++) for (int x = fromX; x < toX; x++) if (dots[y][x]) n++;
        return n;
    }

    @Test
    public void rendersEveryRowTypeToRasterStrips() {
        boolean[][] all = render(ROWS);
        int sum = 0;
        for (String row : ROWS) sum += render(row).length;
        // Rows stack with no gaps or overlap: the combined height equals the sum of each row's
        // height when rendered alone.
        assertEquals(sum, all.length);
        // More than 128 lines forces at least two strips, which exercises the split.
        assertTrue(all.length > 128);

        assertEquals(0, count(all, 0, 28, 0, WIDTH));
        assertEquals(WIDTH * 4, count(all, 36, 40, 0, WIDTH));
        assertEquals(0, count(all, 28, 36, 0, WIDTH) + count(all, 40, 48, 0, WIDTH));
        // A dashed rule leaves gaps, so its three lines hold more than one full line's worth of
        // dots but fewer than three.
        int dashed = count(all, 56, 59, 0, WIDTH);
        assertTrue(dashed > WIDTH && dashed < WIDTH * 3);
        assertEquals(WIDTH * 2, count(all, 75, 77, 0, WIDTH));

        // The two tokens of the text row land at the far left and far right, with nothing drawn
        // between x 120 and 280.
        boolean[][] text = render(TEXT);
        assertTrue(count(text, 0, text.length, 0, 100) > 20);
        assertTrue(count(text, 0, text.length, 300, WIDTH) > 20);
        assertEquals(0, count(text, 0, text.length, 120, 280));
    }

    @Test
    public void emptyRowsGiveOneWhiteRowAndMalformedJsonRejects() {
        // Even with no rows the raster is one white line, so it is never empty.
        boolean[][] empty = render();
        assertEquals(1, empty.length);
        assertEquals(0, count(empty, 0, 1, 0, WIDTH));

        RecordingPromise p = new RecordingPromise();
        // Truncated JSON must reject instead of resolving; only the code is checked.
        renderer.renderRows("{\"rows\":[", p);
        p.assertRejected("BON_RENDER_FAILED");
    }
}
