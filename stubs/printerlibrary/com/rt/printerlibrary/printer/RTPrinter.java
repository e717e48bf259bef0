/*
 * Stand-in for the printer maker's SDK, which no registry serves: a thermal printer reached through a PrinterInterface. Connecting, writing and reading run
 * on the printer's own threads, and every event goes to the ConnectListener and to each
 * PrinterObserver (state 1 connected, 0 lost).
 *
 * What the printer sends back is ESC/POS automatic status back: four bytes, the first of the form
 * 0xx1xx00 and the others 0xx0xxxx. Decoded into PrinterStatusBean:
 *   byte 1 bit 5 (0x20) cover open          -> blLidOpened
 *   byte 1 bit 3 (0x08) offline             -> not blPrintReady
 *   byte 2 bit 5 (0x20) auto-recoverable error (head overheated) -> blOverHeated
 *   byte 2 bit 3 (0x08) unrecoverable error -> not blPrintReady
 *   byte 3 bits 2-3 (0x0C) paper end        -> blNoPaper
 * blPrintReady is set when none of these bits is; this status has no bits for blPrinting and
 * blPrintSucc, which stay false.
 */
package com.rt.printerlibrary.printer;

import com.rt.printerlibrary.bean.PrinterStatusBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.utils.ConnectListener;
import com.rt.printerlibrary.utils.PrintListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RTPrinter<T> {
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "printer-write");
        thread.setDaemon(true);
        return thread;
    });
    private volatile PrinterInterface printerInterface;
    private volatile ConnectStateEnum state = ConnectStateEnum.NoConnect;
    private volatile ConnectListener connectListener;
    private volatile PrintListener printListener;

    public void setPrinterInterface(PrinterInterface printerInterface) {
        this.printerInterface = printerInterface;
    }

    public PrinterInterface getPrinterInterface() {
        return printerInterface;
    }

    public void setConnectListener(ConnectListener listener) {
        this.connectListener = listener;
    }

    public void setPrintListener(PrintListener listener) {
        this.printListener = listener;
    }

    public ConnectStateEnum getConnectState() {
        return state;
    }

    public void connect(T config) {
        PrinterInterface connection = printerInterface;
        connection.setConfigObject(config);
        state = ConnectStateEnum.Connecting;
        Thread thread = new Thread(() -> run(connection), "printer-connect");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(PrinterInterface connection) {
        InputStream in;
        try {
            in = connection.open();
        } catch (IOException | RuntimeException error) {
            lost(connection);
            return;
        }
        if (connection == printerInterface) state = ConnectStateEnum.Connected;
        ConnectListener listener = connectListener;
        if (listener != null) listener.onPrinterConnected(connection);
        PrinterObserverManager.getInstance().stateChanged(connection, 1);
        byte[] buffer = new byte[256];
        try {
            int read;
            while ((read = in.read(buffer)) > 0) {
                byte[] data = Arrays.copyOf(buffer, read);
                PrinterObserverManager.getInstance().readMsg(connection, data);
                for (int i = 0; i + 4 <= read; i++) {
                    if ((data[i] & 0x93) != 0x10 || ((data[i + 1] | data[i + 2] | data[i + 3]) & 0x90) != 0) continue;
                    PrinterStatusBean status = new PrinterStatusBean();
                    status.blLidOpened = (data[i] & 0x20) != 0;
                    status.blOverHeated = (data[i + 1] & 0x20) != 0;
                    status.blNoPaper = (data[i + 2] & 0x0C) != 0;
                    status.blPrintReady = (data[i] & 0x28) == 0 && (data[i + 1] & 0x28) == 0
                            && !status.blNoPaper;
                    PrintListener print = printListener;
                    if (print != null) print.onPrinterStatus(status);
                    i += 3;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        lost(connection);
    }

    public void writeMsgAsync(byte[] data) {
        PrinterInterface connection = printerInterface;
        writer.execute(() -> {
            try {
                connection.write(data);
            } catch (IOException | RuntimeException error) {
                lost(connection);
                return;
            }
            ConnectListener listener = connectListener;
            if (listener != null) listener.onPrinterWritecompletion(connection);
        });
    }

    public void disConnect() {
        PrinterInterface connection = printerInterface;
        if (connection != null) lost(connection);
    }

    /** Closes the connection and reports it once, whether it was lost or closed on request. */
    private void lost(PrinterInterface connection) {
        if (!connection.close()) return;
        if (connection == printerInterface) state = ConnectStateEnum.NoConnect;
        ConnectListener listener = connectListener;
        if (listener != null) listener.onPrinterDisconnect(connection);
        PrinterObserverManager.getInstance().stateChanged(connection, 0);
    }
}
