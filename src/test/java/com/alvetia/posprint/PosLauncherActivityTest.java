/*
 * Drives the POS launcher activity through Session scripts and checks what the device reports
 * back: the Bluetooth permission request at launch, the WebView settings and which URLs it may
 * open, the bridge's ready reply, an invoice printed as an ESC/POS raster, and the error code for
 * each failed print. JUnit builds a new instance for every test, so each test starts from a fresh
 * Session and device. Session.run clears the output first, so a test sees only the lines produced
 * by the script lines it passes. The page helper parses the JSON after the last "page <- " line,
 * and error reads its error_code.
 */
package com.alvetia.posprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvetia.posprint.host.StandInPrinter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PosLauncherActivityTest {
    private final Session pos;

    public PosLauncherActivityTest() throws Exception {
        pos = new Session("pos");
    }

    private static JSONObject page(List<String> out) throws Exception {
        // reduce((a, b) -> b) keeps the last matching line, so a later result wins over an earlier
        // one in the same run; get() throws when no such line exists, which fails the test.
        String line = out.stream().filter(l -> l.startsWith("page <- ")).reduce((a, b) -> b).get();
        return new JSONObject(line.substring("page <- ".length()));
    }

    private String error(String... lines) throws Exception {
        // getString throws JSONException when the result has no error_code, so this helper only
        // suits runs that end in a failure.
        return page(pos.run(lines)).getString("error_code");
    }

    @Test
    public void launchLoadsPosAndKeepsNavigationOnItsHost() throws Exception {
        // With Bluetooth permissions denied, launch asks for BLUETOOTH_CONNECT and BLUETOOTH_SCAN
        // together. The request is left unanswered here, and the next assertion shows the POS page
        // loads anyway.
        assertEquals(List.of("intent: android.content.pm.action.REQUEST_PERMISSIONS "
                + "android.permission.BLUETOOTH_CONNECT, android.permission.BLUETOOTH_SCAN"),
                pos.run("permissions deny", "launch"));
        assertEquals(List.of("screen: web page https://invoice.pos-vendor.example/pos"), pos.run("screen"));
        // The WebView is the first child of the activity's content view.
        WebSettings settings = ((WebView) ((ViewGroup) pos.device.activity().findViewById(android.R.id.content))
                .getChildAt(0)).getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // These are a foreign host, plain http, a non-default port, and the POS host used as the
        // prefix of a longer name. All are blocked, so the check compares scheme, host and port
        // rather than testing a string prefix.
        for (String blocked : new String[] {"https://evil.example/pos", "http://invoice.pos-vendor.example/pos",
                "https://invoice.pos-vendor.example:8443/pos", "https://invoice.pos-vendor.example.evil.example/"}) {
            assertEquals(List.of("navigate " + blocked + ": blocked"), pos.run("navigate " + blocked));
        }
        // An explicit :443 is the default HTTPS port, so this counts as the same host, and a path
        // other than /pos is still allowed.
        String other = "https://invoice.pos-vendor.example:443/reports";
        assertEquals(List.of("navigate " + other + ": allowed"), pos.run("navigate " + other));
        // The first back returns through WebView history from /reports to /pos. The second back
        // has no history left and finishes the activity, which screen reports as "(app closed)".
        assertEquals(List.of("screen: web page https://invoice.pos-vendor.example/pos"), pos.run("back", "screen"));
        assertEquals(List.of("screen: (app closed)"), pos.run("back", "screen"));
    }

    @Test
    public void readyAnswersAndAcknowledgementIsOnlyLogged() throws Exception {
        List<String> out = pos.run("launch", "ready", "post {\"version\":1,\"action\":\"bridge_ack\"}");
        // Only the ready line comes out; the bridge_ack post writes nothing.
        assertEquals(1, out.size());
        JSONObject ready = new JSONObject(out.get(0).substring("ready -> ".length()));
        assertEquals("bridge_ready", ready.getString("action"));
        assertTrue(ready.getBoolean("success"));
    }

    @Test
    public void invoicePrintsAsEscPosRasterAndReportsSuccess() throws Exception {
        String invoice = ",\"car_no\":\"12-3456\",\"customer_snapshot\":{\"fullname\":\"Sami\"},"
                + "\"lines\":[{\"item_name\":\"Oil\",\"quantity\":2},{\"item_name\":\"Wash\"}]";
        // The device name XP-P326B_01 is accepted as a supported model. The result echoes
        // request_id and the client_uuid "c1" that Session.print puts in both the request and the
        // invoice.
        List<String> out = pos.run("pair XP-P326B_01 00:11:22:33:44:55", "launch", Session.print("r1", invoice));
        JSONObject result = page(out);
        assertEquals("r1", result.getString("request_id"));
        assertEquals("c1", result.getString("client_uuid"));
        assertTrue(result.getBoolean("success"));
        String printed = out.stream().filter(l -> l.startsWith("printed: ")).findFirst().get();
        // The width is always 576 dots, while the height varies with the content.
        assertTrue(printed, printed.matches("printed: .*\\.png 576x\\d+ on .*"));
        assertTrue(new File(printed.split(" ")[1]).isFile());
        byte[] sent = StandInPrinter.RECEIVED.toByteArray();
        // ESC @ (initialize), ESC a 1 (center), then GS v 0 with mode 0 and a width of 72 bytes,
        // little-endian 72,0, because 576 dots / 8 = 72. Bytes 11 and 12 hold the row count.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 72, 0},
                Arrays.copyOf(sent, 11));
        // The raster is followed by LF CR LF CR.
        assertArrayEquals(new byte[] {0x0A, 0x0D, 0x0A, 0x0D}, Arrays.copyOfRange(sent, sent.length - 4, sent.length));
        // The row count is little-endian. For example, 0xB7 then 0x01 gives 183 + 256 = 439 rows.
        int rows = (sent[11] & 0xff) | (sent[12] & 0xff) << 8;
        // The 13 header bytes, 72 bytes per row and the 4 trailer bytes; 439 rows give 13 + 31608
        // + 4 = 31625 bytes.
        assertEquals(13 + 72 * rows + 4, sent.length);
        // The same printer is reused, and a reprint carries the copy mark, so it is taller.
        out = pos.run(Session.print("r2", invoice).replaceFirst("}}$", "},\"reprint\":true}"));
        assertTrue(page(out).getBoolean("success"));
        // Strips everything up to "576x" and from " on" onward, leaving only the height.
        int reprintRows = Integer.parseInt(out.stream().filter(l -> l.startsWith("printed: ")).findFirst().get()
                .replaceAll(".* 576x| on .*", ""));
        assertTrue(reprintRows > rows);
    }

    @Test
    public void printFailuresAreReportedWithTheirCodes() throws Exception {
        pos.run("launch");
        assertEquals("INVALID_JSON", error("post {not json"));
        assertEquals("INVALID_REQUEST", error(Session.print("", "")));
        // A request whose client_uuid differs from the invoice's is rejected as invalid.
        assertEquals("INVALID_REQUEST", error(Session.print("r", "").replace("\"client_uuid\":\"c1\",\"invoice\"",
                "\"client_uuid\":\"other\",\"invoice\"")));
        // This is a valid request with nothing paired, so request validation runs before the
        // printer lookup.
        assertEquals("NO_PAIRED_PRINTER", error(Session.print("r", "")));
        // Headphones is no printer model, but RPP320_2 and "XP P326B" both match one.
        pos.run("pair Headphones 00:00:00:00:00:09", "pair RPP320_2 00:00:00:00:00:01",
                "pair XP P326B 00:00:00:00:00:02");
        assertEquals("MULTIPLE_PAIRED_PRINTERS", error(Session.print("r", "")));
        // BLUETOOTH_OFF and BLUETOOTH_PERMISSION win even with two printers paired, so Bluetooth
        // state and permission are checked before the printer is chosen.
        assertEquals("BLUETOOTH_OFF", error("bluetooth off", Session.print("r", "")));
        assertEquals("BLUETOOTH_PERMISSION", error("bluetooth on", "permissions deny", Session.print("r", "")));
        // A message with version 2 gets no answer at all.
        assertEquals(List.of(), pos.run("permissions grant", "post {\"version\":2,\"action\":\"print_invoice\"}"));
    }

    @Test
    public void printerStatesEndThePrint() throws Exception {
        // A printer reports its state when it is connected, and each launch connects anew.
        pos.run("pair RPP320 00:00:00:00:00:01");
        // Each mode is set before launch because the printer reports its state only when it
        // connects.
        assertEquals("OUT_OF_PAPER", error("printer paper-out", "launch", Session.print("r1", "")));
        assertEquals("COVER_OPEN", error("printer cover-open", "launch", Session.print("r2", "")));
        assertEquals("PRINTER_OVERHEATED", error("printer overheated", "launch", Session.print("r3", "")));
        assertEquals("PRINTER_ERROR", error("printer offline", "launch", Session.print("r4", "")));
        // A silent printer never answers, so r5 stays in flight and r6 is refused as busy.
        assertEquals("PRINT_BUSY", error("printer silent", "launch", Session.print("r5", ""),
                Session.print("r6", "")));
        // Advancing the main looper by 31 seconds ends the pending r5 with PRINT_TIMEOUT.
        JSONObject timeout = page(pos.run("wait 31"));
        assertEquals("r5", timeout.getString("request_id"));
        assertEquals("PRINT_TIMEOUT", timeout.getString("error_code"));
        // Off the /pos page no result is delivered.
        assertEquals(List.of("navigate https://invoice.pos-vendor.example/reports: allowed"),
                pos.run("navigate https://invoice.pos-vendor.example/reports", Session.print("r7", "")));
    }
}
