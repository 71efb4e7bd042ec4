/*
 * Stand-in for ByteDance's AppLog analytics SDK, whose server can't be had here. It logs what it
 * is given and keeps the init config, the user id and the events so that a run can print them.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog
{
    private static final AppLog INSTANCE = new AppLog();

    public static InitConfig config;
    public static String userUniqueId;
    public static boolean encryptAndCompress = true;
    public static final List<String> events = new ArrayList<>();

    public static AppLog getInstance() { return INSTANCE; }

    public static void init(Context context, InitConfig initConfig)
    {
        config = initConfig;
        record("init " + initConfig.appId + " " + initConfig.channel);
    }

    public static void setEncryptAndCompress(boolean enable) { encryptAndCompress = enable; }

    public static void setUserUniqueID(String id)
    {
        userUniqueId = id;
        record("userUniqueID " + id);
    }

    public static void onResume(Context context) { record("onResume"); }

    public static void onPause(Context context) { record("onPause"); }

    public static void record(String event)
    {
        Log.i("AppLog", event);
        events.add(event);
        if (config != null && config.logger != null)
            config.logger.log(event, null);
    }
}
