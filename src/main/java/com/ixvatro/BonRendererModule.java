/*
 * Turns a JSON list of receipt rows into printer raster bytes for a React Native caller.
 * renderRows runs layout twice over the same rows. The first pass, with a null canvas, only
 * measures the total height. That height sizes a white bitmap, and the second pass draws into it.
 * toRaster then packs the bitmap into strips of GS v 0 data. Each row helper takes the current y,
 * draws only when it has a canvas, and returns the height it used, so both passes must compute the
 * same heights. The two typefaces are loaded lazily and shared by every paint.
 */
package com.ixvatro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders bon rows (JSON describing text, bars, rules, frames, columns and runs)
 * with the Arimo fonts to a black-on-white ESC/POS GS v 0 raster.
 * Resolves { base64, height }.
 */
public class BonRendererModule extends ReactContextBaseJavaModule {
  private static final String TAG = "BonRenderer";
  /**
   * Output is split into strips of at most this many rows, each with its own header; a 300-row
   * image gives strips of 128, 128 and 44 rows.
   */
  private static final int RASTER_STRIP_ROWS = 128;
  private static final int BLACK_THRESHOLD = 150; // pixels darker than this print as a dot
  /**
   * paint() reads these fields, so ensureFonts must run before any row is laid out; once loaded
   * they are reused by later renders.
   */
  private Typeface regular, bold;

  public BonRendererModule(ReactApplicationContext reactContext) { super(reactContext); }

  @Override public String getName() { return "BonRenderer"; }

  private void ensureFonts() {
    if (regular == null) regular = Typeface.createFromAsset(getReactApplicationContext().getAssets(), "fonts/Arimo-Regular.ttf");
    if (bold == null) bold = Typeface.createFromAsset(getReactApplicationContext().getAssets(), "fonts/Arimo-Bold.ttf");
  }

  @ReactMethod
  public void renderRows(String rowsJson, Promise promise) {
    try {
      ensureFonts();
      JSONObject root = new JSONObject(rowsJson);
      // The width defaults to 576 pixels and sets both the bitmap width and the raster bytes per
      // row (576 / 8 = 72).
      int printerWidth = root.optInt("width", 576);
      // getJSONArray throws when "rows" is absent, which reaches the catch and rejects the
      // promise.
      JSONArray rows = root.getJSONArray("rows");

      int height = layout(null, printerWidth, rows);
      // An empty row list measures 0, and a bitmap cannot have zero height, so a one-pixel image
      // is used instead.
      if (height <= 0) height = 1;
      Bitmap bitmap = Bitmap.createBitmap(printerWidth, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.WHITE);
      // This pass must reproduce the measured y offsets, because the bitmap height is already
      // fixed and anything drawn below it is clipped.
      layout(canvas, printerWidth, rows);

      byte[] raster = toRaster(bitmap, printerWidth, height);
      bitmap.recycle();

      WritableMap result = Arguments.createMap();
      result.putString("base64", Base64.encodeToString(raster, Base64.NO_WRAP));
      result.putInt("height", height);
      promise.resolve(result);
    } catch (Throwable e) {
      Log.e(TAG, "renderRows failed", e);
      // Falls back to toString when the throwable has no message, so the reject reason is never
      // null.
      promise.reject("BON_RENDER_FAILED", e.getMessage() == null ? e.toString() : e.getMessage());
    }
  }

