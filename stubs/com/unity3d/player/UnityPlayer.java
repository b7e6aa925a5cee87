// Stand-in for the Unity engine's player (the host that loads this SDK): prints each message sent
// to a game object and records it for tests and the example.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** Every message sent, as {object, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Unlike Unity, no game object receives it.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage(" + object + ", " + method + ", " + message + ")");
        messages.add(new String[]{object, method, message});
    }
}
