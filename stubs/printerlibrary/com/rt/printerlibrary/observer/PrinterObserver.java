// Stand-in for the printer maker's SDK, which no registry serves: told of every connection's state (1 connected, 0 lost) and of what printers send back.
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

public interface PrinterObserver {
    void printerObserverCallback(PrinterInterface printerInterface, int state);

    void printerReadMsgCallback(PrinterInterface printerInterface, byte[] data);
}
