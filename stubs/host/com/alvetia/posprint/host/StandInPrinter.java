/*
 * Stand-in for the Bluetooth receipt printer, which can't be had here. Each paired address has
 * one; it answers the app's RFCOMM socket, reads the ESC/POS stream, saves each GS v 0 raster as
 * a PNG under target/printed/ and tells "printed: PATH WxH on NAME". It reports its state as ESC/POS
 * automatic status back, the 4 bytes that the SDK replacement decodes, on connect and whenever
 * the state changes. A printer that is not "ok" takes no data, as one that cannot print.
 */
package com.alvetia.posprint.host;

import android.bluetooth.BluetoothSocket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

/**
 * Each paired address has one printer, and each socket it answers is served on its own daemon
 * thread. A single static mode holds the state of every printer. setMode wakes waiting loops and
 * sends the status bytes to every open link. Unlike a real ESC/POS printer, it sends status
 * unasked and ignores text and every command but ESC and GS v 0.
 */
public final class StandInPrinter {
    static final Map<String, String> STATUS = Map.of(
            "ok", "10000000", "paper-out", "10000C00", "cover-open", "30000000",
            "overheated", "10200000", "offline", "18000000", "silent", "");
    static final Map<String, StandInPrinter> PAIRED = new ConcurrentHashMap<>();
    private static final AtomicInteger PRINTED = new AtomicInteger();
    static volatile Consumer<String> sink = line -> {};
    static volatile String mode = "ok";
    /** Every byte that the printers took, in order. */
    public static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

    private final List<OutputStream> links = new CopyOnWriteArrayList<>();
    private final String name;

    StandInPrinter(String name) {
        this.name = name;
    }

    static boolean answer(String address, BluetoothSocket socket) {
        StandInPrinter printer = address == null ? null : PAIRED.get(address.toUpperCase());
        if (printer == null) return false;
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread thread = new Thread(() -> printer.serve(shadow), "stand-in-printer");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    static void setMode(String newMode) {
        if (!STATUS.containsKey(newMode)) throw new IllegalArgumentException("printer " + newMode);
        synchronized (StandInPrinter.class) {
            mode = newMode;
            StandInPrinter.class.notifyAll();
        }
        for (StandInPrinter printer : PAIRED.values()) {
            for (OutputStream link : printer.links) report(link);
        }
    }

    private static void report(OutputStream link) {
        String hex = STATUS.get(mode);
        if (hex.isEmpty()) return;
        byte[] status = new byte[hex.length() / 2];
        for (int i = 0; i < status.length; i++) {
            status[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            link.write(status);
            link.flush();
        } catch (IOException ignored) {
        }
    }

    private static void awaitReady() throws InterruptedException {
        synchronized (StandInPrinter.class) {
            while (!"ok".equals(mode)) StandInPrinter.class.wait();
        }
    }

    private void serve(ShadowBluetoothSocket socket) {
        OutputStream link = socket.getInputStreamFeeder();
        links.add(link);
        report(link);
        try (DataInputStream in = new DataInputStream(new FilterInputStream(socket.getOutputStreamSink()) {
            @Override
            public int read() throws IOException {
                int read = super.read();
                if (read >= 0) RECEIVED.write(read);
                return read;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                if (read > 0) RECEIVED.write(buffer, offset, read);
                return read;
            }
        })) {
            while (true) {
                awaitReady();
                // awaitReady blocks before each command while mode is not ok, so the app's bytes
                // stay unread. In silent mode the printer also reports nothing.
                int command = in.readUnsignedByte();
                if (command == 0x1B) {
                    // ESC @ takes no argument, ESC a takes one.
                    if (in.readUnsignedByte() == 'a') in.readUnsignedByte();
                } else if (command == 0x1D && in.readUnsignedByte() == 'v' && in.readUnsignedByte() == '0') {
                    in.readUnsignedByte();
                    int rowBytes = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    int rows = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] dots = new byte[rowBytes * rows];
                    in.readFully(dots);
                    save(rowBytes * 8, rows, dots);
                }
            }
        } catch (IOException | InterruptedException ended) {
            links.remove(link);
        }
    }

    private void save(int width, int height, byte[] dots) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dot = (dots[y * (width / 8) + x / 8] & (0x80 >> (x % 8))) != 0;
                image.getRaster().setSample(x, y, 0, dot ? 0 : 255);
            }
        }
        File out = new File(System.getProperty("user.dir"), "target/printed/receipt-"
                + PRINTED.incrementAndGet() + ".png");
        out.getParentFile().mkdirs();
        ImageIO.write(image, "png", out);
        sink.accept("printed: " + out.getPath() + " " + width + "x" + height + " on " + name);
    }
}
