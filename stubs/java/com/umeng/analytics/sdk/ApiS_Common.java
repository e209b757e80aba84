// Stand-in for the outside ad SDK, which can't be had here. It has no ad network: every init
// succeeds at once, and every show answers onAdNoAd, posted to the main thread so that it
// arrives after the call returns, as an SDK that loads an ad would answer.
package com.umeng.analytics.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

public class ApiS_Common {
    // Per activity: the listener of its first adIntervalInit, and of its last adVideoInit.
    private static final Map<Activity, Listener> intervalListeners = new WeakHashMap<>();
    private static final Map<Activity, Listener> videoListeners = new WeakHashMap<>();

    public static void adInit(Activity activity, Listener listener) {
        listener.onAdInitSucessed("adInit");
    }

    public static void adIntervalInit(Activity activity, Listener listener) {
        intervalListeners.putIfAbsent(activity, listener);
        listener.onAdInitSucessed("adIntervalInit");
    }

    public static void adVideoInit(Activity activity, Listener listener) {
        videoListeners.put(activity, listener);
        listener.onAdInitSucessed("adVideoInit");
    }

    public static void adIntervalShow(Activity activity, int point) {
        noAd(intervalListeners.get(activity), "adIntervalShow " + point);
    }

    public static void adVideoShow(Activity activity, int point) {
        noAd(videoListeners.get(activity), "adVideoShow " + point);
    }

    public static void adBannerAdd(Activity activity, int point, Listener listener) {
        noAd(listener, "adBannerAdd " + point);
    }

    public static void adBannerSetVisible(boolean visible) {
    }

    private static void noAd(final Listener listener, final String call) {
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdNoAd("no ad: " + call);
            }
        });
    }
}
