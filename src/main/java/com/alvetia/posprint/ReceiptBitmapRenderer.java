/*
 * Turns an invoice JSON object into a white receipt bitmap that is 576 pixels wide. render queues
 * drawing steps on a Receipt from top to bottom: the title, an optional copy marker, the invoice
 * number, the date, a customer/car row, a two-column item table and a closing line. Each step is
 * an Operation whose height is fixed when it is added. Receipt therefore knows the total height
 * before it allocates the bitmap once, and it then replays the operations while moving a y cursor
 * down by each height.
 */
package com.alvetia.posprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceiptBitmapRenderer {
    /**
     * CONTENT is 576 - 2 * 18 = 540 px of drawable width between the side paddings.
     */
    private static final int WIDTH = 576, PAD = 18, CONTENT = WIDTH - PAD * 2;
    /**
     * The item column gets 540 - 90 = 450 px and the quantity column gets 90 px; the widths sum to
     * CONTENT so the last column ends at the right padding.
     */
    private static final int[] COLUMNS = {CONTENT - 90, 90};
    private ReceiptBitmapRenderer() {}

    static Bitmap render(JSONObject invoice, boolean copy) {
        Receipt receipt = new Receipt();
        receipt.text("قسيمة دور", 34, true, Layout.Alignment.ALIGN_CENTER, true, 2);
        if (copy) receipt.text("نسخة", 26, true, Layout.Alignment.ALIGN_CENTER, true, 6);
        receipt.text(field(invoice, "invoice_number"), 34, true,
                Layout.Alignment.ALIGN_CENTER, false, 12);
        receipt.rule(10);
        receipt.text("Date & time: " + formatReceiptDate(field(invoice, "created_at")),
                22, false, Layout.Alignment.ALIGN_NORMAL, false, 6);
        JSONObject customer = invoice.optJSONObject("customer_snapshot");
        String name = customer == null ? "" : field(customer, "fullname").trim();
        String car = field(invoice, "car_no").trim();
        // With a car number, the name and the car share one row; without one, the customer line is
        // added only if a name exists, so nothing is drawn when both are empty.
        if (!car.isEmpty()) receipt.customerAndCar(name, car);
        else if (!name.isEmpty()) receipt.text("Customer: " + name, 22, false,
                Layout.Alignment.ALIGN_NORMAL, true, 10);
        receipt.rule(8);
        receipt.tableHeader();
        JSONArray lines = invoice.optJSONArray("lines");
        // Entries that are not JSON objects are skipped instead of becoming empty rows.
        if (lines != null) for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null) receipt.tableRow(line);
        }
        receipt.rule(12);
        receipt.text("Thank you for your business.", 22, false, Layout.Alignment.ALIGN_CENTER,
                false, 8);
        return receipt.draw();
    }

    /** A field's text, empty when it is missing or JSON null (which optString gives as "null"). */
    private static String field(JSONObject object, String name) {
        // isNull is true both for a missing key and for an explicit JSON null.
        return object.isNull(name) ? "" : object.optString(name);
    }

    /**
     * Formats backend timestamps as dd/MM/yyyy HH:mm; zoned timestamps are converted to
     * Asia/Amman time. Input that cannot be parsed is returned unchanged.
     */
    static String formatReceiptDate(String raw) {
        // Groups 1-3 are the date, 4-5 the hour and minute, 6 optional seconds, 7 an optional 1-3
        // digit fraction, and 8 an optional Z or ±hh[:]mm offset.
        Matcher match = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})"
                + "(?::(\\d{2})(?:\\.(\\d{1,3}))?)?(Z|[+-]\\d{2}:?\\d{2})?$").matcher(raw);
        if (match.matches()) {
            String offset = match.group(8);
            // Timestamps without an offset are only reordered, with no time-zone conversion.
            if (offset == null) return match.group(3) + "/" + match.group(2) + "/" + match.group(1)
                    + " " + match.group(4) + ":" + match.group(5);
            // Pads the fraction to three digits so SSS reads it as the same value: "5" becomes
            // "500" and "12" becomes "120".
            String millis = match.group(7) == null ? "000" : (match.group(7) + "00").substring(0, 3);
            // Rebuilds every accepted variant into one fixed shape for a single strict parser; "Z"
            // becomes +0000 and "+03:00" becomes +0300, because the Z pattern letter expects an
            // offset without a colon.
            String canonical = match.group(1) + "-" + match.group(2) + "-" + match.group(3)
                    + "T" + match.group(4) + ":" + match.group(5) + ":"
                    + (match.group(6) == null ? "00" : match.group(6)) + "." + millis
                    + (offset.equals("Z") ? "+0000" : offset.replace(":", ""));
            SimpleDateFormat parser = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13; the input then falls
            // through to be returned unchanged.
            parser.setLenient(false);
            SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            output.setTimeZone(TimeZone.getTimeZone("Asia/Amman"));
            try { return output.format(parser.parse(canonical)); }
            catch (ParseException ignored) {}
        }
        return raw;
    }

    private static TextPaint paint(float size, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
        return paint;
    }

    /**
     * A null text is laid out as an empty string; includePad false and the 1.05 multiplier keep
     * the height to the text plus 5% line spacing.
     */
    private static StaticLayout layout(String text, TextPaint paint, int width,
            Layout.Alignment alignment, boolean firstStrong) {
        return StaticLayout.Builder.obtain(text == null ? "" : text, 0,
                (text == null ? "" : text).length(), paint, width).setAlignment(alignment)
                .setTextDirection(firstStrong ? TextDirectionHeuristics.FIRSTSTRONG_LTR
                        : TextDirectionHeuristics.LTR)
                .setIncludePad(false).setLineSpacing(0f, 1.05f).build();
    }

    /**
     * height must return the same value on every call, because Receipt reads it once when adding
     * and again when drawing.
     */
    private interface Operation { int height(); void draw(Canvas canvas, int top); }

    private static final class Receipt {
        private final List<Operation> operations = new ArrayList<>();
        /**
         * Starts at 20 to count the top margin; draw adds another 20 for the bottom.
         */
        private int contentHeight = 20;

        void text(String value, float textSize, boolean bold, Layout.Alignment alignment,
                boolean firstStrong, int afterSpace) {
            StaticLayout drawing = layout(value, paint(textSize, bold), CONTENT, alignment,
                    firstStrong);
            add(new Operation() {
                // afterSpace is blank space below the text that is counted in the height but never
                // painted.
                public int height() { return drawing.getHeight() + afterSpace; }
                public void draw(Canvas canvas, int y) {
                    canvas.save(); canvas.translate(PAD, y); drawing.draw(canvas); canvas.restore();
                }
            });
        }

        void customerAndCar(String customer, String car) {
            // Two columns of (540 - 16) / 2 = 262 px with a 16 px gap between them; ALIGN_OPPOSITE
            // pushes the car text to the right edge.
            int half = (CONTENT - 16) / 2;
            StaticLayout left = layout(customer.isEmpty() ? "" : "Customer: " + customer,
                    paint(22, false), half, Layout.Alignment.ALIGN_NORMAL, true);
            StaticLayout right = layout("Car No.: " + car, paint(22, false), half,
                    Layout.Alignment.ALIGN_OPPOSITE, false);
            // The row takes the taller of the two wrapped layouts plus 10 px of spacing.
            int rowHeight = Math.max(left.getHeight(), right.getHeight()) + 10;
            add(new Operation() {
                public int height() { return rowHeight; }
                public void draw(Canvas canvas, int y) {
                    canvas.save(); canvas.translate(PAD, y); left.draw(canvas); canvas.restore();
                    canvas.save(); canvas.translate(PAD + half + 16, y);
                    right.draw(canvas); canvas.restore();
                }
            });
        }

        void rule(int afterSpace) {
            add(new Operation() {
                // The line sits halfway down afterSpace; the extra 2 px matches the stroke width.
                public int height() { return afterSpace + 2; }
                public void draw(Canvas canvas, int y) {
                    Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); line.setColor(Color.BLACK);
                    line.setStrokeWidth(2); canvas.drawLine(PAD, y + afterSpace / 2f,
                            PAD + CONTENT, y + afterSpace / 2f, line);
                }
            });
        }

        void tableHeader() { table(new String[]{"Item / Service", "Qty"}, true, false); }
        void tableRow(JSONObject line) {
            // A missing quantity prints as 1, and optInt also gives 1 for a value that is not
            // numeric.
            table(new String[]{field(line, "item_name"),
                    String.valueOf(line.optInt("quantity", 1))}, false, true);
        }

        void table(String[] values, boolean bold, boolean firstStrong) {
            TextPaint cellPaint = paint(bold ? 19 : 20, bold);
            StaticLayout[] cells = new StaticLayout[COLUMNS.length];
            int rowHeight = 0;
            for (int i = 0; i < COLUMNS.length; i++) {
                // Each cell is 10 px narrower than its column, which leaves 5 px on each side to
                // match the +5 translate in draw.
                cells[i] = layout(values[i], cellPaint, COLUMNS[i] - 10,
                        i == 0 ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE,
                        i == 0 && firstStrong);
                rowHeight = Math.max(rowHeight, cells[i].getHeight());
            }
            // The 14 px cover the 5 px top inset and the space down to the 1 px separator, which
            // is drawn on the row's last pixel line.
            int finalHeight = rowHeight + 14;
            add(new Operation() {
                public int height() { return finalHeight; }
                public void draw(Canvas canvas, int y) {
                    int x = PAD; for (int i = 0; i < cells.length; i++) {
                        canvas.save(); canvas.translate(x + 5, y + 5); cells[i].draw(canvas);
                        // x advances by a full column width, so the quantity cell starts at 18 +
                        // 450 + 5.
                        canvas.restore(); x += COLUMNS[i];
                    }
                    Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); line.setColor(Color.BLACK);
                    line.setStrokeWidth(1);
                    canvas.drawLine(PAD, y + finalHeight - 1, PAD + CONTENT,
                            y + finalHeight - 1, line);
                }
            });
        }

        private void add(Operation operation) {
            // The height is summed here, so every operation must be queued before draw is called.
            operations.add(operation); contentHeight += operation.height();
        }

        Bitmap draw() {
            // The bitmap height is contentHeight (which includes the top margin) plus a 20 px
            // bottom margin.
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, contentHeight + 20,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE);
            // y starts at the same 20 px top margin that contentHeight counted, so the last
            // operation ends 20 px above the bottom.
            int y = 20; for (Operation operation : operations) { operation.draw(canvas, y);
                y += operation.height(); }
            return bitmap;
        }
    }
}
