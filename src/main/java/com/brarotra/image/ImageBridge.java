package com.brarotra.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the results of the image pick, camera and crop requests on to the game. The message is the
 * picked item's URI, or empty when nothing was picked.
 */
public class ImageBridge
{
    public static final String UNITY_OBJECT = "game_image_obj";
    public static final String UNITY_METHOD = "ImageResultCallback";

    public static void handleActivityResult(int resultCode, Intent data)
    {
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, uri == null ? "" : uri.toString());
    }
}
