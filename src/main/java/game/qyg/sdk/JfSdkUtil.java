/*
 * Wraps one ad library (ApiS_Common) for three ad kinds, interstitial, video and banner, behind a
 * singleton created on first use. onApplication can start SplashActivity, and when it does, adInit
 * skips the library's own init; initChaPing then registers one Listener per kind and stores the
 * caller's InitListener for init results. Each show method accepts one call per kind every 7000 ms
 * and stores the caller's listener for that kind. On the UI thread it asks the library to show and
 * posts two delayed messages: one reopens the kind, the other tells the caller to use its channel
 * ad after 3000 ms unless the kind's listener removes it first. In both handlers, message codes 0,
 * 1 and 2 stand for interstitial, video and banner.
 */
package game.qyg.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.umeng.analytics.sdk.ApiS_Common;
import com.umeng.analytics.sdk.Listener;
import com.umeng.analytics.sdk.SplashActivity;

import game.qyg.sdk.listener.BannerListener;
import game.qyg.sdk.listener.ChaPingListener;
import game.qyg.sdk.listener.InitListener;
import game.qyg.sdk.listener.ShiPinListener;

public class JfSdkUtil {
    /**
     * Set by the first getInstance call and never reset.
     */
    private static JfSdkUtil jfSdkUtil = null;
    /**
     * Caller of the accepted interstitial show; cleared after failure, no-ad or timeout, so later
     * callbacks of that show are dropped by the null checks.
     */
    private ChaPingListener chaPingShowListener;
    /**
     * Caller of the accepted video show, cleared on the same events as the interstitial one.
     */
    private ShiPinListener shiPinShowListener;
    /**
     * Caller of the accepted banner show; only the 3000 ms timeout clears it, otherwise the next
     * accepted showBanner replaces it.
     */
    private BannerListener bannerListener;
    /**
     * Receives init results from all three registered listeners and stays null until initChaPing
     * runs.
     */
    private InitListener guanggaoinitListener;
    /**
     * Set by onApplication; while true, adInit returns at once.
     */
    private boolean needSplash = false;
    /**
     * Cooldown flags, one per kind: false from an accepted show until its 7000 ms message arrives.
     */
    private boolean ChapingcanShowAd = true;
    private boolean ShipincanShowAd = true;
    private boolean bannercanShowAd = true;
    // 冷却结束后重新允许展示对应类型的广告 (0 插屏, 1 视频, 2 banner)
    private Handler showAd7S = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message code other than 0, 1 or 2 is ignored.
            switch (msg.what) {
                case 0:
                    ChapingcanShowAd = true;
                    Log.d("qygad", "7秒已过，可再次调用JF");
                    break;
                case 1:
                    ShipincanShowAd = true;
                    Log.d("qygad", "7秒已过，可再次调用JF");
                    break;
                case 2:
                    bannercanShowAd = true;
                    Log.d("qygad", "7秒已过，可再次调用JF");
                    break;
            }
        }
    };

    // 超时未收到结果时通知调用方改用渠道广告
    private Handler showQuDaoAd3S = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case reports "超时" once and nulls the listener, so the late result of that show
            // reaches nobody.
            switch (msg.what) {
                case 0:
                    if(chaPingShowListener!=null){
                        chaPingShowListener.onShowQuDao("超时");
                        chaPingShowListener=null;
                    }
					break;
				case 1:
					if (shiPinShowListener!=null){
						shiPinShowListener.onShowQuDao("超时");
						shiPinShowListener = null;
					}
					break;
                case 2:
                    if(bannerListener!=null){
                        bannerListener.onShowQuDao("超时");
                        bannerListener=null;
                    }
                    break;
            }
        }
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private JfSdkUtil() {

    }

    /**
     * Both Handler fields bind to the Looper of the thread that makes the first call, so that
     * thread needs a Looper, or Handler() throws a RuntimeException.
     */
    public static JfSdkUtil getInstance() {
        if (jfSdkUtil == null) {
            jfSdkUtil = new JfSdkUtil();
        }
        return jfSdkUtil;
    }


    /**
     * Must run before initChaPing, because adInit reads needSplash. An Application context is not
     * an Activity, so starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
     */
    public void onApplication(Application application, boolean needSplash) {
        this.needSplash = needSplash;
        if (needSplash) {
            Intent intent = new Intent();
            intent.setClass(application, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    /**
     * Becomes true only in the success callback; a failure, or a call made while init is still
     * pending, lets the next initChaPing start init again.
     */
    private boolean adInit = false;

    private void adInit(Activity activity) {
        if (needSplash || adInit)
            return;
        // Only the two init callbacks act here; the other ad events are ignored.
        ApiS_Common.adInit(activity, new Listener() {
            @Override
            public void onAdInitFailed(String s) {
                Log.e("qygad", s + ">>>onAdInitFailed>>>" + "adInit");
            }

            @Override
            public void onAdInitSucessed(String s) {
                Log.e("qygad", s + ">>onAdInitSucessed>>>>" + "adInit");
                adInit=true;
            }

            @Override
            public void onAdPresent(String s) {

            }

            @Override
            public void onAdClick(String s) {

            }

            @Override
            public void onAdFailed(String s) {

            }

            @Override
            public void onAdClosed(String s) {

            }

            @Override
            public void onAdNoAd(String s) {

            }


        });

    }

    /**
     * Order matters: the library init is tried first, then the init listener is stored before the
     * three registrations whose init callbacks read it. Interstitial and banner both register
     * through adIntervalInit, and video registers through adVideoInit.
     */
    public void initChaPing(final Activity activity, InitListener guanggaoinitListener) {
        adInit(activity);
        this.guanggaoinitListener = guanggaoinitListener;
        ApiS_Common.adIntervalInit(activity, chaPingAdListener);
        ApiS_Common.adIntervalInit(activity, bannerAdListener);
        ApiS_Common.adVideoInit(activity, shiPinAdListener);
    }


    /**
     * The listener is replaced only when the show goes ahead. A call rejected within 7 s leaves
     * the callbacks of the show that is already pending with its own caller.
     */
    public void showChaPing(final Activity activity, final int point, ChaPingListener chaPingShowListener) {
        // Example: an accepted call at t=0 gets "超时" at 3000 ms unless a present, fail or no-ad
        // result comes first, and the next call is accepted only after 7000 ms.
        if (ChapingcanShowAd) {
            this.chaPingShowListener = chaPingShowListener;
            // The flag is cleared before the Runnable is posted, so a second call made before the
            // Runnable runs is already rejected.
            ChapingcanShowAd = false;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.e("qygad", "展示JF插屏广告");
                    ApiS_Common.adIntervalShow(activity, point);
                    // Both delays count from when the Runnable runs on the UI thread, not from the
                    // call.
                    showAd7S.sendEmptyMessageDelayed(0, 7000);
                    showQuDaoAd3S.sendEmptyMessageDelayed(0, 3000);

                }
            });
        } else {
            Log.d("qygad", "7秒之内不能重复调用JF");
            // The parameter shadows the field here, so "7秒" goes to the caller that was rejected.
            if(chaPingShowListener!=null){
                chaPingShowListener.onShowQuDao("7秒");
            }
        }

    }

    /**
     * Unlike the other two listeners, only a presented banner cancels the 3000 ms timeout, and
     * nothing here clears bannerListener.
     */
    private Listener bannerAdListener = new Listener() {
        // Init results come from the adIntervalInit registration in initChaPing and are forwarded
        // with the library's string.
        @Override
        public void onAdInitSucessed(String s) {
            if (guanggaoinitListener != null) {
                Log.d("qygad", "JF插BANNER广告初始化成功==" + s);
                guanggaoinitListener.initBannerSuccess(s);
            }
        }

        @Override
        public void onAdInitFailed(String s) {
            if (guanggaoinitListener != null) {
                Log.d("qygad", "JF插BANNER广告初始化失败==" + s);
                guanggaoinitListener.initBannerFailed(s);
            }
        }

        @Override
        public void onAdPresent(String s) {
            showQuDaoAd3S.removeMessages(2);
            if (bannerListener != null) {
                Log.d("qygad", "JFBANNER广告成功==" + s);
                bannerListener.onAdPresent(s);
            }
        }

        @Override
        public void onAdClick(String s) {
            if (bannerListener != null) {
                Log.d("qygad", "JFbanner广告被点击==" + s);
                bannerListener.onAdClick(s);
            }
        }

        // A failure leaves the timeout pending, so the caller can get onAdFailed and then "超时" at
        // 3000 ms.
        @Override
        public void onAdFailed(String s) {
            if (bannerListener != null) {
                Log.d("qygad", "JF插BANNER广告显示失败==" + s);
                bannerListener.onAdFailed(s);
            }
        }

        @Override
        public void onAdClosed(String s) {
            if (bannerListener != null) {
                Log.d("qygad", "JFBANNER广告被关闭==" + s);
                bannerListener.onAdClosed(s);
            }
        }

        @Override
        public void onAdNoAd(String s) {
            if (bannerListener != null) {
                Log.d("qygad", "JF插BANNER  no广告==" + s);
                bannerListener.onAdNoAd(s);
            }
        }
    };


    /**
     * Receives interstitial events from adIntervalInit and forwards them to chaPingShowListener.
     */
    private Listener chaPingAdListener = new Listener() {
        @Override
        public void onAdInitSucessed(String s) {
            if (guanggaoinitListener != null) {
                Log.d("qygad", "插屏广告初始化成功 " + s);
                // initChaPingSuccess takes no argument, so s only reaches the log.
                guanggaoinitListener.initChaPingSuccess();
            }
        }

        @Override
        public void onAdInitFailed(String s) {
            if (guanggaoinitListener != null) {
                Log.d("qygad", "插屏广告初始化失败 " + s);
                guanggaoinitListener.initChaPintFailed(s);
            }
        }

        @Override
        public void onAdPresent(String s) {
            // A presented ad cancels the timeout but keeps the listener, so clicks and the close
            // still reach the caller.
            showQuDaoAd3S.removeMessages(0);
            if (chaPingShowListener != null) {
                chaPingShowListener.onAdPresent(s);
            }

        }

        @Override
        public void onAdClick(String s) {
            if (chaPingShowListener != null) {
                Log.d("qygad", "JF插屏广告被点击==" + s);
                chaPingShowListener.onAdClick(s);
            }

        }

        @Override
        public void onAdFailed(String s) {
            // This removes the pending interstitial timeout only; the video and banner ones stay.
            showQuDaoAd3S.removeMessages(0);
            if (chaPingShowListener != null) {
                Log.d("qygad", "JF插屏广告显示失败==" + s);
                chaPingShowListener.onAdFailed(s);
                chaPingShowListener.onShowQuDao(s);
                // Later events of this show reach no one until the next accepted showChaPing
                // stores a listener.
                chaPingShowListener = null;
            }
        }

        // Closing keeps the listener; only the next accepted show replaces it.
        @Override
        public void onAdClosed(String s) {
            if (chaPingShowListener != null) {
                Log.d("qygad", "JF插屏广告被关闭==" + s);
                chaPingShowListener.onAdClosed(s);
            }
        }

        @Override
        public void onAdNoAd(String s) {
            // This cancels only the pending interstitial timeout.
            showQuDaoAd3S.removeMessages(0);
            if (chaPingShowListener != null) {
                Log.d("qygad", "JF插屏广告显示无广告==" + s);
                chaPingShowListener.onAdNoAd(s);
                chaPingShowListener.onShowQuDao(s);
                chaPingShowListener = null;
            }
        }
    };


    /**
     * Works like showChaPing but with fixed point 0, cooldown code 1 and timeout code 1.
     */
    public void showShipin(final Activity activity, ShiPinListener shiPinShowListener) {
        if (ShipincanShowAd) {
            // Replaced only when accepted; a rejected caller never overwrites the pending one.
            this.shiPinShowListener = shiPinShowListener;
            ShipincanShowAd = false;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.e("qygad", "展示JF插屏广告");
                    ApiS_Common.adVideoShow(activity, 0);
                    showAd7S.sendEmptyMessageDelayed(1, 7000);
                    showQuDaoAd3S.sendEmptyMessageDelayed(1, 3000);
                }
            });
        } else {
            Log.d("qygad", "7秒之内不能重复调用JF");
            if (shiPinShowListener != null) {
                // The parameter again, so only the rejected caller hears "7秒".
                shiPinShowListener.onShowQuDao("7秒");
            }
        }
    }


    /**
     * Receives video events from adVideoInit and forwards them with no logging.
     */
    private Listener shiPinAdListener = new Listener() {
        @Override
        public void onAdInitSucessed(String s) {
            if (guanggaoinitListener != null) {
                guanggaoinitListener.initShiPinSuccess();
            }
        }

        @Override
        public void onAdInitFailed(String s) {
            if (guanggaoinitListener != null) {
                guanggaoinitListener.initShiPinFailed(s);
            }
        }

        @Override
        public void onAdPresent(String s) {
            // The timeout is cancelled while the listener is kept for the click and close of the
            // same video.
            showQuDaoAd3S.removeMessages(1);
            if (shiPinShowListener != null) {
                shiPinShowListener.onAdPresent(s);
            }
        }

        @Override
        public void onAdClick(String s) {
            if (shiPinShowListener != null) {
                shiPinShowListener.onAdClick(s);
            }

        }

        @Override
        public void onAdFailed(String s) {
            // This removes the pending video timeout only; the interstitial and banner ones stay.
            showQuDaoAd3S.removeMessages(1);
            if (shiPinShowListener != null) {
                shiPinShowListener.onAdFailed(s);
                shiPinShowListener.onShowQuDao(s);
                // After failure or no-ad, the caller has already been told to use its channel ad,
                // so further video events are dropped.
                shiPinShowListener = null;
            }

        }

        @Override
        public void onAdClosed(String s) {
            if (shiPinShowListener != null) {
                shiPinShowListener.onAdClosed(s);
            }
        }


        @Override
        public void onAdNoAd(String s) {
            // As in onAdFailed, only the pending video timeout is dropped here.
            showQuDaoAd3S.removeMessages(1);
            if (shiPinShowListener != null) {
                shiPinShowListener.onAdNoAd(s);
                shiPinShowListener.onShowQuDao(s);
                shiPinShowListener = null;
            }

        }
    };


    public void showBanner(final Activity activity, final int point, BannerListener bannerListener) {
        if (bannercanShowAd) {
            // Overwrites any earlier banner caller, because only the timeout ever clears this
            // field.
            this.bannerListener = bannerListener;
            bannercanShowAd = false;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.e("qygad", "展示JFbanner广告");
                    // Results from this banner arrive in the bannerAdListener field, which forwards
                    // them to the stored bannerListener.
                    ApiS_Common.adBannerAdd(activity, 0, bannerAdListener);
                    // The banner is made visible right after it is added, inside the same
                    // Runnable.
                    ApiS_Common.adBannerSetVisible(true);
                    // Same timers as the other kinds, with code 2 in both handlers.
                    showAd7S.sendEmptyMessageDelayed(2, 7000);
                    showQuDaoAd3S.sendEmptyMessageDelayed(2, 3000);

                }
            });
        } else {
            Log.d("qygad", "7秒之内不能重复调用JF");
            // The parameter shadows the field, so the pending banner caller is not told.
            if (bannerListener != null) {
                bannerListener.onShowQuDao("7秒");
            }
        }

    }


}
