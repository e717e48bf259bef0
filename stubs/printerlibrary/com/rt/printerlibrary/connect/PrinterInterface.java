// Stand-in for the printer maker's SDK, which no registry serves: one RFCOMM (serial port profile) connection to a Bluetooth printer.
package com.rt.printerlibrary.connect;

import android.bluetooth.BluetoothSocket;

import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PrinterInterface {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothEdrConfigBean config;
    private BluetoothSocket socket;
    private boolean closed;

    public void setConfigObject(Object config) {
        this.config = (BluetoothEdrConfigBean) config;
    }

    /** Blocks until the printer answers; call it off the main thread. */
    public InputStream open() throws IOException {
        BluetoothSocket opened = config.mBluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
        synchronized (this) {
            if (closed) throw new IOException("Connection closed");
            socket = opened;
        }
        opened.connect();
        return opened.getInputStream();
    }

    public void write(byte[] data) throws IOException {
        BluetoothSocket current;
        synchronized (this) {
            if (closed || socket == null) throw new IOException("Printer is not connected");
            current = socket;
        }
        OutputStream out = current.getOutputStream();
        out.write(data);
        out.flush();
    }

    /** Closes the socket; true only for the call that closed it, so a loss is reported once. */
    public synchronized boolean close() {
        if (closed) return false;
        closed = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }
}
