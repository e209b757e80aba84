/*
 * Implements all four listener interfaces by adding one string to a list for each callback. Tests
 * compare that list whole against the calls they expect, in order.
 */
package game.qyg.sdk;

import game.qyg.sdk.listener.BannerListener;
import game.qyg.sdk.listener.ChaPingListener;
import game.qyg.sdk.listener.InitListener;
import game.qyg.sdk.listener.ShiPinListener;

import java.util.ArrayList;
import java.util.List;

/** A game's listener for every kind: it keeps what comes back, one entry a call. */
public class Calls implements InitListener, ChaPingListener, ShiPinListener, BannerListener {
    /**
     * Each entry is the method name, followed by a space and the argument for methods that take
     * one, so the exact text matters to the tests.
     */
    public final List<String> list = new ArrayList<>();

    public void initChaPingSuccess() { list.add("initChaPingSuccess"); }
    public void initChaPintFailed(String s) { list.add("initChaPintFailed " + s); }
    public void initBannerSuccess(String s) { list.add("initBannerSuccess " + s); }
    public void initBannerFailed(String s) { list.add("initBannerFailed " + s); }
    public void initShiPinSuccess() { list.add("initShiPinSuccess"); }
    public void initShiPinFailed(String s) { list.add("initShiPinFailed " + s); }
    public void onShowQuDao(String s) { list.add("onShowQuDao " + s); }
    public void onAdPresent(String s) { list.add("onAdPresent " + s); }
    public void onAdClick(String s) { list.add("onAdClick " + s); }
    public void onAdFailed(String s) { list.add("onAdFailed " + s); }
    public void onAdClosed(String s) { list.add("onAdClosed " + s); }
    public void onAdNoAd(String s) { list.add("onAdNoAd " + s); }
}
