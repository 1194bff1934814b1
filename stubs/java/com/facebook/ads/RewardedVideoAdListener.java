/*
 * Stand-in for the Facebook Audience Network SDK interface RewardedVideoAdListener: plain, inert;
 * no network.
 */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
