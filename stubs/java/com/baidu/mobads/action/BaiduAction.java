/* Stand-in for Baidu's ad action tracking: it logs the init and keeps it for a run. */
package com.baidu.mobads.action;

import android.content.Context;
import android.util.Log;

public class BaiduAction
{
    public static String started;

    public static void init(Context context, int appId, String appKey)
    {
        started = appId + " " + appKey;
        Log.i("BaiduAction", "init " + started);
    }
}
