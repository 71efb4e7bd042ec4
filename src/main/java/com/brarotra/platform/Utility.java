package com.brarotra.platform;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Utility
{
    /**
     * The game passes text as UTF-8 bytes. Null gives null.
     */
    public static String convertBytesToString(byte[] bytes)
    {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Compresses the bitmap as JPEG at the given quality, recycling it afterwards when asked.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle, int quality)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
        if (needRecycle)
            bmp.recycle();
        return output.toByteArray();
    }
}
