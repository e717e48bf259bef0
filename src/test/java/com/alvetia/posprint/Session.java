package com.alvetia.posprint;

import com.alvetia.posprint.host.Device;

import java.util.ArrayList;
import java.util.List;

/** One app on the stand-in device, driven by script lines as ./start drives it. */
final class Session {
    final List<String> out = new ArrayList<>();
    final Device device;

    Session(String app) throws Exception {
        device = new Device(app, out::add);
    }

    /** Runs the lines and returns what the device printed for them. */
    List<String> run(String... lines) throws Exception {
        out.clear();
        for (String line : lines) device.run(line);
        return new ArrayList<>(out);
    }

    static String print(String requestId, String extra) {
        return "post {\"version\":1,\"action\":\"print_invoice\",\"request_id\":\"" + requestId
                + "\",\"client_uuid\":\"c1\",\"invoice\":{\"client_uuid\":\"c1\",\"invoice_number\":\"INV-7\""
                + extra + "}}";
    }
}
