// Stand-in for the Facebook SDK's result callback of the login, friend-finder and share screens.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
