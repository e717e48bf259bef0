// Stand-in for the printer maker's SDK, which no registry serves: a status report decoded by RTPrinter.
package com.rt.printerlibrary.bean;

public class PrinterStatusBean {
    public boolean blNoPaper;
    public boolean blLidOpened;
    public boolean blOverHeated;
    public boolean blPrintReady;
    public boolean blPrinting;
    public boolean blPrintSucc;
}
