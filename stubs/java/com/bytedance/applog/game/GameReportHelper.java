/* Stand-in for ByteDance's game event reporter: the events go to the AppLog stand-in. */
package com.bytedance.applog.game;

import com.bytedance.applog.AppLog;

public class GameReportHelper
{
    public static void onEventRegister(String method, boolean isSuccess)
    {
        AppLog.record("register " + method + " " + isSuccess);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int price)
    {
        AppLog.record("purchase " + type + " " + name + " " + id + " " + num + " " + channel + " "
                + currency + " " + isSuccess + " " + price);
    }
}
