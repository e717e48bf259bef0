// Stand-in for the printer maker's SDK, which no registry serves: builds ESC/POS commands and joins them in the order appended.
package com.rt.printerlibrary.cmd;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.rt.printerlibrary.setting.BitmapSetting;
import com.rt.printerlibrary.setting.CommonSetting;

import java.io.ByteArrayOutputStream;

public class EscCmd {
    private final ByteArrayOutputStream appended = new ByteArrayOutputStream();

    public void append(byte[] command) {
        appended.write(command, 0, command.length);
    }

    public byte[] getAppendCmds() {
        return appended.toByteArray();
    }

    /** ESC @: initialise the printer. */
    public byte[] getHeaderCmd() {
        return new byte[] {0x1B, 0x40};
    }

    /** ESC a n: justification. */
    public byte[] getCommonSettingCmd(CommonSetting setting) {
        return new byte[] {0x1B, 0x61, (byte) setting.getAlign()};
    }

    public byte[] getLFCRCmd() {
        return new byte[] {0x0A, 0x0D};
    }

    /**
     * GS v 0 0 xL xH yL yH d...: a raster of one bit a dot, most significant bit first, a dot set
     * where the pixel is dark. A bitmap wider than the limit is scaled down to it.
     */
    public byte[] getBitmapCmd(BitmapSetting setting, Bitmap bitmap) {
        int limit = setting.getBimtapLimitWidth();
        if (limit > 0 && bitmap.getWidth() > limit) {
            bitmap = Bitmap.createScaledBitmap(bitmap, limit,
                    Math.max(1, bitmap.getHeight() * limit / bitmap.getWidth()), true);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        byte[] command = new byte[8 + rowBytes * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0;
        command[4] = (byte) rowBytes;
        command[5] = (byte) (rowBytes >> 8);
        command[6] = (byte) height;
        command[7] = (byte) (height >> 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587
                        + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    command[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }
}
