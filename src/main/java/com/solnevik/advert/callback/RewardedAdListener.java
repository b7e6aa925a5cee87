package com.solnevik.advert.callback;

/**
 * Rewarded video lifecycle, from load through start, completion and close.
 */
public interface RewardedAdListener {
    void onRewardedVideoLoadSuccess();

    /** A load failure, or a failure to show (the error's text). */
    void onRewardedVideoLoadFailure(String error);

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
