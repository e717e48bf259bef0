/*
 * Calls ReceiptBitmapRenderer and NativePrinterBridge.selectPairedPrinter directly, without
 * launching an activity, to fix the bitmap's width, growth, margins and null handling, the date
 * conversion, and which paired device is picked. The device helper builds a named Bluetooth device
 * for an address, and paired keeps devices in the order given.
 */
package com.alvetia.posprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The rules that printing an invoice rests on: the receipt, its date, and the printer choice. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {
    @Test
    public void receiptIsPrinterWideAndGrowsWithItsRows() throws Exception {
        JSONObject invoice = new JSONObject("{\"invoice_number\":\"INV-1\",\"car_no\":\"12\","
                + "\"lines\":[{\"item_name\":\"Oil\",\"quantity\":\"x\"},7]}");
        Bitmap one = ReceiptBitmapRenderer.render(invoice, false);
        assertEquals(576, one.getWidth());
        invoice.getJSONArray("lines").put(new JSONObject("{\"item_name\":\"Wash\",\"quantity\":2}"));
        assertTrue(ReceiptBitmapRenderer.render(invoice, false).getHeight() > one.getHeight());
        // Dark text lies within the 18-dot side margins.
        int dark = 0;
        for (int y = 0; y < one.getHeight(); y++) {
            for (int x = 0; x < 576; x++) {
                // The low byte is the blue channel, and a value under 128 counts as dark.
                if ((one.getPixel(x, y) & 0xff) < 128) {
                    dark++;
                    // The range 17..558 allows one dot of slack on each side of the 18-dot
                    // margins, since 576 - 18 = 558.
                    assertTrue(x >= 17 && x <= 558);
                }
            }
        }
        // Requiring this many dark pixels proves the text was actually drawn.
        assertTrue(dark > 1000);
        // Fields sent as JSON null print as if they were missing, so no car row and no "null".
        assertTrue(ReceiptBitmapRenderer.render(new JSONObject("{\"invoice_number\":null,\"created_at\":null,"
                + "\"car_no\":null,\"customer_snapshot\":{\"fullname\":null},\"lines\":[{\"item_name\":null}]}"), false)
                .sameAs(ReceiptBitmapRenderer.render(new JSONObject("{\"lines\":[{}]}"), false)));
    }

    @Test
    public void receiptDatesAreShownInAmmanTime() {
        // A time in UTC gains three hours: 09:30Z shows as 12:30.
        assertEquals("16/12/2026 12:30", ReceiptBitmapRenderer.formatReceiptDate("2026-12-16T09:30:00Z"));
        assertEquals("16/12/2026 09:30", ReceiptBitmapRenderer.formatReceiptDate("2026-12-16T09:30+03:00"));
        // 22:30:59.5 at -01:00 is 23:30:59.5 UTC, which becomes 02:30 the next day; seconds are
        // dropped.
        assertEquals("17/12/2026 02:30", ReceiptBitmapRenderer.formatReceiptDate("2026-12-16 22:30:59.5-0100"));
        // A time without an offset is taken as Amman time and left unchanged.
        assertEquals("16/12/2026 23:30", ReceiptBitmapRenderer.formatReceiptDate("2026-12-16T23:30"));
        // Input that cannot be parsed, such as month 13 or plain words, is returned as given.
        assertEquals("2026-13-16T09:30:00Z", ReceiptBitmapRenderer.formatReceiptDate("2026-13-16T09:30:00Z"));
        assertEquals("yesterday", ReceiptBitmapRenderer.formatReceiptDate("yesterday"));
    }

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static Set<BluetoothDevice> paired(BluetoothDevice... devices) {
        return new LinkedHashSet<>(java.util.Arrays.asList(devices));
    }

    @Test
    public void pairedPrinterIsTheSavedOneOrTheOnlySupportedModel() {
        BluetoothDevice speaker = device("Speaker", "00:00:00:00:00:0A");
        BluetoothDevice rpp = device("RPP320", "00:00:00:00:00:01");
        // The saved address matches regardless of case ("0a" versus "0A"). It wins even though the
        // speaker is no printer model and an RPP320 is also paired.
        assertSame(speaker, NativePrinterBridge.selectPairedPrinter(paired(rpp, speaker), "00:00:00:00:00:0a"));
        // Model names match after trimming and ignoring case, with an optional XP prefix, any
        // separator, and a suffix after _ or -.
        for (String name : new String[] {"RPP320", " rpp320_b ", "XP-P326B_01", "P326B", "xp p326b", "XP_P326B-2"}) {
            BluetoothDevice printer = device(name, "00:00:00:00:00:02");
            assertSame(name, printer, NativePrinterBridge.selectPairedPrinter(
                    paired(speaker, device(null, "00:00:00:00:00:03"), printer), ""));
        }
        for (String name : new String[] {"RPP3200", "XP-P326BX", "XPP326 B", "MY RPP320"}) {
            assertNull(name, NativePrinterBridge.selectPairedPrinter(paired(device(name, "00:00:00:00:00:02")), ""));
        }
        try {
            // A saved address that is not paired falls back to matching model names, and two
            // matches throw.
            NativePrinterBridge.selectPairedPrinter(paired(rpp, device("P326B", "00:00:00:00:00:02")), "00:00:00:00:00:09");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("MULTIPLE_PAIRED_PRINTERS", expected.getMessage());
        }
    }
}
