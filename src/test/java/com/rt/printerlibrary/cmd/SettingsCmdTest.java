/*
 * Fixes the exact bytes that SettingsCmd builds for DHCP, static IP and Wi-Fi settings. The format
 * depends on the device type argument (0 to 3) and, for Wi-Fi, on the network's capabilities
 * string and mode. The bytes helper narrows ints so values above 127, such as 192 or 255, can be
 * written plainly. The network helper builds a ScanResult with only SSID and capabilities set.
 */
package com.rt.printerlibrary.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.net.wifi.ScanResult;

import com.rt.printerlibrary.enumerate.WiFiModeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsCmdTest {
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void dhcpCommandFollowsTheDeviceType() {
        // Types 1 and 2 get the same frame, which starts 0x1F 0x1B 0x1A.
        byte[] label = bytes(0x1F, 0x1B, 0x1A, 0x06, 0x02, 0x01, 0x01);
        assertArrayEquals(label, SettingsCmd.setDhcp(true, 1));
        assertArrayEquals(label, SettingsCmd.setDhcp(true, 2));
        // With DHCP off, types 3 and 0 get different short commands.
        assertArrayEquals(bytes(0x1F, 0x6E, 0x00), SettingsCmd.setDhcp(false, 3));
        assertArrayEquals(bytes(0x1F, 0x62, 0x44, 0x00), SettingsCmd.setDhcp(false, 0));
    }

    @Test
    public void staticIpCommandFollowsTheDeviceType() {
        // Type 0 sends three commands: the address after 0x1F 0x69, the mask after 0x1F 0x25 0,
        // and the gateway after 0x1F 0x25 1.
        assertArrayEquals(bytes(0x1F, 0x69, 192, 168, 1, 50, 0x1F, 0x25, 0, 255, 255, 255, 0, 0x1F, 0x25, 1,
                192, 168, 1, 1), SettingsCmd.setStaticIp("192.168.1.50", "255.255.255.0", "192.168.1.1", 0));
        // Types 1 and 2 again share one frame, with address, mask and gateway following 0x06 0x03
        // 0x0E.
        byte[] label = bytes(0x1F, 0x1B, 0x1A, 0x06, 0x03, 0x0E, 10, 0, 0, 9, 255, 0, 0, 0, 10, 0, 0, 1, 0x8C, 0x23);
        assertArrayEquals(label, SettingsCmd.setStaticIp("10.0.0.9", "255.0.0.0", "10.0.0.1", 1));
        assertArrayEquals(label, SettingsCmd.setStaticIp("10.0.0.9", "255.0.0.0", "10.0.0.1", 2));
        // Type 3 puts the address, eight zero bytes, the gateway, the mask and the gateway again
        // after 0x1F 0x4E.
        assertArrayEquals(bytes(0x1F, 0x4E, 10, 0, 0, 9, 0, 0, 0, 0, 0, 0, 10, 0, 0, 1, 255, 0, 0, 0, 10, 0, 0, 1,
                0x26, 0x48), SettingsCmd.setStaticIp("10.0.0.9", "255.0.0.0", "10.0.0.1", 3));
        // An address with only three parts gives an empty array for every type.
        for (int type = 0; type <= 3; type++) {
            assertArrayEquals(new byte[0], SettingsCmd.setStaticIp("10.0.9", "255.0.0.0", "10.0.0.1", type));
        }
    }

    @Test
    public void wifiCommandCarriesTheNetworksSecurity() {
        // After 0x1F 0x77 come the SSID length and bytes, two bytes taken from the capabilities,
        // the password length and bytes, then 1 for AP or 0 for STA. An open network with a null
        // password gives 0, 0, length 0.
        assertArrayEquals(bytes(0x1F, 0x77, 4, 'S', 'h', 'o', 'p', 0, 0, 0, 1),
                SettingsCmd.setWifiParam(network("Shop", "[ESS]"), null, WiFiModeEnum.AP));
        // WPA2 with CCMP gives 3, 1, while WPA with TKIP gives 2, 2.
        assertArrayEquals(bytes(0x1F, 0x77, 4, 'S', 'h', 'o', 'p', 3, 1, 3, 'p', 'w', '1', 0),
                SettingsCmd.setWifiParam(network("Shop", "[WPA2-PSK-CCMP][ESS]"), "pw1", WiFiModeEnum.STA));
        assertArrayEquals(bytes(0x1F, 0x77, 4, 'S', 'h', 'o', 'p', 2, 2, 3, 'p', 'w', '1', 0),
                SettingsCmd.setWifiParam(network("Shop", "[WPA-PSK-TKIP][ESS]"), "pw1", WiFiModeEnum.STA));
        assertArrayEquals(bytes(0x1F, 0x77, 4, 'S', 'h', 'o', 'p', 0, 1, 3, 'p', 'w', '1', 1),
                SettingsCmd.setWifiParam(network("Shop", "[WEP]"), "pw1", WiFiModeEnum.AP));
        // A secured network without a password, or an empty SSID, gives null instead of a command.
        assertNull(SettingsCmd.setWifiParam(network("Shop", "[WPA2-PSK-CCMP]"), null, WiFiModeEnum.AP));
        assertNull(SettingsCmd.setWifiParam(network("", "[ESS]"), "pw1", WiFiModeEnum.AP));
        // The label form for the same network uses a different layout, with the password bytes at
        // the end.
        assertArrayEquals(bytes(0x1F, 0x1B, 0x1A, 9, 0, 12, 4, 3, 1, 3, 1, 'S', 'h', 'o', 'p', 'p', 'w', '1'),
                SettingsCmd.setWifiParamLabel(network("Shop", "[WPA2-PSK-CCMP]"), "pw1", WiFiModeEnum.AP));
    }
}
