package com.solnevik.callbcak;

import com.solnevik.api.config.OkBean;

/**
 * Raw result of one post to the server.
 */
public interface OkNetCallBack {
    /**
     * One method covers both outcomes; callers check okBean.isSucceed() themselves.
     */
    void OnResult(OkBean okBean);
}
