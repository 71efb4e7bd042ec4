/*
 * Starts BaiduAction at app launch when the manifest meta-data asks for it. It reads
 * EnableBaiduAction, and only when that is true does it read BaiduActionAppID and
 * BaiduActionAppKey. Init runs only with an id other than -1 and a non-empty key, and failures are
 * swallowed so startup continues.
 */
package com.brarotra.aoz.zha;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.mobads.action.BaiduAction;

public class MyApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // GET_META_DATA is needed for appInfo.metaData to be filled in; without it the flags
            // below read as absent.
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData)
            {
                boolean enableBaiduAction = appInfo.metaData.getBoolean("EnableBaiduAction", false);
                if (enableBaiduAction)
                {
                    // A missing id reads as -1, so the check below excludes it.
                    int baiduActionAppId = appInfo.metaData.getInt("BaiduActionAppID", -1);
                    String baiduActionAppKey = appInfo.metaData.getString("BaiduActionAppKey");
                    if (-1 != baiduActionAppId && null != baiduActionAppKey && baiduActionAppKey.length() > 0)
                    {
                        try
                        {
                            // Exceptions from init are swallowed, so a failed init leaves the app
                            // running without BaiduAction.
                            BaiduAction.init(this, baiduActionAppId, baiduActionAppKey);
                        }
                        catch (Exception ignored){ }
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The package is looked up by its own name, so this is only printed and startup goes
            // on.
            e.printStackTrace();
        }
    }
}
