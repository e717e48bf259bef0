// Stand-in for the printer maker's SDK, which no registry serves: the process-wide list of PrinterObservers.
package com.rt.printerlibrary.observer;

import com.rt.printerlibrary.connect.PrinterInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrinterObserverManager {
    private static final PrinterObserverManager INSTANCE = new PrinterObserverManager();
    private final List<PrinterObserver> observers = new CopyOnWriteArrayList<>();

    private PrinterObserverManager() {}

    public static PrinterObserverManager getInstance() {
        return INSTANCE;
    }

    public void add(PrinterObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void remove(PrinterObserver observer) {
        observers.remove(observer);
    }

    public void stateChanged(PrinterInterface printerInterface, int state) {
        for (PrinterObserver observer : observers) observer.printerObserverCallback(printerInterface, state);
    }

    public void readMsg(PrinterInterface printerInterface, byte[] data) {
        for (PrinterObserver observer : observers) observer.printerReadMsgCallback(printerInterface, data);
    }
}
