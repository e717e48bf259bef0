/*
 * Drives the printer test activity with Session scripts: its launcher entry, the paired-printer
 * dialog and the shared preferences it saves, connect and disconnect as permissions and Bluetooth
 * change, and the test receipt together with the printer status it reports. The screen helper
 * trims the flattened "screen:" line to the span from "Selected printer" up to the receipt note,
 * so assertions see only the printer controls and their status. One test also launches the POS
 * activity in the same Session to show that the saved choice carries over to the POS bridge.
 */
package com.alvetia.posprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.alvetia.posprint.host.StandInPrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterTestActivityTest {
    private final Session test;

    public PrinterTestActivityTest() throws Exception {
        test = new Session("printer-test");
    }

    /** The screen line's parts from "Selected printer" to "Last result"'s text. */
    private String screen() throws Exception {
        String screen = test.run("screen").get(0);
        // Both markers must be present; indexOf returns -1 for a missing one, and substring then
        // throws.
        return screen.substring(screen.indexOf("Selected printer"), screen.indexOf(" | The test receipt"));
    }

    @Test
    public void bothActivitiesAreLauncherEntries() {
        // Restricting the query to the app's package keeps other launchers out. Each entry is
        // recorded as "class label".
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.alvetia.posprint");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : pm.queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name + " " + entry.loadLabel(pm));
        }
        // The entries are sorted so the assertion does not depend on the order
        // queryIntentActivities returns.
        Collections.sort(entries);
        assertEquals(List.of("com.alvetia.posprint.PosLauncherActivity POS Print",
                "com.alvetia.posprint.PrinterTestActivity Printer Test"), entries);
    }

    @Test
    public void choosingAPairedPrinterSavesAndConnectsIt() throws Exception {
        // With nothing paired, the dialog offers Bluetooth settings, and tapping that starts
        // BLUETOOTH_SETTINGS.
        assertEquals(List.of("dialog: No paired printers | Pair RPP320 or XP-P326B in Android Bluetooth "
                + "settings, then return here. | [Bluetooth settings] [Cancel]",
                "intent: android.settings.BLUETOOTH_SETTINGS"),
                test.run("launch", "tap Select paired printer", "tap Bluetooth settings"));
        test.run("pair xp-P326B 00:00:00:00:00:02", "pair Zebra 00:00:00:00:00:09", "pair Audio 00:00:00:00:00:07");
        // The list shows every paired device, not only supported models. Items are sorted by name
        // ignoring case: Audio, xp-P326B, Zebra. A case-sensitive order would put Zebra before
        // xp-P326B.
        assertEquals(List.of("dialog: Select paired printer | items: Audio 00:00:00:00:00:07; "
                + "xp-P326B 00:00:00:00:00:02; Zebra 00:00:00:00:00:09 | [Cancel]"),
                test.run("tap Select paired printer"));
        // Items are numbered from 1, so 3 picks Zebra.
        test.run("choose 3");
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("printer_settings", Context.MODE_PRIVATE);
        // The choice is stored in the printer_settings file under printer_address and
        // printer_name.
        assertEquals("00:00:00:00:00:09", saved.getString("printer_address", ""));
        assertEquals("Zebra", saved.getString("printer_name", ""));
        // Choosing a printer also connects it, and Connect stays disabled while connected. Name
        // and address appear as "Zebra / ..." because the screen text turns each newline into " /
        // ".
        assertTrue(screen(), screen().startsWith("Selected printer | Zebra / 00:00:00:00:00:09 | "
                + "[Select paired printer] | [Connect] disabled | [Disconnect] | Connection state | Connected"));
        // The POS bridge prints to the printer chosen here, though its name is no supported model.
        List<String> out = test.run("launch pos", Session.print("r1", ""));
        assertTrue(out.toString(), out.stream().anyMatch(line -> line.startsWith("page <- ")
                && line.contains("\"success\":true")));
    }

    @Test
    public void connectAndDisconnectFollowPermissionsAndBluetooth() throws Exception {
        test.run("pair RPP320 00:00:00:00:00:01", "launch", "tap Select paired printer", "choose 1", "tap Disconnect");
        // Test Print is disabled while no printer is connected.
        assertTrue(screen().contains("[Connect] | [Disconnect] | Connection state | Disconnected | [Test Print] disabled"));
        // A saved printer is connected at launch, after the permission request when needed.
        assertEquals(List.of("intent: android.content.pm.action.REQUEST_PERMISSIONS "
                + "android.permission.BLUETOOTH_CONNECT, android.permission.BLUETOOTH_SCAN"),
                test.run("permissions deny", "launch"));
        // This deny answers the permission request still pending from the launch above, and the
        // status line then asks for the nearby devices permission.
        test.run("permissions deny");
        assertTrue(screen().contains("Connection state | Nearby devices permission is required"));
        // Relaunching reconnects the saved printer once the pending request is granted.
        test.run("launch", "permissions grant");
        assertTrue(screen().contains("[Connect] disabled | [Disconnect] | Connection state | Connected | [Test Print] |"));
        // Connect with Bluetooth off asks the system to enable it. The later "bluetooth on"
        // answers that request with RESULT_OK, and the connection completes.
        assertEquals(List.of("intent: android.bluetooth.adapter.action.REQUEST_ENABLE"),
                test.run("tap Disconnect", "bluetooth off", "tap Connect"));
        assertTrue(screen().contains("Connection state | Bluetooth is off"));
        test.run("bluetooth on");
        assertTrue(screen().contains("Connection state | Connected"));
    }

    @Test
    public void testPrintReachesThePrinterAndStatusIsShown() throws Exception {
        test.run("pair RPP320 00:00:00:00:00:01", "pair XP-P326B 00:00:00:00:00:02", "launch",
                "tap Select paired printer", "choose 1");
        // On connect, the RPP320 answers with a 4-byte status reply, which becomes the last
        // result.
        assertTrue(screen().endsWith("Last result | Printer returned 4 status byte(s)"));
        // Choosing another printer while connected moves the connection to it.
        List<String> out = test.run("tap Select paired printer", "choose 2", "tap Test Print");
        assertTrue(out.toString(), out.stream().anyMatch(line -> line.matches("printed: .*\\.png 576x\\d+ on XP-P326B")));
        assertTrue(out.toString(), out.contains("toast: Test receipt sent"));
        // ESC @, ESC a 1, then the raster; its Arabic line is the only one set in the right half.
        byte[] sent = StandInPrinter.RECEIVED.toByteArray();
        // Each raster row is 72 bytes starting at offset 13. Bytes 0–35 cover dots 0–287, the left
        // half of the paper.
        boolean rightOnlyRow = false;
        for (int y = 0; y < ((sent[11] & 0xff) | (sent[12] & 0xff) << 8); y++) {
            int left = 0, right = 0;
            for (int x = 0; x < 72; x++) {
                // OR-ing a half's bytes leaves a non-zero value exactly when any dot in that half
                // is black.
                if (x < 36) left |= sent[13 + y * 72 + x];
                else right |= sent[13 + y * 72 + x];
            }
            // One row with ink only in the right half is enough to show the right-aligned Arabic
            // line.
            rightOnlyRow |= left == 0 && right != 0;
        }
        assertTrue(rightOnlyRow);
        assertTrue(screen().endsWith("[Test Print] | Last result | Receipt data sent successfully"));
        // A status change shows up as the last result without any new print.
        test.run("printer paper-out");
        assertTrue(screen().endsWith("Last result | Printer reports: out of paper"));
        test.run("printer cover-open");
        assertTrue(screen().endsWith("Last result | Printer reports: cover open"));
        test.run("printer silent", "tap Test Print");
        // A silent printer never confirms the send, so Test Print stays disabled and the status
        // still shows the receipt size.
        assertTrue(screen().endsWith("[Test Print] disabled | Last result | Sending 576 × 439 dot receipt…"));
    }
}
