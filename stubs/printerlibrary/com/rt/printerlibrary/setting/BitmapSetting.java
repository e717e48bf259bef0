// Stand-in for the printer maker's SDK, which no registry serves: how a bitmap is printed and how wide it may be, in dots.
package com.rt.printerlibrary.setting;

import com.rt.printerlibrary.enumerate.BmpPrintMode;

public class BitmapSetting {
    private BmpPrintMode bmpPrintMode = BmpPrintMode.MODE_SINGLE_FAST;
    private int limitWidth = 576;

    public void setBmpPrintMode(BmpPrintMode mode) {
        this.bmpPrintMode = mode;
    }

    public void setBimtapLimitWidth(int dots) {
        this.limitWidth = dots;
    }

    public int getBimtapLimitWidth() {
        return limitWidth;
    }
}
