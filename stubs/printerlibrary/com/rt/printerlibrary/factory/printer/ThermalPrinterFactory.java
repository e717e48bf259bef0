// Stand-in for the printer maker's SDK, which no registry serves: makes thermal (ESC/POS) printers.
package com.rt.printerlibrary.factory.printer;

import com.rt.printerlibrary.printer.RTPrinter;

public class ThermalPrinterFactory {
    public RTPrinter<Object> create() {
        return new RTPrinter<>();
    }
}
