/*
 * Drives UnityPlayerActivity and the bridges around it under Robolectric and checks what each one
 * hands to the game, from the messages in UnityPlayer.messages and the calls other libraries
 * record. Each test gets a fresh activity from start. The message list is cleared before that
 * build, so anything the activity sends while starting counts toward what a test sees. Work posted
 * to the main thread runs only when a test idles the main looper, which is why several tests call
 * idle between steps.
 */
package com.brarotra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.alipay.sdk.app.PayTask;
import com.baidu.mobads.action.BaiduAction;
import com.bytedance.applog.AppLog;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.brarotra.aoz.zha.wxapi.WXPayEntryActivity;
import com.brarotra.getuibridge.GetuiBridge;
import com.brarotra.getuibridge.UnityCallbackListener;
import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void start()
    {
        // Cleared first so messages from an earlier test cannot shift the indexes that tests read.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Flattens each message into "object.method payload", the form the expected lists use.
     */
    private List<String> received()
    {
        List<String> list = new ArrayList<>();
        for (String[] m : UnityPlayer.messages)
            list.add(m[0] + "." + m[1] + " " + m[2]);
        return list;
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherFromManifestStartsWithDeepLink()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The manifest's launcher must resolve to UnityPlayerActivity itself.
        assertEquals(UnityPlayerActivity.class.getName(), info.activityInfo.name);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("aozzha://open?gpath=level/3"));
        // A second activity, started from a deep link, is checked on its own; the one built by
        // start plays no part here.
        UnityPlayerActivity linked = Robolectric.buildActivity(UnityPlayerActivity.class, link).setup().get();
        assertEquals("level/3", UnityPlayerActivity.deepPath);
        assertTrue(shadowOf(linked).getContentView() instanceof UnityPlayer);
        assertEquals(linked, UnityPlayer.currentActivity);
        assertEquals("10001 YOUR_BAIDU_ACTION_APP_KEY", BaiduAction.started);
        assertEquals("", UnityPlayerActivity.GetHumeChannelName());
    }

    @Test
    public void lifecycleAndInputReachUnity()
    {
        // Set before the lists are cleared, so the single START_APP expected below must come from
        // the calls that follow the clear.
        UnityPlayerActivity.SetTencentGDTPrivicy(true);
        GDTAction.actions.clear();
        AppLog.events.clear();
        controller.pause().resume();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onWindowFocusChanged(true);
        UnityPlayer player = activity.mUnityPlayer;
        controller.pause().destroy();
        // containsAll ignores order and allows other player calls around these five.
        assertTrue(player.events.containsAll(List.of("pause", "resume", "injectEvent KeyEvent", "windowFocusChanged true", "quit")));
        // The two pauses and one resume give exactly these three events, so the key, focus and
        // destroy calls add none.
        assertEquals(List.of("onPause", "onResume", "onPause"), AppLog.events);
        assertEquals(List.of("START_APP"), GDTAction.actions);
    }

    @Test
    public void permissionCheckTipRequestAndSettings()
    {
        // Empty PrivacyData preferences keep a value saved by another test from changing what
        // checkPermission does.
        activity.getSharedPreferences("PrivacyData", 0).edit().clear().commit();
        UnityPlayerActivity.checkPermission();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.perm_tip), shadowOf(tip).getMessage().toString());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work the click posted run before the permission request is read.
        idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        assertTrue(UnityPlayerActivity.CheckingPermission());

        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        // A denial while a rationale may still be shown ends the check without a new dialog, so
        // the tip stays the latest dialog.
        activity.onRequestPermissionsResult(1111, asked, denied);
        assertFalse(UnityPlayerActivity.CheckingPermission());
        assertSame(tip, ShadowDialog.getLatestDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        // With no rationale to show, the same denial brings up the no_perm dialog instead, and its
        // positive button opens this app's details page in Settings.
        activity.onRequestPermissionsResult(1111, asked, denied);
        AlertDialog noPerm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_perm), shadowOf(noPerm).getMessage().toString());
        noPerm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void imageResultsReachTheGame()
    {
        // Only the first two results reach the game; the one with request code 7 sends nothing.
        // The cancelled result with no Intent arrives as an empty payload, hence the trailing
        // space in the expected text.
        activity.onActivityResult(2222, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/9")));
        activity.onActivityResult(30000, android.app.Activity.RESULT_CANCELED, null);
        activity.onActivityResult(7, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(List.of("game_image_obj.ImageResultCallback content://media/9", "game_image_obj.ImageResultCallback "), received());
    }

    /**
     * The pay answer is awaited by polling up to 50 times at 50 ms, about 2.5 s in all, idling the
     * main looper each time, until a second message has arrived.
     */
    private void payAlipay() throws InterruptedException
    {
        CNBridge.pay("order=1");
        for (int i = 0; i < 50 && UnityPlayer.messages.size() < 2; i++)
        {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void alipayUnpaidAndPaid() throws Exception
    {
        CNBridge.initSDK("cn", "OnPay");
        payAlipay();
        // Index 1 is the pay answer. With no cashier set, payV2 answers resultStatus 6001 with the
        // order text as result, and this arrives as err -200.
        assertEquals("cn.OnPay {\"act\":4,\"err\":-200}", received().get(1));

        // Cleared and initialised again so the paid answer also lands at index 1.
        UnityPlayer.messages.clear();
        CNBridge.initSDK("cn", "OnPay");
        Map<String, String> paid = new HashMap<>();
        paid.put("resultStatus", "9000");
        paid.put("result", "trade=77");
        // The map's result, trade=77, is passed to the game as ext, with pt cnalipay.
        PayTask.cashier = order -> paid;
        try
        {
            payAlipay();
        }
        finally
        {
            // Reset in finally so a failed poll cannot leave this answer in place for other tests.
            PayTask.cashier = null;
        }
        assertEquals("cn.OnPay {\"act\":4,\"err\":1,\"pt\":\"cnalipay\",\"ext\":\"trade=77\"}", received().get(1));
    }

    @Test
    public void teaAgentInitAndEvents()
    {
        AppLog.events.clear();
        CNBridge.initTeaAgent("app1", "store", "tea");
        CNBridge.setTeagentRegister("wechat", true);
        CNBridge.setTeagentUserUniqueID("u9");
        assertEquals("store", AppLog.config.channel);
        assertFalse(AppLog.encryptAndCompress);
        // containsAll lets AppLog record other events besides these three.
        assertTrue(AppLog.events.containsAll(List.of("init app1 store", "register wechat true", "userUniqueID u9")));
    }

    @Test
    public void wechatPayAndShare()
    {
        // Granted before Initialize, so the WeChat calls run with both permissions already held.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_IMAGES);
        WXBridge.Initialize("wx", "OnWx");
        assertTrue(WXBridge.WXReady());
        WXBridge.Pay("p", "prepay", "n", "1", "s", "e");
        WXBridge.WechatSharePicture(new byte[]{1}, "u".getBytes(), false, 80);
        WXBridge.WechatShareLink("t".getBytes(), "d".getBytes(), "https://x".getBytes(), true);

        // The payment answers come through WXPayEntryActivity.onResp. errCode 0 arrives as err 1
        // with pt wxpay, -2 is passed on as err -2, and the activity finishes after handling them.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        entry.onResp(resp);
        resp.errCode = -2;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        // The expected order is the Initialize answer, then the Pay call's own err -202, then one
        // replay state message after the shares, then the two onResp answers.
        assertEquals(List.of("wx.OnWx {\"act\":1,\"err\":1,\"supportGP\":false}", "wx.OnWx {\"act\":4,\"err\":-202}",
                "game_wx_obj.ReplayStateCallback no", "wx.OnWx {\"act\":4,\"err\":1,\"pt\":\"wxpay\"}",
                "wx.OnWx {\"act\":4,\"err\":-2}"), received());
    }

    /**
     * Sets a private static boolean of OaidGetter by reflection; the null target works only
     * because the field is static.
     */
    private static void reset(String name, boolean value) throws Exception
    {
        Field field = OaidGetter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    @Test
    public void deviceIdsWithAndWithoutCertificate() throws Exception
    {
        OaidGetter.Init();
        // Forces the initialised-without-result state that GetID starts from, whatever an earlier
        // test left behind.
        reset("_init", true);
        reset("_hasResult", false);
        OaidGetter.GetID("cert text", true, 500, 3);
        assertTrue(OaidGetter.HasResult());
        assertNotNull(OaidGetter.Aaid());
        assertNotNull(OaidGetter.Oaid());
        assertNull(OaidGetter.Vaid());
        assertNull(OaidGetter.Result());
        // The timeout given to GetID, 500, is passed through to MdidSdkHelper.globalTimeout.
        assertEquals(500, MdidSdkHelper.globalTimeout);

        reset("_init", true);
        reset("_hasResult", false);
        // Without certificate text, Result reports INIT_ERROR_CERT_ERROR and no OAID is set.
        OaidGetter.GetID("", true, 500, 7);
        assertTrue(OaidGetter.Result().contains("INIT_ERROR_CERT_ERROR"));
        assertNull(OaidGetter.Oaid());
    }

    @Test
    public void getuiPushCallbacksReachTheGame()
    {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements the listener and records each call as its method name and
        // last argument, so the order of callbacks can be compared as text.
        UnityCallbackListener listener = (UnityCallbackListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{UnityCallbackListener.class},
                (proxy, method, args) -> calls.add(method.getName() + " " + args[args.length - 1]));
        GetuiBridge.Initialize(true, listener);
        idle();
        // SetTag returns 0 and BindAlias returns true at once. Their responses arrive as callbacks
        // and are delivered by the next idle.
        assertEquals(0, GetuiBridge.SetTag(new String[]{"vip"}, "sn1"));
        assertTrue(GetuiBridge.BindAlias("hero", "sn2"));
        GetuiBridge.CheckManifest();
        idle();
        assertEquals(List.of("onReceiveClientId " + GetuiBridge.GetClientID(), "onSetTagResponse 0", "onBindAliasResponse 0"), calls);
        GetuiBridge.TurnPushOff();
        assertFalse(GetuiBridge.IsPushTurnedOn());
    }
}
