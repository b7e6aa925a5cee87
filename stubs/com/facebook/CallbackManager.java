// Stand-in for the Facebook SDK's CallbackManager: the login, friend-finder and share screens register
// here by request code, and the activity's onActivityResult hands their answer to that callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class CallbackManager {
    /** Extra of an answer Intent that makes the screen fail with that message. */
    public static final String EXTRA_ERROR = "com.facebook.error";

    private final Map<Integer, Handler<?>> handlers = new ConcurrentHashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Test hook: the answer Intent of a screen that failed (any result code). */
    public static Intent errorAnswer(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }

    /** Used by the screens: RESULT_OK gives onSuccess(success(data)), others onCancel, an error extra onError. */
    public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, Function<Intent, T> success) {
        handlers.put(requestCode, new Handler<>(callback, success));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler<?> handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.deliver(resultCode, data);
        return true;
    }

    private static final class Handler<T> {
        final FacebookCallback<T> callback;
        final Function<Intent, T> success;

        Handler(FacebookCallback<T> callback, Function<Intent, T> success) {
            this.callback = callback;
            this.success = success;
        }

        void deliver(int resultCode, Intent data) {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else {
                callback.onSuccess(success.apply(data));
            }
        }
    }
}
