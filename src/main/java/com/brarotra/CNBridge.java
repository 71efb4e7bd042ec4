/*
 * Forwards calls from Unity to a payment SDK, a game analytics SDK and the Android permission API,
 * and reports results back as JSON strings through UnityPlayer.UnitySendMessage. initSDK must run
 * first, because every report goes to the Unity object and method it stores. A payment runs
 * PayTask on a worker thread and hands the result to a Handler built on the UI thread, which turns
 * it into an act 4 message. The analytics calls post to the UI thread and discard any exception
 * they raise.
 */
package com.brarotra;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CNBridge
{
    /**
     * Created lazily by initHandler on the UI thread and cleared by quit; the payment worker
     * thread delivers its result through it.
     */
    static Handler alipayHandler;

    /**
     * Not assigned or read anywhere in this class.
     */
    public static String appsflyerId;

    /**
     * Unity object and method that every JSON report is sent to; null until initSDK stores them.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;

    /**
     * Stores the Unity target, then at once reports act 1 with err 1 and supportGP false; a
     * JSONException drops the report silently.
     */
    public static void initSDK(String U3DNotifyClass, String U3DNotifyMethod)
    {
        CNBridge.U3DNotifyClass = U3DNotifyClass;
        CNBridge.U3DNotifyMethod = U3DNotifyMethod;

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("act", 1);
            obj.put("err", 1);
            obj.put("supportGP", false);

            unity3dSendMessage(obj.toString());
        }
        catch (JSONException e)
        {
        }
    }

    public static void pay(final String payInfo)
    {
        // initHandler runs here on the UI thread, so the Handler it creates with no Looper
        // argument binds to the main looper and handleMessage runs there.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                initHandler();

                // payV2 blocks until the payment UI finishes, so it runs on its own thread; the
                // result map travels in a Message whose what value 2224 matches the case the
                // handler switches on.
                Runnable payRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PayTask alipay = new PayTask(UnityPlayer.currentActivity);
                        Map<String, String> result = alipay.payV2(payInfo, true);
                        Message msg = new Message();
                        msg.what = 2224;
                        msg.obj = result;
                        alipayHandler.sendMessage(msg);
                    }
                };

                new Thread(payRunnable).start();
            }
        });
    }

    /**
     * Dropping the handler makes the next pay build a fresh one through initHandler.
     */
    public static void quit()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (alipayHandler != null)
                    alipayHandler = null;
            }
        });
    }

    private static void unity3dSendMessage(String msg)
    {
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, msg);
    }

    /**
     * Builds the handler only when none exists, so repeated pay calls reuse one instance; messages
     * with any what value other than 2224 are ignored.
     */
    static void initHandler()
    {
        if (alipayHandler == null)
        {
            alipayHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        case 2224:
                        {
                            @SuppressWarnings("unchecked")
                            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                            String resultInfo = payResult.getResult();
                            String resultStatus = payResult.getResultStatus();

                            // Only a status of exactly "9000" counts as success: it sends act 4,
                            // err 1, pt cnalipay and the result text as ext.
                            if (TextUtils.equals(resultStatus, "9000"))
                            {
                                try
                                {
                                    JSONObject obj = new JSONObject();
                                    obj.put("act", 4);
                                    obj.put("err", 1);
                                    obj.put("pt", "cnalipay");
                                    obj.put("ext", resultInfo);
                                    unity3dSendMessage(obj.toString());
                                }
                                catch (JSONException e)
                                {
                                }
                            }
                            else
                            {
                                // Any other status, null included since TextUtils.equals treats
                                // null as unequal, sends act 4 with err -200 and no detail.
                                try
                                {
                                    JSONObject obj = new JSONObject();
                                    obj.put("act", 4);
                                    obj.put("err", -200);

                                    unity3dSendMessage(obj.toString());
                                }
                                catch (JSONException e)
                                {
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Sets up AppLog with the given app id and channel. A non-empty log tag turns SDK logging on,
     * routes it to Log.d under that tag and sends events unencrypted and uncompressed; a null or
     * empty tag turns logging off and turns encryption and compression on. BDConvert is given the
     * AppLog instance before AppLog.init starts the SDK with this config.
     */
    public static void initTeaAgent(String imAppid, String imChannel, String imLogTag)
    {
        InitConfig config = new InitConfig(imAppid, imChannel);
        config.setUriConfig(0);

        if (imLogTag != null && imLogTag.length() > 0)
        {
            config.setLogEnable(true);
            config.setLogger((msg, thr) -> Log.d(imLogTag, msg, thr));
            AppLog.setEncryptAndCompress(false);
        }
        else
        {
            config.setLogEnable(false);
            AppLog.setEncryptAndCompress(true);
        }

        config.setEnablePlay(true);
        config.setAbEnable(false);
        config.setImeiEnable(false);
        config.setAutoStart(true);

        BDConvert.getInstance().init(UnityPlayer.currentActivity, AppLog.getInstance());

        AppLog.init(UnityPlayer.currentActivity, config);
    }

    /**
     * Posts to the UI thread; any exception from the report is discarded, so a failed register
     * event leaves no trace and reaches no caller.
     */
    public static void setTeagentRegister(final String method, final boolean isSucc)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    GameReportHelper.onEventRegister(method, isSucc);
                }
                catch (Exception e)
                {
                }

            }
        });
    }

    /**
     * Same pattern for a purchase event; num and price pass through unchanged as ints.
     */
    public static void setTeagentPurchase(final String type, final String name, final String id, final int num, final String channel, final String currency, final boolean isSucc, final int price)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    GameReportHelper.onEventPurchase(type, name, id, num, channel, currency, isSucc, price);
                }
                catch (Exception e)
                {
                }

            }
        });
    }

    /**
     * Same pattern; the id goes straight to AppLog.setUserUniqueID and errors are discarded.
     */
    public static void setTeagentUserUniqueID(final String userUniqueID)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AppLog.setUserUniqueID(userUniqueID);
                }
                catch (Exception e)
                {
                }

            }
        });
    }

    /**
     * Cached permission list, chosen once by getPermissions for the running API level and reused
     * afterwards.
     */
    private static String[] _permissions;
    private static final String[] _permissions_11 = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};//Android 11
    private static final String[] _permissions_12 = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};//Android 12
    private static final String[] _permissions_13 = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_PHONE_STATE"};//Android 13
    /**
     * S_V2 is API 32 and R is API 30, so API 33 and above get the media-images list, 31 and 32 the
     * read-storage list, and 30 or lower the write-storage list. Example: on API 31 the first test
     * fails (32 < 31 is false) and the second passes (30 < 31), giving _permissions_12.
     */
    private static final String[] getPermissions()
    {
        if (_permissions == null)
        {
            if (Build.VERSION_CODES.S_V2 < Build.VERSION.SDK_INT)
                _permissions = _permissions_13;
            else if (Build.VERSION_CODES.R < Build.VERSION.SDK_INT)
                _permissions = _permissions_12;
            else
                _permissions = _permissions_11;
        }

        return _permissions;
    }

    /**
     * Runtime permissions exist only from API 23 (M), so older devices skip this entirely. Only
     * the first entry of the list is checked; when it is not granted, the whole list is requested
     * with request code 1111, and when it is granted nothing is requested.
     */
    public static void checkPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Activity activity = UnityPlayer.currentActivity;
            if (ContextCompat.checkSelfPermission(activity, getPermissions()[0]) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activity, getPermissions(), 1111);
        }
    }
}
