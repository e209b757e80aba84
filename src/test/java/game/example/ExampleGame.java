/*
 * Plays a whole game start under Robolectric. The application hook launches the splash, and a
 * GameActivity inits ads, asks for each kind and starts a NetFileIO download. The test then lets
 * the fake clock and the download run, and prints each listener's record and the loaded config.
 */
package game.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.elvilia.adsdk.CdnServer;
import com.elvilia.adsdk.NetFileIO;
import com.sun.net.httpserver.HttpServer;

import game.qyg.sdk.Calls;
import game.qyg.sdk.JfSdkUtil;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A small game using the library, run under Robolectric: mvn -q test -Dtest=ExampleGame
 * It prints what the library gives back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    public static class GameActivity extends Activity {
        final Calls init = new Calls();
        final Calls chaPing = new Calls();
        final Calls shiPin = new Calls();
        final Calls banner = new Calls();
        NetFileIO netFileIO;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            JfSdkUtil.getInstance().initChaPing(this, init);
            JfSdkUtil.getInstance().showChaPing(this, 1, chaPing);
            JfSdkUtil.getInstance().showShipin(this, shiPin);
            JfSdkUtil.getInstance().showBanner(this, 1, banner);
            // The constructor starts the download, so url has to be set before the activity is
            // built.
            netFileIO = new NetFileIO(this, "g1");
        }
    }

    @Test
    public void run() throws Exception {
        HttpServer cdn = CdnServer.serve();
        // Set before buildActivity, because onCreate builds the NetFileIO.
        NetFileIO.url = CdnServer.URL;
        Application application = RuntimeEnvironment.getApplication();
        JfSdkUtil.getInstance().onApplication(application, true);
        // onApplication with true starts an activity; its class name is kept for printing.
        String splash = shadowOf(application).getNextStartedActivity().getComponent().getClassName();

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Three seconds on the fake clock let the posted no-ad answers and the banner's 3 s
        // timeout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Calls again = new Calls();
        // This falls within the 7 s interstitial cooldown, so it is expected to be answered at
        // once with onShowQuDao.
        JfSdkUtil.getInstance().showChaPing(game, 1, again);
        NetFileIO io = game.netFileIO;
        // The same 10 s bound that NetFileIOTest.waitFor uses.
        for (int i = 0; i < 500 && !io.bIoEnd; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Frees port 18321 for the other tests.
        cdn.stop(0);

        System.out.println("init: " + game.init.list);
        System.out.println("interstitial: " + game.chaPing.list);
        System.out.println("video: " + game.shiPin.list);
        System.out.println("banner: " + game.banner.list);
        System.out.println("interstitial again within 7 s: " + again.list);
        System.out.println("splash started: " + splash);
        System.out.println("curSwitch: " + io.curSwitch + ", newVersion: " + io.newVersion);
        System.out.println("config: type " + io.type + ", screen " + io.devW + "x" + io.devH + ", floatMove " + io.move
                + ", defX " + io.defX + ", defY " + io.defY + ", builtInUrl " + io.bulitInH5Url
                + ", urls " + Arrays.toString(io.h5Urls));
        // Counts images that are not null; imgs stays null when no config was loaded.
        int images = io.builtInImg == null ? 0 : 1;
        for (int i = 0; io.imgs != null && i < io.imgs.length; i++) images += io.imgs[i] == null ? 0 : 1;
        System.out.println("images loaded: " + images + " (load ended: " + io.bIoEnd + ")");
    }
}
