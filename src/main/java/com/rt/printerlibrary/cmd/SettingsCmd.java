/*
 * Builds the byte commands that set a printer's network options: DHCP on or off, a static IP with
 * mask and gateway, and WiFi credentials taken from an Android ScanResult. Every method is static
 * and the class keeps no state, so each call returns a new array. The overloads that take an int
 * type choose the byte format: 3 selects the EposNet layout, 1 and 2 the label layout, and any
 * other value the default one. For WiFi, parseCapabilities turns the scan's capabilities text into
 * an EncryptionInfo, and its wifiType decides which builder lays out SSID, password and mode
 * bytes.
 */
package com.rt.printerlibrary.cmd;

import android.net.wifi.ScanResult;

import com.rt.printerlibrary.enumerate.WiFiModeEnum;

public class SettingsCmd {

    /**
     * Wifi type codes; 0 is also EncryptionInfo's default, which setWifiParam takes to mean a
     * network needing only the SSID.
     */
    public static final int WIFI_TYPE_OPEN = 0;
    public static final int WIFI_TYPE_WPA = 1;
    public static final int WIFI_TYPE_WEP = 2;

    /**
     * For WPA networks the chosen value is written as a byte as it is; for WEP only OPEN or SHARE
     * is chosen and buildSsidPasswordCmd turns it into a two-byte flag.
     */
    public static final int WPA_TYPE_OPEN = 0;
    public static final int WPA_TYPE_SHARE = 1;
    public static final int WPA_TYPE_WPA_PSK = 2;
    public static final int WPA_TYPE_WPA2_PSK = 3;

    /**
     * NONE stays in place for open and WEP networks, because parseCapabilities sets the encryption
     * byte only in its two WPA branches.
     */
    public static final int ENCRYPT_TYPE_NONE = 0;
    public static final int ENCRYPT_TYPE_AES = 1;
    public static final int ENCRYPT_TYPE_TKIP = 2;

