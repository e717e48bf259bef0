// Stand-in for the printer maker's SDK, which no registry serves: makes ESC/POS command builders.
package com.rt.printerlibrary.cmd;

public class EscFactory {
    public EscCmd create() {
        return new EscCmd();
    }
}
