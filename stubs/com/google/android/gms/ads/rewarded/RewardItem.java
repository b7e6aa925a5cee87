// Stand-in for AdMob's reward item (the project reads no field of it).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
