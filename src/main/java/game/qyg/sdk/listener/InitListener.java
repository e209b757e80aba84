/*
 * Declares a success and a failure callback for each of three ad kinds; two of the successes take
 * no string.
 */
package game.qyg.sdk.listener;

/**
 * 由游戏实现：接收JfSdkUtil.initChaPing中插屏、banner、视频初始化的结果
 */
public interface InitListener {
    void initChaPingSuccess();

    void initChaPintFailed(String s);

    void initBannerSuccess(String s);

    void initBannerFailed(String s);

    void initShiPinSuccess();

    void initShiPinFailed(String s);
}
