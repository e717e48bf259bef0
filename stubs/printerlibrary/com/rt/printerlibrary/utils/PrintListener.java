// Stand-in for the printer maker's SDK, which no registry serves: told of each status that the printer reports, on the SDK's threads.
package com.rt.printerlibrary.utils;

import com.rt.printerlibrary.bean.PrinterStatusBean;

public interface PrintListener {
    void onPrinterStatus(PrinterStatusBean status);
}
