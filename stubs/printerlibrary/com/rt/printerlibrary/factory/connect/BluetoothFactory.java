// Stand-in for the printer maker's SDK, which no registry serves: makes Bluetooth printer connections.
package com.rt.printerlibrary.factory.connect;

import com.rt.printerlibrary.connect.PrinterInterface;

public class BluetoothFactory {
    public PrinterInterface create() {
        return new PrinterInterface();
    }
}
