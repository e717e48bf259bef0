/*
 * Stand-in for the phone's Bluetooth stack (with Robolectric's BluetoothDevice): every RFCOMM
 * socket that the app opens is handed to the StandInPrinter paired at that address, or fails to
 * connect as Android does when no device answers.
 */
package com.alvetia.posprint.host;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

@Implements(BluetoothDevice.class)
public class PrinterDevice extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Robolectric's own gives one socket for every device; a printer needs one a connection.
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT permission");
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (!StandInPrinter.answer(device.getAddress(), socket)) {
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
        }
        return socket;
    }
}
