package com.solnevik.api.config;

import com.alibaba.fastjson.JSONObject;

/**
 * One server answer: its JSON, and whether its code was 200.
 */
public class OkBean {
    /**
     * Read succeed before relying on data; data is fastjson's JSONObject, left for the caller to
     * pick apart.
     */
    private JSONObject data;
    private boolean succeed;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }
}