    /**
     * AP mode maps to 1, every other mode to 0
     */
    private static byte modeToByte(WiFiModeEnum mode) {
        // A null mode throws NullPointerException here, since a switch on an enum reads its
        // ordinal.
        switch (mode) {
            case AP:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Parse ScanResult capabilities into wifiType / wpaType / encryptType
     */
    private static EncryptionInfo parseCapabilities(String capabilities) {
        // WPA2-PSK is tested first, so a mixed scan entry such as
        // "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" gives wifiType 1 and wpaType 3. Because TKIP
        // appears anywhere in that text, it also gives encryptType 2. A null capabilities string
        // throws NullPointerException on the first contains call.
        EncryptionInfo info = new EncryptionInfo();
        if (capabilities.contains("WPA2-PSK")) {
            info.wifiType = WIFI_TYPE_WPA;
            info.wpaType = WPA_TYPE_WPA2_PSK;
            info.encryptType = (byte) (capabilities.contains("TKIP") ? ENCRYPT_TYPE_TKIP : ENCRYPT_TYPE_AES);
        } else if (capabilities.contains("WPA-PSK")) {
            info.wifiType = WIFI_TYPE_WPA;
            info.wpaType = WPA_TYPE_WPA_PSK;
            info.encryptType = (byte) (capabilities.contains("TKIP") ? ENCRYPT_TYPE_TKIP : ENCRYPT_TYPE_AES);
        } else if (capabilities.contains("WEP")) {
            info.wifiType = WIFI_TYPE_WEP;
            info.wpaType = (byte) (capabilities.contains("SHARE") ? WPA_TYPE_SHARE : WPA_TYPE_OPEN);
        }
        // default: WIFI_TYPE_OPEN (0)
        return info;
    }

    /**
     * Build SSID-only command (open network, no password)
     */
    private static byte[] buildSsidCmd(String ssid, byte apMode) {
        // The size is SSID length plus 7: two header bytes, one length byte, three zero bytes and
        // one mode byte. For SSID "ab" the result is 1F 77 02 61 62 00 00 00 followed by the mode
        // byte, 9 bytes in all.
        byte[] bytes = new byte[ssid.length() + 7];
        bytes[0] = 0x1F;
        bytes[1] = 0x77;
        // The length is a char count kept in one byte, and each char keeps only its low 8 bits, so
        // this layout holds only SSIDs of single-byte characters up to 255 long.
        bytes[2] = (byte) ssid.length();
        int i = 3;
        for (int index = 0; index < ssid.length(); ++index) {
            bytes[i++] = (byte) ssid.charAt(index);
        }
        bytes[i++] = 0x00;
        bytes[i++] = 0x00;
        bytes[i++] = 0x00;
        if (apMode == 0) {
            bytes[i] = 0x00;
        } else {
            bytes[i] = 0x01;
        }

        return bytes;
    }

    /**
     * Build SSID + password command (WEP, no encryption type byte)
     */
    private static byte[] buildSsidPasswordCmd(String ssid, String password, byte apMode, byte openFlag) {
        // The size is SSID plus password plus 7, which is the buildSsidCmd layout with the three
        // zero bytes replaced by the flag pair and the password length byte, and with the password
        // bytes added.
        byte[] bytes = new byte[ssid.length() + 6 + password.length() + 1];
        bytes[0] = 0x1F;
        bytes[1] = 0x77;
        bytes[2] = (byte) ssid.length();
        int i = 3;
        for (int index = 0; index < ssid.length(); ++index) {
            bytes[i++] = (byte) ssid.charAt(index);
        }
        // setWifiParam passes wpaType here, so WEP open (0) writes 00 01 and WEP shared (1) writes
        // 01 00. A null password throws NullPointerException, which setWifiParam catches, so it
        // returns null.
        if (openFlag == 0) {
            bytes[i++] = 0x00;
            bytes[i++] = 0x01;
        } else {
            bytes[i++] = 0x01;
            bytes[i++] = 0x00;
        }
        bytes[i++] = (byte) password.length();
        for (int index = 0; index < password.length(); ++index) {
            bytes[i++] = (byte) password.charAt(index);
        }
        if (apMode == 0) {
            bytes[i] = 0x00;
        } else {
            bytes[i] = 0x01;
        }

        return bytes;
    }

    /**
     * Build full WiFi command with WPA type and encryption type
     */
    private static byte[] buildWifiCmd(String ssid, String password, byte apMode, byte type, byte encrypt) {
        // The layout is header, SSID length, SSID, type, encryption, password length, password,
        // then mode. For SSID "ab", password "1234" and WPA2 with AES, it gives 1F 77 02 61 62 03
        // 01 04 31 32 33 34 followed by the mode byte, 13 bytes.
        byte[] bytes = new byte[ssid.length() + 6 + password.length() + 1];
        bytes[0] = 0x1F;
        bytes[1] = 0x77;
        bytes[2] = (byte) ssid.length();
        int i = 3;
        for (int index = 0; index < ssid.length(); ++index) {
            bytes[i++] = (byte) ssid.charAt(index);
        }
        bytes[i++] = type;
        bytes[i++] = encrypt;
        bytes[i++] = (byte) password.length();
        for (int index = 0; index < password.length(); ++index) {
            bytes[i++] = (byte) password.charAt(index);
        }
        if (apMode == 0) {
            bytes[i] = 0x00;
        } else {
            bytes[i] = 0x01;
        }

        return bytes;
    }

    /**
     * Build label printer WiFi command; byte 5 holds the payload length.
     * The wifiType argument is not written into the command.
     */
    private static byte[] buildWifiLabelCmd(String ssid, String password, byte wifiType, byte type, byte encrypt, int apMode) {
        // The count in byte 5 covers everything after it: five fixed bytes plus the SSID and
        // password. For SSID "ab" and password "1234", length is 11 and the array is 17 bytes. The
        // SSID fills indexes 11 and 12, and the password fills 13 to 16.
        int length = 3 + 2 + ssid.length() + password.length();
        byte[] bytes = new byte[6 + length];
        bytes[0] = 0x1F;
        bytes[1] = 0x1B;
        bytes[2] = 0x1A;
        bytes[3] = 9;
        bytes[4] = 0;
        // A payload over 127 bytes is stored as a negative byte, and one over 255 wraps around, so
        // the count is only exact up to 255.
        bytes[5] = (byte) length;
        bytes[6] = (byte) ssid.length();
        bytes[7] = (byte) password.length();
        bytes[8] = (byte) apMode;
        bytes[9] = type;
        bytes[10] = encrypt;
        int i = 11;
        for (int index = 0; index < ssid.length(); ++index) {
            bytes[i++] = (byte) ssid.charAt(index);
        }
        for (int index = 0; index < password.length(); ++index) {
            bytes[i++] = (byte) password.charAt(index);
        }
        return bytes;
    }

    /**
     * Build static IP command for device type 1
     */
    private static byte[] buildStaticIpCmd(String ip, String mask, String gateway) {
        // A string that splits into fewer than four parts gives an empty array, and any parts past
        // the fourth are ignored. A trailing dot, as in "1.2.3.", leaves three parts because split
        // drops trailing empty strings.
        byte[] data = new byte[20];
        String[] ipStr = ip.split("\\.");
        String[] maskStr = mask.split("\\.");
        String[] gatewayStr = gateway.split("\\.");
        if (ipStr.length < 4 || maskStr.length < 4 || gatewayStr.length < 4) return new byte[0];
        data[0] = 0x1F;
        data[1] = 0x1B;
        data[2] = 0x1A;
        data[3] = 0x06;
        data[4] = 0x03;
        data[5] = 0x0E;
        // parseShort throws NumberFormatException on a part that is not a number. The cast keeps
        // the low 8 bits, so 192 is stored as 0xC0 and 256 becomes 0x00.
        data[6] = (byte) Short.parseShort(ipStr[0]);
        data[7] = (byte) Short.parseShort(ipStr[1]);
        data[8] = (byte) Short.parseShort(ipStr[2]);
        data[9] = (byte) Short.parseShort(ipStr[3]);
        data[10] = (byte) Short.parseShort(maskStr[0]);
        data[11] = (byte) Short.parseShort(maskStr[1]);
        data[12] = (byte) Short.parseShort(maskStr[2]);
        data[13] = (byte) Short.parseShort(maskStr[3]);
        data[14] = (byte) Short.parseShort(gatewayStr[0]);
        data[15] = (byte) Short.parseShort(gatewayStr[1]);
        data[16] = (byte) Short.parseShort(gatewayStr[2]);
        data[17] = (byte) Short.parseShort(gatewayStr[3]);
        data[18] = (byte) 0x8C;
        data[19] = 0x23;
        return data;
    }

    /**
     * Build static IP command for device type 2 (label)
     */
    private static byte[] buildStaticIpLabelCmd(String ip, String mask, String gateway) {
        // This layout writes exactly the same 20 bytes as buildStaticIpCmd, so types 1 and 2 of
        // setStaticIp send identical commands.
        byte[] data = new byte[20];
        String[] ipStr = ip.split("\\.");
        String[] maskStr = mask.split("\\.");
        String[] gatewayStr = gateway.split("\\.");
        if (ipStr.length < 4 || maskStr.length < 4 || gatewayStr.length < 4) return new byte[0];
        data[0] = 0x1F;
        data[1] = 0x1B;
        data[2] = 0x1A;
        data[3] = 0x06;
        data[4] = 0x03;
        data[5] = 0x0E;
        data[6] = (byte) Short.parseShort(ipStr[0]);
        data[7] = (byte) Short.parseShort(ipStr[1]);
        data[8] = (byte) Short.parseShort(ipStr[2]);
        data[9] = (byte) Short.parseShort(ipStr[3]);
        data[10] = (byte) Short.parseShort(maskStr[0]);
        data[11] = (byte) Short.parseShort(maskStr[1]);
        data[12] = (byte) Short.parseShort(maskStr[2]);
        data[13] = (byte) Short.parseShort(maskStr[3]);
        data[14] = (byte) Short.parseShort(gatewayStr[0]);
        data[15] = (byte) Short.parseShort(gatewayStr[1]);
        data[16] = (byte) Short.parseShort(gatewayStr[2]);
        data[17] = (byte) Short.parseShort(gatewayStr[3]);
        data[18] = (byte) 0x8C;
        data[19] = 0x23;
        return data;
    }

    /**
     * Set DHCP enabled/disabled - default mode
     */
    public static byte[] setDhcp(boolean enable) {
        // The result is always four bytes, 1F 62 44, then 01 for enable or 00 for disable.
        byte[] bytes = new byte[4];
        bytes[0] = 0x1F;
        bytes[1] = 0x62;
        bytes[2] = 0x44;
        if (enable)
            bytes[3] = 0x01;
        else
            bytes[3] = 0x00;
        return bytes;
    }

    /**
     * Types 1 and 2 both go to the 7-byte label layout, and type 3 goes to the EposNet layout. Any
     * other value, including 0 and negatives, falls back to the 4-byte default.
     */
    public static byte[] setDhcp(boolean enable, int type) {
        if (type == 3) {
            return setDhcpEposNet(enable);
        }
        if (type == 2) {
            return setDhcpLabel(enable);
        }
        if (type == 1) {
            return setDhcpLabel(enable);
        }
        return setDhcp(enable);
    }

    /**
     * Set DHCP enabled/disabled - EPOS network
     */
    public static byte[] setDhcpEposNet(boolean enable) {
        // The result is the shortest DHCP form: 1F 6E followed by the 01 or 00 flag.
        byte[] result = new byte[3];
        result[0] = 0x1F;
        result[1] = 0x6E;
        if (enable) {
            result[2] = 0x01;
        } else {
            result[2] = 0x00;
        }
        return result;
    }

    /**
     * Set DHCP enabled/disabled - label, 7-byte format
     */
    public static byte[] setDhcpLabel(boolean enable) {
        // This shares the 1F 1B 1A 06 prefix with the label static IP command, whose next byte is
        // 03 where this one has 02.
        byte[] result = new byte[7];
        result[0] = 0x1F;
        result[1] = 0x1B;
        result[2] = 0x1A;
        result[3] = 0x06;
        result[4] = 0x02;
        result[5] = 0x01;
        result[6] = (byte) (enable ? 0x01 : 0x00);
        return result;
    }

    /**
     * Set Static IP, subnet mask and default gateway - default mode
     */
    public static byte[] setStaticIp(String ip, String mask, String gate) {
        // The same four-part and parseShort rules as the other static IP builders apply here. An
        // invalid address gives an empty array rather than null.
        byte[] iPData = new byte[20];
        String[] iPStr = ip.split("\\.");
        String[] maskStr = mask.split("\\.");
        String[] gateStr = gate.split("\\.");
        if (iPStr.length < 4 || maskStr.length < 4 || gateStr.length < 4) {
            return new byte[0];
        }

        // The 20 bytes are three runs: 1F 69 with the IP, then 1F 25 00 with the mask, then 1F 25
        // 01 with the gateway.
        iPData[0] = 0x1F;
        iPData[1] = 0x69;
        //IP address
        iPData[2] = (byte) Short.parseShort(iPStr[0]);
        iPData[3] = (byte) Short.parseShort(iPStr[1]);
        iPData[4] = (byte) Short.parseShort(iPStr[2]);
        iPData[5] = (byte) Short.parseShort(iPStr[3]);
        iPData[6] = 0x1f;
        iPData[7] = 0x25;
        iPData[8] = 0x00;
        //Subnet mask
        iPData[9] = (byte) Short.parseShort(maskStr[0]);
        iPData[10] = (byte) Short.parseShort(maskStr[1]);
        iPData[11] = (byte) Short.parseShort(maskStr[2]);
        iPData[12] = (byte) Short.parseShort(maskStr[3]);
        iPData[13] = 0x1f;
        iPData[14] = 0x25;
        iPData[15] = 0x01;
        //default gateway
        iPData[16] = (byte) Short.parseShort(gateStr[0]);
        iPData[17] = (byte) Short.parseShort(gateStr[1]);
        iPData[18] = (byte) Short.parseShort(gateStr[2]);
        iPData[19] = (byte) Short.parseShort(gateStr[3]);
        return iPData;
    }

    public static byte[] setStaticIp(String ip, String mask, String gate, int type) {

        if (type == 1)
            return buildStaticIpCmd(ip, mask, gate);
        else if (type == 2) {
            return buildStaticIpLabelCmd(ip, mask, gate);
        } else if (type == 3) {
            return setStaticIpEposNet(ip, mask, gate);
        }
        return setStaticIp(ip, mask, gate);
    }

    /**
     * This layout is 26 bytes and puts the gateway before the mask, unlike the other static IP
     * formats.
     */
    public static byte[] setStaticIpEposNet(String ip, String mask, String gate) {
        byte[] iPData = new byte[26];

        String[] iPStr = ip.split("\\.");
        String[] maskStr = mask.split("\\.");
        String[] gateStr = gate.split("\\.");
        if (iPStr.length < 4 || maskStr.length < 4 || gateStr.length < 4) {
            return new byte[0];
        }

        iPData[0] = 0x1F;
        iPData[1] = 0x4E;
        //IP address
        iPData[2] = (byte) Short.parseShort(iPStr[0]);
        iPData[3] = (byte) Short.parseShort(iPStr[1]);
        iPData[4] = (byte) Short.parseShort(iPStr[2]);
        iPData[5] = (byte) Short.parseShort(iPStr[3]);
        //zero filled
        iPData[6] = 0x00;
        iPData[7] = 0x00;
        iPData[8] = 0x00;
        iPData[9] = 0x00;
        iPData[10] = 0x00;
        iPData[11] = 0x00;
        // gate
        iPData[12] = (byte) Short.parseShort(gateStr[0]);
        iPData[13] = (byte) Short.parseShort(gateStr[1]);
        iPData[14] = (byte) Short.parseShort(gateStr[2]);
        iPData[15] = (byte) Short.parseShort(gateStr[3]);
        //mask
        iPData[16] = (byte) Short.parseShort(maskStr[0]);
        iPData[17] = (byte) Short.parseShort(maskStr[1]);
        iPData[18] = (byte) Short.parseShort(maskStr[2]);
        iPData[19] = (byte) Short.parseShort(maskStr[3]);
        // gate
        iPData[20] = (byte) Short.parseShort(gateStr[0]);
        iPData[21] = (byte) Short.parseShort(gateStr[1]);
        iPData[22] = (byte) Short.parseShort(gateStr[2]);
        iPData[23] = (byte) Short.parseShort(gateStr[3]);

        iPData[24] = 0x26;
        iPData[25] = 0x48;
        return iPData;
    }

    /**
     * This returns null when device, SSID or SSID text is missing, or when a builder throws, since
     * that exception is caught and only printed. For an open network the password is never read,
     * so it may be null.
     */
    public static byte[] setWifiParam(ScanResult device, String password, WiFiModeEnum mode) {

        byte[] bytes = null;
        if (device != null && device.SSID != null && !device.SSID.isEmpty()) {
            byte apMode = modeToByte(mode);
            // parseCapabilities runs outside the try, so a null capabilities string throws to the
            // caller instead of giving null.
            EncryptionInfo encInfo = parseCapabilities(device.capabilities);
            try {
                if (encInfo.wifiType == WIFI_TYPE_OPEN) {
                    bytes = buildSsidCmd(device.SSID, apMode);
                } else if (WIFI_TYPE_WPA == encInfo.wifiType) {
                    bytes = buildWifiCmd(device.SSID, password, apMode, encInfo.wpaType, encInfo.encryptType);
                } else {
                    bytes = buildSsidPasswordCmd(device.SSID, password, apMode, encInfo.wpaType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Unlike setWifiParam, nothing here is caught, so a null password or capabilities string
     * throws NullPointerException. The password is written even for open networks.
     */
    public static byte[] setWifiParamLabel(ScanResult device, String password, WiFiModeEnum mode) {
        if (device == null || device.SSID == null || device.SSID.isEmpty()) {
            return null;
        }
        byte apMode = modeToByte(mode);
        EncryptionInfo encInfo = parseCapabilities(device.capabilities);
        return buildWifiLabelCmd(device.SSID, password, encInfo.wifiType, encInfo.wpaType, encInfo.encryptType, apMode);
    }

    /**
     * With no fields set, the defaults, all 0, describe an open network. parseCapabilities keeps
     * them when the capabilities text names no WPA-PSK, WPA2-PSK or WEP.
     */
    private static class EncryptionInfo {
        byte wifiType = WIFI_TYPE_OPEN;
        byte wpaType = WPA_TYPE_OPEN;
        byte encryptType = ENCRYPT_TYPE_NONE;
    }

}
