// Stand-in for the printer maker's SDK, which no registry serves: the states a printer connection passes through.
package com.rt.printerlibrary.enumerate;

public enum ConnectStateEnum {
    NoConnect,
    Connecting,
    Connected
}
