/*
 * Declares the six callbacks, each taking one string, through which a game hears how a banner show
 * went.
 */
package game.qyg.sdk.listener;

/**
 * 由游戏实现：接收JfSdkUtil.showBanner 的banner广告回调，onShowQuDao表示改用渠道广告
 */
public interface BannerListener {
    void onShowQuDao(String s);

    void onAdPresent(String s);

    void onAdClick(String s);

    void onAdFailed(String s);

    void onAdClosed(String s);

    void onAdNoAd(String s);
}
