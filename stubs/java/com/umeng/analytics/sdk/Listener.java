// Stand-in for the outside ad SDK's callback interface, which can't be had here: the seven
// callbacks that JfSdkUtil overrides.
package com.umeng.analytics.sdk;

public interface Listener {
    void onAdInitFailed(String s);

    void onAdInitSucessed(String s);

    void onAdPresent(String s);

    void onAdClick(String s);

    void onAdFailed(String s);

    void onAdClosed(String s);

    void onAdNoAd(String s);
}
