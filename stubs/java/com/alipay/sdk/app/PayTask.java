/*
 * Stand-in for the Alipay payment SDK, a payment service that can't be had here. payV2 blocks
 * briefly and answers unpaid: the user cancelled. Only test code may set `cashier` to answer
 * otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class PayTask
{
    public static Function<String, Map<String, String>> cashier;

    public PayTask(Activity activity) { }

    public Map<String, String> payV2(String orderInfo, boolean showLoading)
    {
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException ignored) { }
        if (cashier != null)
            return cashier.apply(orderInfo);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "user cancelled");
        result.put("result", orderInfo);
        return result;
    }
}
