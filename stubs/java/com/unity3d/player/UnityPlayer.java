/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine is a
 * host program and is not rebuilt here: this view only records the calls that the activity makes
 * and the messages that the Java side sends to the game, so that a run or a test can show them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    /** Every message sent to the game, as {object, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    /** Lifecycle and input calls that reached the player, in order. */
    public final List<String> events = new ArrayList<>();

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
    }

    public static void UnitySendMessage(String object, String method, String message)
    {
        Log.i("Unity", object + "." + method + "(" + message + ")");
        messages.add(new String[]{object, method, message});
    }

    public void quit() { events.add("quit"); }

    public void pause() { events.add("pause"); }

    public void resume() { events.add("resume"); }

    public void configurationChanged(Configuration config) { events.add("configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { events.add("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event)
    {
        events.add("injectEvent " + event.getClass().getSimpleName());
        return true;
    }
}
