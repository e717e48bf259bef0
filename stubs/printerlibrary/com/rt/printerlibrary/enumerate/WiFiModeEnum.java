// Stand-in for the printer maker's SDK, which no registry serves: a network printer's Wi-Fi role, access point or station.
package com.rt.printerlibrary.enumerate;

public enum WiFiModeEnum {
    AP,
    STA
}
