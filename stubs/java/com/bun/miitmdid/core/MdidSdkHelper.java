/*
 * Stand-in for the MSA device-id SDK, which reads ids from the phone's system (a device). Here the
 * ids are derived from this device's Settings.Secure.ANDROID_ID and the app's package name, and
 * InitSdk refuses with the certificate error until InitCert has accepted a certificate.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper
{
    static final int INIT_ERROR_RESULT_OK = 1008610;
    static final int INIT_ERROR_CERT_ERROR = 1008616;

    private static boolean certAccepted;
    public static long globalTimeout;

    public static boolean InitCert(Context context, String cert)
    {
        certAccepted = cert != null && !cert.trim().isEmpty();
        return certAccepted;
    }

    public static void setGlobalTimeout(long timeout) { globalTimeout = timeout; }

    public static int InitSdk(Context context, boolean debug, boolean oaid, boolean vaid, boolean aaid,
                              IIdentifierListener listener)
    {
        if (!certAccepted)
            return INIT_ERROR_CERT_ERROR;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = androidId == null ? "" : androidId;
        String app = context.getPackageName();
        listener.onSupport(new IdSupplier()
        {
            public boolean isSupported() { return true; }
            public boolean isLimited() { return false; }
            public String getOAID() { return id("oaid:" + device); }
            public String getVAID() { return id("vaid:" + device + ":" + app.split("\\.")[0]); }
            public String getAAID() { return id("aaid:" + device + ":" + app); }
        });
        return INIT_ERROR_RESULT_OK;
    }

    private static String id(String seed)
    {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
