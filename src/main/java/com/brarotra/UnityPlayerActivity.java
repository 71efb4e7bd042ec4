/*
 * Hosts the Unity player in this activity and wires startup features around it. onCreate builds
 * the player, takes a gpath deep-link parameter and reads feature switches, first from static
 * setters and otherwise from manifest meta-data. onResume re-runs the permission check after a
 * visit to the settings page, and once privacy consent is given it reports app start through
 * GDTAction. checkPermission asks for a version-specific permission set only when it is missing
 * and a counter in shared preferences allows it, which happens on about every tenth check.
 * onRequestPermissionsResult ends the check and may offer the settings page. Input, focus,
 * configuration and lifecycle events are forwarded to the player.
 */
package com.brarotra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bytedance.applog.AppLog;
import com.bytedance.hume.readapk.HumeSDK;
import com.brarotra.image.ImageBridge;
import com.qq.gdt.action.GDTAction;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    /**
     * Value of the gpath query parameter from a VIEW intent. It is static, so it keeps an older
     * value when a later launch is not a VIEW intent with data.
     */
    public static String deepPath;

    /**
     * Starts true and stays true while a permission request is outstanding; it is cleared when
     * checkPermission decides not to ask or when the request result arrives.
     */
    private static boolean _checkingPermission = true;
    private static boolean _popCheckPermissionTip;
    private static boolean _enableHumeSDK;
    /**
     * Stays empty until refreshHumeSDKChannelName runs with the SDK enabled.
     */
    private static String _humeChannelName = "";

    public static boolean CheckingPermission()
    {
        return _checkingPermission;
    }

    public static void SetPopCheckPermissionTip(boolean enable)
    {
        Log.d("BraroTra", "SetPopCheckPermissionTip!");
        _popCheckPermissionTip = enable;
    }

    public static void SetEnableHumeSDK(boolean enable)
    {
        Log.d("BraroTra", "SetEnableHumeSDK!");
        _enableHumeSDK = enable;
    }

    public static String GetHumeChannelName()
    {
        return _humeChannelName;
    }

    /**
     * Looks up a string resource by name at runtime; Resources.getIdentifier returns 0 when no
     * such name exists.
     */
    private int getStringResource(String szName) {
        return getResources().getIdentifier(szName, "string", getPackageName());
    }


    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        if (this.mUnityPlayer != null)
        {
            this.mUnityPlayer.quit();
            this.mUnityPlayer = null;
        }

        // requestWindowFeature must run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        this.mUnityPlayer = new UnityPlayer(this);
        setContentView(this.mUnityPlayer);
        this.mUnityPlayer.requestFocus();

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                deepPath = uri.getQueryParameter("gpath");
            }
        }

        WXBridge.RegisterAPP(this);

        // A switch already turned on through the static setters wins; manifest meta-data is read
        // only while it is still false.
        checkEnableHumeSDK();
        checkEnablePopPermissionTip();


    }

    /**
     * Compares the stored flag (default false) with the current rationale state.
     * onRequestPermissionsResult calls this only when no rationale is due, so it returns true
     * exactly when an earlier denial stored true. A first-time denial with no rationale stored
     * nothing, so both sides are false and no dialog follows.
     */
    public boolean neverAskAgainSelected(final String permission) {
        final boolean prevShouldShowStatus = getSharedPreferences("GENERIC_PREFERENCES", MODE_PRIVATE).getBoolean(permission, false);
        final boolean currShouldShowStatus = shouldShowRequestPermissionRationale(permission);
        return prevShouldShowStatus != currShouldShowStatus;
    }


    /**
     * commit writes synchronously and reports success; a failed write is retried once, and the
     * second result is not checked.
     */
    private static void setCNPrivacyCount(int count)
    {
        SharedPreferences cnPrivacy = UnityPlayer.currentActivity.getSharedPreferences("PrivacyData", MODE_PRIVATE);

        boolean isWriteSuccess = cnPrivacy.edit().putInt("cnPrivacyCount", count).commit();
        if(!isWriteSuccess)
        {
            cnPrivacy.edit().putInt("cnPrivacyCount", count).commit();
        }
    }

    /**
     * Returns whether this call may prompt and advances the stored counter. A missing value (-1)
     * returns true without writing; 0 returns true and stores 1; 1 to 9 return false and store one
     * more; 10 returns true and is left unchanged. Because checkPermission stores 1 after each
     * prompt, a missing permission is asked for on the first check and then on every tenth one.
     */
    private static boolean getCNPrivacyCount()
    {
        SharedPreferences cnPrivacy = UnityPlayer.currentActivity.getSharedPreferences("PrivacyData", MODE_PRIVATE);
        int count = cnPrivacy.getInt("cnPrivacyCount", -1);

        boolean ret = false;
        if(count < 0 || count % 10 == 0)
        {
            ret = true;
        }

        if(count > -1 && count < 10)
        {
            setCNPrivacyCount(count+1);
        }

        return ret;
    }

    /**
     * Until this is true, checkEnableTencentGDT returns early without clearing its retry flag.
     */
    private static boolean _tencentGDTAgreePrivacy;
    public static void SetTencentGDTPrivicy(boolean agree)
    {
        _tencentGDTAgreePrivacy = agree;
    }



    /**
     * Permission sets by platform level; isPermissionGranted tests only the first entry of the
     * chosen set.
     */
    private static final String[] _permissions_11 = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };
    private static final String[] _permissions_12 = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private static final String[] _permissions_13 = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };


    private static String[] _permissions;
    /**
     * Chosen once and cached. Above S_V2 (API 33 and up) the media-images set is used; above R
     * (API 31 and 32) the set with read storage; otherwise the two-entry set.
     */
    private static String[] getPermissions()
    {
        if(_permissions == null) {
            if (Build.VERSION_CODES.S_V2 < Build.VERSION.SDK_INT) {
                _permissions = _permissions_13;
            }
            else if (Build.VERSION_CODES.R < Build.VERSION.SDK_INT) {
                _permissions = _permissions_12;
            }
            else
                _permissions = _permissions_11;
        }

        return _permissions;
    }

    private static boolean _wentIntentSetting = false;
    private static boolean _enableTencentGDT = false;
    private static boolean _checkEnableTencentGDT = true;

    /**
     * Checks only index 0, for example READ_MEDIA_IMAGES on API 33, so a denied READ_PHONE_STATE
     * alone does not cause a new request.
     */
    private static boolean isPermissionGranted()
    {
        return ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, getPermissions()[0]) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Uses UnityPlayer.currentActivity for the dialog and the request, so that activity must be in
     * place.
     */
    public static void checkPermission(){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            _checkingPermission = false;
            return;
        }

        final Activity main = UnityPlayer.currentActivity;
        boolean permissionGranted = isPermissionGranted();

        // Because || short-circuits, the counter is advanced only when the permission is missing;
        // a granted permission leaves it untouched.
        if(permissionGranted || !getCNPrivacyCount())
        {
            _checkingPermission = false;
            return;
        }

        // Stays true until onRequestPermissionsResult sees request 1111.
        _checkingPermission = true;
        if(_popCheckPermissionTip)
        {
            // With the tip enabled, the request waits for the OK button. The dialog cannot be
            // cancelled and swallows the search key, so OK is the only way to close it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity, android.R.style.Theme_Material_Dialog_Alert);
            int nStringID = main.getResources().getIdentifier("perm_tip", "string", main.getPackageName());
            alertDialogBuilder.setMessage(nStringID);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    ActivityCompat.requestPermissions(main, getPermissions(), 1111);

                    // Resets the counter to 1 so the next nine checks stay silent.
                    setCNPrivacyCount(1);
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    {
                        return true; // Consume the event
                    }
                    return false;
                }
            };

            alertDialog.setOnKeyListener(keyListener);
            alertDialog.show();
        }
        else
        {
            ActivityCompat.requestPermissions(main, getPermissions(), 1111);
            setCNPrivacyCount(1);
        }
    }

    /**
     * Shown after a denial with no rationale due: OK opens the app's settings page and Cancel ends
     * the process.
     */
    public void alertDialogMessage() {
        AlertDialog appDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getStringResource("perm_dlg_tittle"))
                .setMessage(getStringResource("no_perm"))
                .setPositiveButton(getStringResource("perm_dlg_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goIntentSetting();
                    }
                })
                .setNegativeButton(getStringResource("perm_dlg_cancle"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        catch (Exception e) {
                        }
                        // Runs if killProcess returns or throws.
                        System.exit(0);
                    }
                })
                .create();
        appDialog.show();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            _checkingPermission = false;
            return;
        }

        // Any result for request 1111 ends the check, whether or not the permission was granted.
        // A denial is remembered while a rationale is due; once none is due any more, "never ask
        // again" was chosen and the no_perm dialog offers the settings page.
        if (requestCode == 1111) {
            _checkingPermission = false;
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permissions[0]))
                    getSharedPreferences("GENERIC_PREFERENCES", MODE_PRIVATE).edit().putBoolean(permissions[0], true).apply();
                else if (neverAskAgainSelected(permissions[0]))
                    alertDialogMessage();
            }
        }
    }

    /**
     * The flag is set before the settings screen starts so the next onResume re-runs
     * checkPermission; it stays set even if startActivity throws.
     */
    private void goIntentSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        try {
            _wentIntentSetting = true;
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs from onResume while _checkEnableTencentGDT is true. Without consent it returns before
     * clearing that flag, so it is retried on each resume; with consent it reads the
     * EnableTencentGDT meta-data key once.
     */
    private void checkEnableTencentGDT()
    {
        try
        {
            if(!_tencentGDTAgreePrivacy)
                return;
            Log.d("TencentDGT", "checkEnableTencentGDT!");
            _checkEnableTencentGDT = false;
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null && applicationInfo.metaData != null)
            {
                _enableTencentGDT  = applicationInfo.metaData.getBoolean("EnableTencentGDT", false);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A true value from SetPopCheckPermissionTip is kept; otherwise the
     * EnablePopCheckPermissionTip meta-data key decides, defaulting to false.
     */
    private void checkEnablePopPermissionTip()
    {
        try
        {
            if(_popCheckPermissionTip)
                return;
            _popCheckPermissionTip = false;
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null && applicationInfo.metaData != null)
            {
                _popCheckPermissionTip  = applicationInfo.metaData.getBoolean("EnablePopCheckPermissionTip", false);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same precedence as the pop-up switch: a value set through SetEnableHumeSDK wins,
     * else the EnableHumeSDK meta-data key. When enabled, the channel name is read right away.
     */
    private void checkEnableHumeSDK()
    {
        try
        {
            if(_enableHumeSDK) {
                refreshHumeSDKChannelName();
                return;
            }

            _enableHumeSDK = false;
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo != null && applicationInfo.metaData != null)
            {
                _enableHumeSDK  = applicationInfo.metaData.getBoolean("EnableHumeSDK", false);
            }

            if(_enableHumeSDK) {
                refreshHumeSDKChannelName();
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores what HumeSDK.getChannel returns, for GetHumeChannelName, and logs it.
     */
    private void refreshHumeSDKChannelName()
    {
        if(_enableHumeSDK) {
            _humeChannelName = HumeSDK.getChannel(this);
            Log.d("HumeSDK", _humeChannelName);
        }
    }



    /**
     * Called from onResume, so START_APP is logged on every resume while enabled; any exception
     * from the call is ignored.
     */
    private void reportAppStart_TencentGDT()
    {
        try
        {
            Log.d("TencentDGT", "reportAppStart_TencentGDT!");
            GDTAction.logAction("START_APP");
        }
        catch (Exception e)
        {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the listed request codes are passed to ImageBridge with the result code and data;
        // super still runs for every code.
        switch (requestCode) {
            case 2222:
            case 2223:
            case 2224:
            case 1122:
            case 12345:
            case 12346:
            case 30000:
                ImageBridge.handleActivityResult(resultCode, data);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    // Quit Unity
    @Override protected void onDestroy ()
    {
        CNBridge.quit();
        this.mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        this.mUnityPlayer.pause();
        AppLog.onPause(this);
    }

    // Resume Unity
    @Override protected void onResume()
    {
        // Returning from the settings page re-checks permission; this happens before
        // super.onResume and before the player resumes.
        if(_wentIntentSetting) {
            _wentIntentSetting = false;
            checkPermission();
        }

        if(_checkEnableTencentGDT)
            checkEnableTencentGDT();

        if(_enableTencentGDT)
            reportAppStart_TencentGDT();

        super.onResume();
        this.mUnityPlayer.resume();
        AppLog.onResume(this);
    }

    // Notify Unity of configuration changes.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        this.mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        this.mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Force injection of multiple-type key events by overriding dispatchKeyEvent().
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to the player; all other key events take the normal
        // dispatch path first.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return this.mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return this.mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return this.mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return this.mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return this.mUnityPlayer.injectEvent(event); }
}
