/* Stand-in for Tencent's GDT ad tracking: it logs the actions and keeps them for a run. */
package com.qq.gdt.action;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GDTAction
{
    public static final List<String> actions = new ArrayList<>();

    public static void logAction(String action)
    {
        Log.i("GDTAction", action);
        actions.add(action);
    }
}
