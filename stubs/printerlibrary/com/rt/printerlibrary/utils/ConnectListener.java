// Stand-in for the printer maker's SDK, which no registry serves: told of one printer's connection events, on the SDK's threads.
package com.rt.printerlibrary.utils;

public interface ConnectListener {
    void onPrinterConnected(Object connection);

    void onPrinterDisconnect(Object connection);

    void onPrinterWritecompletion(Object connection);
}
