package com.solnevik.core;

/**
 * SDK-wide settings the game fills in.
 */
public class SolneVikSdk {
    /**
     * The game's Play licence key, passed on with every purchase that is tracked. The game sets it;
     * the SDK ships none.
     */
    public static String PUBLIC_KEY = "";
}
