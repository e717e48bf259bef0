/*
 * The start: runs PosLauncherActivity or PrinterTestActivity on the stand-in Device under
 * Robolectric, one script line at a time, printing what the app shows. Usage, through ./start:
 * Start pos|printer-test SCRIPT.
 */
package com.alvetia.posprint.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * JUnitCore runs this under Robolectric so that the shadows apply. Each script line goes to
 * Device, and a line that is neither blank nor a comment is echoed first.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: ./start pos|printer-test SCRIPT");
            System.exit(2);
        }
        System.setProperty("start.app", args[0]);
        System.setProperty("start.script", args[1]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device(System.getProperty("start.app"), System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script")),
                StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) System.out.println("> " + line.trim());
            device.run(line);
        }
    }
}
