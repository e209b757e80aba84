package game.qyg.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.umeng.analytics.sdk.Listener;
import com.umeng.analytics.sdk.SplashActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JfSdkUtilTest {
    private static final String NO_AD = "no ad: ";
    private final Calls init = new Calls();
    private Activity activity;
    private JfSdkUtil util;

    @Before
    public void setUp() {
        // The singleton outlives a test in Robolectric's sandbox: each test starts a new game.
        ReflectionHelpers.setStaticField(JfSdkUtil.class, "jfSdkUtil", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        util = JfSdkUtil.getInstance();
        util.initChaPing(activity, init);
    }

    /**
     * Runs the main-looper tasks that fall due within ms of fake time; advance(0) runs only tasks
     * already due.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashStartsOnlyWhenAsked() {
        Application application = RuntimeEnvironment.getApplication();
        util.onApplication(application, false);
        assertNull(shadowOf(application).getNextStartedActivity());

        util.onApplication(application, true);
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void initResultsReachInitListener() {
        // Three successes in order; the banner's success carries the string from adIntervalInit.
        assertEquals(Arrays.asList("initChaPingSuccess", "initBannerSuccess adIntervalInit", "initShiPinSuccess"),
                init.list);
    }

    @Test
    public void interstitialFallsBackOnceAndCoolsDownFor7s() {
        Calls first = new Calls();
        util.showChaPing(activity, 5, first);
        advance(0);
        List<String> noAd = Arrays.asList("onAdNoAd " + NO_AD + "adIntervalShow 5",
                "onShowQuDao " + NO_AD + "adIntervalShow 5");
        assertEquals(noAd, first.list);

        Calls second = new Calls();
        util.showChaPing(activity, 5, second);
        // A second request inside the cooldown is answered at once, before any advance, with "7秒".
        assertEquals(Arrays.asList("onShowQuDao 7秒"), second.list);

        advance(7000);
        // 7 s later the first listener has nothing more: a no-ad leaves no timeout pending.
        assertEquals("no timeout after the no-ad", noAd, first.list);
        Calls third = new Calls();
        util.showChaPing(activity, 5, third);
        advance(0);
        assertEquals(noAd, third.list);
    }

    @Test
    public void videoFallsBackWithItsOwnCooldown() {
        Calls video = new Calls();
        util.showShipin(activity, video);
        Calls interstitial = new Calls();
        util.showChaPing(activity, 1, interstitial);
        advance(3000);
        assertEquals(Arrays.asList("onAdNoAd " + NO_AD + "adVideoShow 0", "onShowQuDao " + NO_AD + "adVideoShow 0"),
                video.list);
        // The interstitial still gets its two entries, so the video show did not start the
        // interstitial's cooldown.
        assertEquals(2, interstitial.list.size());

        Calls again = new Calls();
        util.showShipin(activity, again);
        assertEquals(Arrays.asList("onShowQuDao 7秒"), again.list);
    }

    @Test
    public void bannerForwardsNoAdThenTimesOutAfter3s() {
        Calls banner = new Calls();
        util.showBanner(activity, 4, banner);
        advance(2999);
        // Up to 2999 ms the banner has only the forwarded no-ad; unlike the other kinds, it does
        // not fall back on no-ad.
        assertEquals(Arrays.asList("onAdNoAd " + NO_AD + "adBannerAdd 0"), banner.list);
        advance(1);
        // At 3000 ms the timeout adds the fallback.
        assertEquals("onShowQuDao 超时", banner.list.get(1));

        Calls again = new Calls();
        util.showBanner(activity, 4, again);
        assertEquals(Arrays.asList("onShowQuDao 7秒"), again.list);
    }

    @Test
    public void shownAdsKeepTheirCallerPastTheTimeoutAndRejectedCalls() {
        // The stand-in SDK answers no show for an activity that it never inited: the test plays
        // the SDK showing each ad, through the listeners that JfSdkUtil handed it.
        Activity quiet = Robolectric.buildActivity(Activity.class).setup().get();
        Calls chaPing = new Calls(), shiPin = new Calls(), banner = new Calls(), rejected = new Calls();
        util.showChaPing(quiet, 2, chaPing);
        util.showShipin(quiet, shiPin);
        util.showBanner(quiet, 2, banner);
        String[] sdkSide = {"chaPingAdListener", "shiPinAdListener", "bannerAdListener"};
        // Calling the SDK-side listeners that JfSdkUtil holds acts as the SDK showing each ad.
        for (String field : sdkSide) ReflectionHelpers.<Listener>getField(util, field).onAdPresent("shown");
        // Moves past the 3 s timeout; the shown ads get no timeout entry.
        advance(3000);
        util.showChaPing(quiet, 2, rejected);
        util.showShipin(quiet, rejected);
        util.showBanner(quiet, 2, rejected);
        for (String field : sdkSide) ReflectionHelpers.<Listener>getField(util, field).onAdClosed("closed");

        List<String> shown = Arrays.asList("onAdPresent shown", "onAdClosed closed");
        assertEquals(shown, chaPing.list);
        assertEquals(shown, shiPin.list);
        // the stand-in's banner answers no-ad as well, which ends no banner show
        assertEquals(Arrays.asList("onAdPresent shown", "onAdNoAd " + NO_AD + "adBannerAdd 0", "onAdClosed closed"),
                banner.list);
        // All three requests fall inside their kinds' cooldowns and are refused with "7秒".
        assertEquals(Collections.nCopies(3, "onShowQuDao 7秒"), rejected.list);
    }
}