  /** Walk rows; draw when canvas != null. Returns total height. */
  private int layout(Canvas canvas, int w, JSONArray rows) throws Exception {
    int y = 0;
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      // Rows without "t", or with an unrecognised type, fall through to drawText.
      String t = row.optString("t", "text");
      switch (t) {
        // Blank rows draw nothing and only advance y, by 28 pixels unless "h" is given.
        case "blank": y += row.optInt("h", 28); break;
        case "rule": y += drawRule(canvas, w, y, row.optString("style", "dash")); break;
        case "bar": y += drawBar(canvas, w, y, row); break;
        case "frame": y += drawFrame(canvas, w, y, row); break;
        case "cols": y += drawCols(canvas, w, y, row); break;
        case "runs": y += drawRuns(canvas, w, y, row); break;
        default: y += drawText(canvas, w, y, row); break;
      }
    }
    return y;
  }

  // ---------- helpers ----------

  private TextPaint paint(int px, boolean isBold, int color) {
    // Anti-aliasing leaves grey edge pixels, which toRaster later thresholds into dots or white.
    TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    p.setTypeface(isBold ? bold : regular);
    p.setTextSize(px);
    p.setColor(color);
    return p;
  }

  private StaticLayout make(String text, TextPaint paint, int width, Layout.Alignment align) {
    // The width is clamped to at least 16, so that zero or negative widths computed by callers
    // such as drawCols still build a layout. Lines are spaced at 1.05 times the font height, with
    // no extra top or bottom padding.
    return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(16, width))
      .setAlignment(align).setLineSpacing(0f, 1.05f).setIncludePad(false).build();
  }

  private void draw(Canvas canvas, StaticLayout layout, float x, float y) {
    // In the measuring pass this is a no-op, so callers can invoke it unconditionally.
    if (canvas == null) return;
    // save and restore keep the translation from shifting rows drawn later.
    canvas.save();
    canvas.translate(x, y);
    layout.draw(canvas);
    canvas.restore();
  }

  /**
   * The gap is 12% of the text size, rounded, and never under 2; size 24 gives 3, and size 10
   * gives 1, which is raised to 2.
   */
  private int lineGap(int size) { return Math.max(2, Math.round(size * 0.12f)); }

  private int drawRule(Canvas canvas, int w, int y, String style) {
    // A solid rule is 4 px thick; any other style is drawn 3 px thick, dashed 12 px on and 7 px
    // off.
    int stroke = "solid".equals(style) ? 4 : 3;
    if (canvas != null) {
      Paint p = new Paint();
      p.setColor(Color.BLACK);
      p.setStrokeWidth(stroke);
      p.setStyle(Paint.Style.STROKE);
      if (!"solid".equals(style)) p.setPathEffect(new DashPathEffect(new float[]{12f, 7f}, 0f));
      // The stroke is centred on the line, so adding half its width makes it span exactly y+8 to
      // y+8+stroke.
      float ly = y + 8 + stroke / 2f;
      canvas.drawLine(0, ly, w, ly, p);
    }
    // The rule's height is 8 px above, the stroke, and 8 px below: 20 for solid and 19 for dashed,
    // computed the same way in both passes.
    return 16 + stroke;
  }

  /**
   * Draws a full-width black bar with a white bold number, and an optional white label on the
   * left.
   */
  private int drawBar(Canvas canvas, int w, int y, JSONObject row) {
    String label = row.optString("label", "");
    String no = row.optString("no", "");
    int size = row.optInt("size", 70);
    int labelSize = row.optInt("labelSize", 27);

    TextPaint numPaint = paint(size, true, Color.WHITE);
    TextPaint labelPaint = paint(labelSize, false, Color.WHITE);

    // The label's share is capped at 30% of the width, so at 576 px it gets at most 172.8 px.
    float labelWidth = label.isEmpty() ? 0 : Math.min(labelPaint.measureText(label), w * 0.30f);
    float gap = 18;
    // 18 px margins on each side, plus the label and an 18 px gap, come off the width; with 576 px
    // and a 150 px label, 576 - 36 - 168 = 372 px remain.
    float maxNumWidth = w - 36 - (label.isEmpty() ? 0 : labelWidth + gap);
    // Shrinks the number in 4 px steps while it overflows and the size is above 28; from 70 it can
    // reach 26, and below that the text may still overflow.
    while (size > 28 && numPaint.measureText(no) > maxNumWidth) {
      size -= 4;
      numPaint.setTextSize(size);
    }
    Paint.FontMetrics fm = numPaint.getFontMetrics();
    int numHeight = Math.round(fm.descent - fm.ascent);
    // The bar is the number's font height plus 6 px of padding above and below.
    int pillHeight = numHeight + 12;
    int pillTop = 8;

    if (canvas != null) {
      Paint p = new Paint();
      p.setColor(Color.BLACK);
      canvas.drawRect(0, y + pillTop, w, y + pillTop + pillHeight, p);
      // Font ascent is negative, so subtracting it puts the baseline one ascent below a point 6 px
      // inside the bar.
      float baseline = y + pillTop + 6 - fm.ascent;
      float numWidth = numPaint.measureText(no);
      if (label.isEmpty()) {
        canvas.drawText(no, (w - numWidth) / 2f, baseline, numPaint);
      } else {
        // With a label, the number is right-aligned 18 px from the edge, and the label starts at x
        // 18, shortened to leave 18 px margins on each side plus an 18 px gap (54 in total).
        canvas.drawText(no, w - 18 - numWidth, baseline, numPaint);
        Paint.FontMetrics lfm = labelPaint.getFontMetrics();
        // Centres the label vertically by placing the midpoint between ascent and descent on the
        // bar's centre line.
        float labelBaseline = y + pillTop + pillHeight / 2f - (lfm.ascent + lfm.descent) / 2f;
        canvas.drawText(fit(label, labelPaint, w - 54 - numWidth), 18, labelBaseline, labelPaint);
      }
    }
    // The bar has an 8 px margin above and below it.
    return pillTop + pillHeight + 8;
  }

  /**
   * Draws a 6 px outlined box with a bold value right-aligned inside and an optional bold label on
   * the left, using the same shrink-to-fit rule as drawBar; from 88 the value can shrink to 28.
   */
  private int drawFrame(Canvas canvas, int w, int y, JSONObject row) {
    String label = row.optString("label", "");
    String value = row.optString("value", "");
    int size = row.optInt("size", 88);
    int labelSize = row.optInt("labelSize", 32);

    TextPaint valPaint = paint(size, true, Color.BLACK);
    TextPaint labelPaint = paint(labelSize, true, Color.BLACK);

    float labelWidth = label.isEmpty() ? 0 : Math.min(labelPaint.measureText(label), w * 0.30f);
    float gap = 18;
    // Here 24 px margins come off each side, instead of the bar's 18.
    float maxValWidth = w - 48 - (label.isEmpty() ? 0 : labelWidth + gap);
    while (size > 28 && valPaint.measureText(value) > maxValWidth) {
      size -= 4;
      valPaint.setTextSize(size);
    }
    Paint.FontMetrics fm = valPaint.getFontMetrics();
    int valHeight = Math.round(fm.descent - fm.ascent);
    int boxHeight = valHeight + 16;
    int topOffset = 8;

    if (canvas != null) {
      Paint p = new Paint();
      p.setColor(Color.BLACK);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(6);
      // The stroke is centred on the rectangle edge, so insetting by half its width keeps the
      // whole 6 px line inside the bitmap and inside the box height.
      float s = 3;
      canvas.drawRect(s, y + topOffset + s, w - s, y + topOffset + boxHeight - s, p);
      float baseline = y + topOffset + 8 - fm.ascent;
      float valWidth = valPaint.measureText(value);
      canvas.drawText(value, w - 24 - valWidth, baseline, valPaint);
      if (!label.isEmpty()) {
        Paint.FontMetrics lfm = labelPaint.getFontMetrics();
        float labelBaseline = y + topOffset + boxHeight / 2f - (lfm.ascent + lfm.descent) / 2f;
        // The label starts at x 24, and 66 px (two 24 px margins and an 18 px gap) come off its
        // width, as well as the value's width.
        canvas.drawText(fit(label, labelPaint, w - 66 - valWidth), 24, labelBaseline, labelPaint);
      }
    }
    return topOffset + boxHeight + 8;
  }

  /**
   * Lays out a left text that wraps in the space the right text leaves, with the right text on the
   * left text's first baseline.
   */
  private int drawCols(Canvas canvas, int w, int y, JSONObject row) {
    String left = row.optString("left", "");
    String right = row.optString("right", "");
    int size = row.optInt("size", 24);
    boolean isBold = row.optBoolean("bold", false);
    int indent = row.optInt("indent", 0);

    TextPaint p = paint(size, isBold, Color.BLACK);
    float rightW = right.isEmpty() ? 0 : p.measureText(right);
    // With a right text, the wrap width is w - indent - rightW - 16; for example 576 - 0 - 100 -
    // 16 = 460. A negative result is raised to 16 by make.
    StaticLayout layout = make(left, p, (int) (w - indent - rightW - (right.isEmpty() ? 0 : 16)), Layout.Alignment.ALIGN_NORMAL);
    if (canvas != null) {
      draw(canvas, layout, indent, y);
      if (!right.isEmpty()) {
        // The right text ends flush at the right edge and does not wrap, so only the left text's
        // height counts toward the row.
        canvas.drawText(right, w - rightW, y + layout.getLineBaseline(0), p);
      }
    }
    return layout.getHeight() + lineGap(size);
  }

  private int drawText(Canvas canvas, int w, int y, JSONObject row) throws Exception {
    int size = row.optInt("size", 24);
    boolean isBold = row.optBoolean("bold", false);
    String align = row.optString("align", "left");
    JSONArray tokens = row.optJSONArray("tokens");
    TextPaint p = paint(size, isBold, Color.BLACK);

    // A row without tokens still advances by one line gap.
    if (tokens == null || tokens.length() == 0) return lineGap(size);

    // Only the first token's text is used here. "center" centres it, and any other value besides
    // "left" right-aligns it.
    if (!"left".equals(align)) {
      String text = tokens.getJSONObject(0).optString("s", "");
      Layout.Alignment a = "center".equals(align) ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_OPPOSITE;
      StaticLayout layout = make(text, p, w, a);
      draw(canvas, layout, 0, y);
      return layout.getHeight() + lineGap(size);
    }

    int count = tokens.length();
    JSONObject first = tokens.getJSONObject(0);
    int startX = Math.max(0, first.optInt("x", 0));
    float minRightX = w;
    float[] rightX = new float[count];
    // Each token after the first is placed so that it ends at its "ex" (default and maximum w),
    // with its left edge clamped to 0. minRightX keeps the leftmost such edge.
    for (int i = 1; i < count; i++) {
      JSONObject tok = tokens.getJSONObject(i);
      float tw = p.measureText(tok.optString("s", ""));
      float ex = Math.min(w, tok.optInt("ex", w));
      float rx = Math.max(0, ex - tw);
      rightX[i] = rx;
      if (rx < minRightX) minRightX = rx;
    }
    String leftText = first.optString("s", "");
    float leftWidth = p.measureText(leftText);
    // The right-hand tokens move to a line of their own when the left text plus a 12 px gap would
    // reach them; for example startX 0, width 300 and minRightX 280 give 312 > 280.
    boolean wrapRight = count > 1 && startX + leftWidth + 12 > minRightX;
    // When the tokens stay on the same line, the left text wraps 12 px before them. Otherwise it
    // may use the full width from startX.
    int leftWrapWidth = (count > 1 && !wrapRight) ? (int) (minRightX - 12 - startX) : (w - startX);
    StaticLayout leftLayout = make(leftText, p, leftWrapWidth, Layout.Alignment.ALIGN_NORMAL);
    int blockHeight = leftLayout.getHeight();
    draw(canvas, leftLayout, startX, y);

    if (count > 1) {
      // On a line of their own, the tokens sit one gap below the left block, with their baseline
      // one ascent lower. Otherwise they share the left text's first baseline.
      float ry = wrapRight ? (y + blockHeight + lineGap(size) - p.getFontMetrics().ascent) : (y + leftLayout.getLineBaseline(0));
      if (canvas != null) {
        for (int i = 1; i < count; i++) {
          JSONObject tok = tokens.getJSONObject(i);
          canvas.drawText(tok.optString("s", ""), rightX[i], ry, p);
        }
      }
      if (wrapRight) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // The extra line adds one gap and one rounded font height to the block, in both passes.
        blockHeight += lineGap(size) + Math.round(fm.descent - fm.ascent);
      }
    }
    return blockHeight + lineGap(size);
  }

  /**
   * Draws one line of runs in mixed sizes and weights, placed side by side on a shared baseline;
   * the runs never wrap.
   */
  private int drawRuns(Canvas canvas, int w, int y, JSONObject row) throws Exception {
    JSONArray runs = row.getJSONArray("runs");
    String align = row.optString("align", "left");
    TextPaint[] paints = new TextPaint[runs.length()];
    float totalWidth = 0, maxAscent = 0, maxDescent = 0;
    for (int i = 0; i < runs.length(); i++) {
      JSONObject run = runs.getJSONObject(i);
      paints[i] = paint(run.optInt("size", 24), run.optBoolean("bold", false), Color.BLACK);
      totalWidth += paints[i].measureText(run.optString("s", ""));
      Paint.FontMetrics fm = paints[i].getFontMetrics();
      // The tallest ascent and descent across all runs set the baseline and the line height, so
      // larger runs are not clipped.
      if (-fm.ascent > maxAscent) maxAscent = -fm.ascent;
      if (fm.descent > maxDescent) maxDescent = fm.descent;
    }
    float cursor;
    // Centre and right offsets are clamped to 0, so runs wider than the paper start at the left
    // edge and overflow on the right.
    if ("center".equals(align)) cursor = Math.max(0, (w - totalWidth) / 2f);
    else if ("right".equals(align)) cursor = Math.max(0, w - totalWidth);
    else cursor = 0;
    if (canvas != null) {
      float baseline = y + maxAscent;
      for (int i = 0; i < runs.length(); i++) {
        String text = runs.getJSONObject(i).optString("s", "");
        canvas.drawText(text, cursor, baseline, paints[i]);
        cursor += paints[i].measureText(text);
      }
    }
    // The gap always uses size 24 (3 px), whatever sizes the runs have.
    return Math.round(maxAscent + maxDescent) + lineGap(24);
  }

  private String fit(String text, TextPaint paint, float width) {
    // A width of zero or less yields an empty string, so nothing is drawn.
    if (width <= 0) return "";
    if (paint.measureText(text) <= width) return text;
    String shortened = text;
    // Drops one character at a time until the text plus an ellipsis fits. It stops at one
    // character, so a very narrow width can still be exceeded.
    while (shortened.length() > 1 && paint.measureText(shortened + "\u2026") > width) {
      shortened = shortened.substring(0, shortened.length() - 1);
    }
    return shortened + "\u2026";
  }

  // ---------- raster ----------

  private byte[] toRaster(Bitmap bitmap, int width, int height) {
    // Each byte holds 8 pixels; a width of 570 still needs 72 bytes, and the last 6 bits of each
    // row stay 0.
    int bytesPerRow = (width + 7) / 8;
    int[] pixels = new int[width];
    // The buffer is presized for the pixel data plus an 8-byte header for each strip.
    ByteArrayOutputStream out = new ByteArrayOutputStream(bytesPerRow * height + 8 * (height / RASTER_STRIP_ROWS + 1));
    for (int stripTop = 0; stripTop < height; stripTop += RASTER_STRIP_ROWS) {
      int rows = Math.min(RASTER_STRIP_ROWS, height - stripTop);
      // The header is GS 'v' '0', mode byte 0, then the bytes per row and the strip's row count,
      // each as a 16-bit little-endian value.
      out.write(0x1D); out.write('v'); out.write('0'); out.write(0);
      out.write(bytesPerRow & 0xFF); out.write((bytesPerRow >> 8) & 0xFF);
      out.write(rows & 0xFF); out.write((rows >> 8) & 0xFF);
      for (int row = stripTop; row < stripTop + rows; row++) {
        // Reads one pixel row at a time into the reused buffer instead of copying the whole
        // bitmap.
        bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
        for (int byteIndex = 0; byteIndex < bytesPerRow; byteIndex++) {
          int b = 0;
          for (int bit = 0; bit < 8; bit++) {
            int x = byteIndex * 8 + bit;
            if (x < width) {
              int c = pixels[x];
              // Integer luminance with weights of 0.299, 0.587 and 0.114 scaled by 1000; white
              // gives 255 and black gives 0. Alpha is ignored, since the bitmap was filled white.
              int luminance = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
              // Bit 7 is the leftmost pixel of the byte, so the pixel at x = 8 * byteIndex sets
              // 0x80.
              if (luminance < BLACK_THRESHOLD) b |= (0x80 >> bit);
            }
          }
          out.write(b);
        }
      }
    }
    return out.toByteArray();
  }
}
