package com.solnevik.core;

import com.solnevik.core.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

/**
 * The one way answers reach Unity: every message is logged, then handed to the Unity player.
 */
public class UnityPlayerBridge {

    public static void sendMsg(String object, String method, String message) {
        LogUtils.d("UnityPlayerBridge", object + "." + method + ": " + message);
        // object and method name a Unity GameObject and one of its script methods.
        UnityPlayer.UnitySendMessage(object, method, message);
    }
}
