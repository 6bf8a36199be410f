/*
 * Returns UnityPlayer.currentActivity as it stands at call time, which may be null.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The plugin's way to the engine: the activity Unity runs in.
 */
public class UnityBridge {

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
