/*
 * Bridges a Unity game to the WeChat Open SDK for payment and for sharing links and pictures.
 * Unity first calls Initialize with a receiver object and method name, and results go back to it
 * as JSON strings carrying "act" and "err" keys through UnitySendMessage. Pay and both share
 * methods post their work onto the UI thread of the current Unity activity. There they call
 * RegisterAPP, which creates the shared IWXAPI only if the needed permissions are granted, and
 * then send the request. Payment outcomes arrive later in onResp, which turns them into PaySuccess
 * or PayFail messages. All state is static, so every caller shares one callback target and one API
 * instance.
 */
package com.brarotra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.brarotra.platform.Utility;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class WXBridge implements IWXAPIEventHandler
{
    private static final String _LOG_TAG = "BraroTra.WXBridge";

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Target for SendMessageToUnity, set by Initialize; while either name is null or empty, every
     * result message is dropped.
     */
    private static String _unityNotifyClass = null;
    private static String _unityNotifyMethod = null;
    /**
     * Taken once in Initialize and read only by WXReady; RegisterAPP checks permissions again on
     * its own.
     */
    private static boolean _hasPermission = false;
    private static boolean _initialized = false;
    private static boolean _debug = false;

    /**
     * The change itself is always logged, even when debug output is being turned off.
     */
    public static void SetDebug(boolean value)
    {
        Log.d(_LOG_TAG, "DEBUG=" + value);
        _debug = value;
    }

    public static void LogDebug(String message)
    {
        if (_debug)
            Log.d(_LOG_TAG, message);
    }

    /**
     * Errors are suppressed too unless debug is on; with a null exception only the message is
     * logged.
     */
    public static void LogError(String message, Exception ex)
    {
        if (!_debug)
            return;

        if (ex == null)
            Log.e(_LOG_TAG, message);
        else
            Log.e(_LOG_TAG, message, ex);
    }

    private static void SendMessageToUnity(String str)
    {
        LogDebug("SendMessageToUnity 1");
        // Covers the case where Initialize has not run yet: nothing is sent, and the caller is not
        // told.
        if (_unityNotifyClass == null || _unityNotifyMethod == null || 1 > _unityNotifyClass.length() || 1 > _unityNotifyMethod.length())
            LogDebug("SendMessageToUnity 2");
        else
        {
            try
            {
                LogDebug("SendMessageToUnity 3");
                // Any exception from Unity is caught and only logged, so callers never see a
                // delivery failure.
                UnityPlayer.UnitySendMessage(_unityNotifyClass, _unityNotifyMethod, str);
            }
            catch (Exception ex)
            {
                LogError("SendMessageToUnity 4", ex);
            }
        }

        LogDebug("SendMessageToUnity 5");
    }

    /**
     * Requires READ_PHONE_STATE plus a storage permission chosen by API level: above S_V2 (API 33
     * and up) READ_MEDIA_IMAGES, above R up to S_V2 (API 31–32) READ_EXTERNAL_STORAGE, otherwise
     * WRITE_EXTERNAL_STORAGE. Both must be granted to return true.
     */
    private static boolean HasNecessaryPermissions(Context context)
    {
        if (Build.VERSION_CODES.S_V2 < Build.VERSION.SDK_INT)
        {
            // Android 13 and later
            return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    && PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES);
        }
        else if (Build.VERSION_CODES.R < Build.VERSION.SDK_INT)
        {
            // Android 12
            return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    && PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        else
        {
            // others
            return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    && PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public static void Initialize(String className, String methodName)
    {
        LogDebug("Initialize 1");
        // The target is stored before the message below is built, so that message can be delivered
        // right away.
        _unityNotifyClass = className;
        _unityNotifyMethod = methodName;
        JSONObject jsonObj = new JSONObject();
        try
        {
            LogDebug("Initialize 2");
            jsonObj.put("act", 1);// 初始化操作码
            jsonObj.put("err", 1);
            jsonObj.put("supportGP", false);
            SendMessageToUnity(jsonObj.toString());
            // Set only after the act 1 message is sent; a JSONException from any put skips this
            // and the permission check, leaving WXReady false.
            _initialized = true;
            _hasPermission = HasNecessaryPermissions(UnityPlayer.currentActivity);
        }
        catch (JSONException e)
        {
            LogDebug("Initialize 3");
        }
    }

    /**
     * A permission granted after Initialize is not seen here until Initialize runs again.
     */
    public static boolean WXReady()
    {
        return _initialized && _hasPermission;
    }

    /**
     * Created lazily and shared by the pay and share paths; null means not registered.
     */
    private static IWXAPI _wxApi;
    /**
     * Creates and registers the API at most once while it is non-null. A null context clears it,
     * missing permissions leave it null, and an exception also resets it to null, so callers must
     * check _wxApi afterwards because nothing is returned.
     */
    public static void RegisterAPP(Context context)
    {
        LogDebug("RegisterAPP 1");
        try
        {
            LogDebug("RegisterAPP 2");
            if (context == null)
            {
                LogDebug("RegisterAPP 3");
                _wxApi = null;
            }
            else if (_wxApi == null)
            {
                LogDebug("RegisterAPP 4");
                if (HasNecessaryPermissions(context))
                {
                    LogDebug("RegisterAPP 5");
                    _wxApi = WXAPIFactory.createWXAPI(context, APP_ID, false);
                    _wxApi.registerApp(APP_ID);
                }
                else
                {
                    LogDebug("RegisterAPP 6");
                }
            }
            else
            {
                LogDebug("RegisterAPP 7");
            }
        }
        catch (Exception e)
        {
            LogError("RegisterAPP 8", e);
            _wxApi = null;
        }
    }

    /**
     * Returns at once; the work runs on the UI thread. Each failure path reports its own negative
     * code through PayFail: -205 if the API could not be registered, -202 if WeChat is not
     * installed, -203 if sendReq returns false, and -200 on any exception. A successful send
     * reports nothing here, because the final result comes through onResp.
     */
    public static void Pay(final String partnerId,
                           final String prepayId,
                           final String nonceStr,
                           final String timeStamp,
                           final String sign,
                           final String extData)
    {
        String appendLog = " partnerId=" + partnerId + " prepayId=" + prepayId
                + " nonceStr=" + nonceStr
                + " timeStamp=" + timeStamp
                + " sign=" + sign
                + " extData=" + extData;
        LogDebug("Pay 1" + appendLog);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LogDebug("Pay 2");
                    // Runs on every payment, so a permission granted after startup takes effect
                    // here; if the API already exists, this call does nothing.
                    RegisterAPP(UnityPlayer.currentActivity);
                    if (_wxApi == null)
                    {
                        LogDebug("Pay 3");
                        PayFail(-205);
                        return;
                    }

                    LogDebug("Pay 4");
                    if (!_wxApi.isWXAppInstalled())
                    {
                        LogDebug("Pay 8");
                        PayFail(-202);
                        return;
                    }

                    LogDebug("Pay 5");
                    PayReq req = new PayReq();
                    req.appId = APP_ID;
                    req.partnerId = partnerId;
                    req.prepayId = prepayId;
                    req.packageValue = "Sign=WXPay";
                    req.nonceStr = nonceStr;
                    req.timeStamp = timeStamp;
                    req.sign = sign;
                    req.extData = extData;
                    if (_wxApi.sendReq(req))
                    {
                        LogDebug("Pay 6");
                    }
                    else
                    {
                        LogDebug("Pay 7");
                        PayFail(-203);
                    }
                }
                catch(Exception e)
                {
                    LogError("Pay 8", e);
                    PayFail(-200);
                }
            }
        });
    }

    /**
     * Sends act 4 with err 1 and pt "wxpay". PayFail uses the same act with a negative err, so
     * Unity tells the two apart by err.
     */
    public static void PaySuccess()
    {
        LogDebug("PaySuccess 1");
        try
        {
            LogDebug("PaySuccess 2");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("act", 4);
            jsonObj.put("err", 1);
            jsonObj.put("pt","wxpay");
            SendMessageToUnity(jsonObj.toString());
        }
        catch(JSONException e)
        {
            LogDebug("PaySuccess 3");
            // Logged without regard to the debug flag, unlike the surrounding LogDebug calls.
            Log.e(_LOG_TAG, "wxPay exception", e);
        }
    }

    /**
     * errorId is sent unchanged as err; for example, PayFail(-202) sends an object with act 4 and
     * err -202 and no pt key.
     */
    public static void PayFail(int errorId)
    {
        LogDebug("PayFail 1 errorId=" + errorId);
        try
        {
            LogDebug("PayFail 2");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("act", 4);
            jsonObj.put("err", errorId);
            SendMessageToUnity(jsonObj.toString());
        }
        catch(JSONException e)
        {
            LogDebug("PayFail 3");
            Log.e(_LOG_TAG, "wxPay exception", e);
        }
    }

    // 支付的回复
    @Override
    public void onResp(BaseResp resp)
    {
        LogDebug("onResp 1");
        // Only pay responses are handled. ERR_OK leads to PaySuccess, and every other code, user
        // cancellation included, becomes PayFail(-204). Other response types are only logged.
        if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            LogDebug("onResp 2");
            if(resp.errCode == BaseResp.ErrCode.ERR_OK)
            {
                LogDebug("onResp 3");
                PaySuccess();
            }
            else
            {
                LogDebug("onResp 4");
                PayFail(-204);
            }
        }
        else
        {
            LogDebug("onResp 5");
        }
    }

    /**
     * Thumbnail edge in pixels; WechatSharePicture scales the picture to a 150×150 square whatever
     * its aspect ratio.
     */
    private static final int THUMB_SIZE = 150;
    public static final int IMAGE_SIZE = 0x8000;
    /**
     * The byte arrays are turned into strings through Utility.convertBytesToString. The link goes
     * to Moments when WeChatMoment is true and to a chat otherwise. Unlike Pay, this path does not
     * check that WeChat is installed and sends no result to Unity, so failures reach logcat only.
     */
    public static void WechatShareLink(final byte[] title, final byte[] desc, final byte[] url,
                                                 final boolean WeChatMoment)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RegisterAPP(UnityPlayer.currentActivity);
                    // If registration failed, the share is skipped without any log or callback.
                    if (_wxApi != null)
                    {
                        WXWebpageObject webObj = new WXWebpageObject();
                        webObj.webpageUrl = Utility.convertBytesToString(url);

                        WXMediaMessage msg = new WXMediaMessage(webObj);
                        msg.title = Utility.convertBytesToString(title);
                        msg.description = Utility.convertBytesToString(desc);

                        Resources res = UnityPlayer.currentActivity.getResources();
                        // The thumbnail is the drawable resource named app_icon, looked up by name
                        // in the current package at run time.
                        Bitmap thumb = BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", UnityPlayer.currentActivity.getPackageName()));
                        // Link thumbnails use a fixed quality of 90, while picture shares use the
                        // quality the caller passes in.
                        msg.thumbData = Utility.bmpToByteArray(thumb, true, 90);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = buildTransaction("webpage");
                        req.message = msg;
                        req.scene = WeChatMoment ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                        _wxApi.sendReq(req);
                    }
                }
                catch(Exception ex)
                {
                    Log.e(_LOG_TAG, "Share exception", ex);
                }
            }
        });
    }

    /**
     * sendData must be a decodable image, because it is both sent as is and decoded to build the
     * thumbnail. When WeChat is not installed, Unity is told "no" through the fixed game_wx_obj /
     * ReplayStateCallback target rather than the one given to Initialize.
     */
    public static void WechatSharePicture(final byte[] sendData, final byte[] url,
                                                    final boolean forTimeline, final int maxQuality)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RegisterAPP(UnityPlayer.currentActivity);

                    if (_wxApi == null)
                    {
                        // A failed registration ends the share silently, with no message to Unity.
                        return;
                    }

                    if(!_wxApi.isWXAppInstalled())
                    {
                        UnityPlayer.UnitySendMessage("game_wx_obj", "ReplayStateCallback", "no");
                        return;
                    }

                    WXImageObject imgObj = new WXImageObject();
                    imgObj.imageData = sendData;

                    WXWebpageObject webObj = new WXWebpageObject();
                    webObj.webpageUrl = Utility.convertBytesToString(url);

                    WXMediaMessage msg = new WXMediaMessage(webObj);
                    // This replaces the webpage object passed to the constructor, so the message
                    // carries the image object.
                    msg.mediaObject = imgObj;

                    // decodeByteArray returns null for data it cannot decode, and the scaling step
                    // then throws, ending in the catch below.
                    Bitmap bmp = BitmapFactory.decodeByteArray(sendData, 0, sendData.length);
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                    // The full-size bitmap is freed right after scaling and must not be used past
                    // this point, unless scaling returned it as the thumbnail itself.
                    if (thumbBmp != bmp)
                    {
                        bmp.recycle();
                    }
                    msg.thumbData = Utility.bmpToByteArray(thumbBmp, true, maxQuality);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    // forTimeline chooses Moments over a chat, in the same way as WeChatMoment in
                    // WechatShareLink.
                    req.scene = forTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    _wxApi.sendReq(req);
                }
                catch (Exception ex)
                {
                    Log.e(_LOG_TAG, "Share exception", ex);
                }
            }
        });
    }

    /**
     * Appends the current time in milliseconds to type, for example "img" followed by the
     * millisecond count; a null type yields the bare number.
     */
    private static String buildTransaction(final String type)
    {
        return null == type ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Requests started from WeChat are ignored; only responses are handled, in onResp.
     */
    @Override
    public void onReq(BaseReq req) { }
}
