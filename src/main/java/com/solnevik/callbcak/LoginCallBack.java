package com.solnevik.callbcak;

/**
 * Outcome of a Facebook, Google or Play Games login; type is "0", "1" or "2".
 */
public interface LoginCallBack {
    /**
     * json carries the result payload; type says which login produced it.
     */
    void success(String json, String type);

    void failed(String json, String type);
}
