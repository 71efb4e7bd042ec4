package com.brarotra.googleplatform;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class GoogleConnector
{
    public static final GoogleConnector instance = new GoogleConnector();

    /**
     * True when the Play Store app is installed and enabled on this device.
     */
    public boolean isGooglePlayAvailable()
    {
        try
        {
            ApplicationInfo info = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.android.vending", 0);
            return info.enabled;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
