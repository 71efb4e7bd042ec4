/*
 * Runs the app's launcher activity once under Robolectric and prints what happened instead of
 * asserting it. The launcher is found from the manifest and started directly or through a deep
 * link built from the gpath property. It is then taken through pause, stop and destroy, and the
 * deep path, the player's calls and every game message are printed.
 */
package com.brarotra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric as a launcher does (README): mvn test -Dtest=AppStart [-Dgpath=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws when the manifest declares no launcher activity.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        String gpath = System.getProperty("gpath", "");
        Intent intent = gpath.isEmpty() ? launch : new Intent(Intent.ACTION_VIEW, Uri.parse("aozzha://open?gpath=" + Uri.encode(gpath)));
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent.setPackage(app.getPackageName())).setup();
        // Read before the teardown so its recorded calls, shutdown ones included, can be printed
        // afterwards.
        UnityPlayer player = (UnityPlayer) ((UnityPlayerActivity) controller.get()).mUnityPlayer;
        controller.pause().stop().destroy();
        System.out.println("launched " + info.activityInfo.name + ", deepPath=" + UnityPlayerActivity.deepPath);
        System.out.println("Unity player calls: " + player.events);
        System.out.println("game received " + UnityPlayer.messages.size() + " messages");
        for (String[] m : UnityPlayer.messages)
            System.out.println("game received " + m[0] + "." + m[1] + ": " + m[2]);
    }
}
