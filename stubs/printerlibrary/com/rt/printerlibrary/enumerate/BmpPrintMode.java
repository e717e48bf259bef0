// Stand-in for the printer maker's SDK, which no registry serves: how a bitmap is sent; single-colour raster (GS v 0).
package com.rt.printerlibrary.enumerate;

public enum BmpPrintMode {
    MODE_SINGLE_FAST
}
