package com.solnevik.callbcak;

/**
 * Answer of a server call, for Java callers beside the Unity message.
 */
public interface NetCallBack {
    /**
     * s is the answer text, for both success and failure.
     */
    void success(String s);

    void failed(String s);
}
