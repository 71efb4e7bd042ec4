/*
 * Stand-in for ByteDance's Hume channel reader: the channel is the zip comment of the installed
 * APK file, or an empty string when there is none.
 */
package com.bytedance.hume.readapk;

import android.content.Context;

import java.util.zip.ZipFile;

public class HumeSDK
{
    public static String getChannel(Context context)
    {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null)
            return "";
        try (ZipFile zip = new ZipFile(apk))
        {
            String comment = zip.getComment();
            return comment == null ? "" : comment.trim();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
