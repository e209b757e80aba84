/*
 * Runs NetFileIO under Robolectric against the local CdnServer, with one test for each outcome: a
 * full download, a reload from the kept folder, a missing image, a missing or malformed config,
 * and no server at all. Each test builds a NetFileIO, whose constructor starts the download.
 * waitFor then pumps the main looper so that the download's posted results run. Each test then
 * reads the public fields and the latest toast.
 */
package com.elvilia.adsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetFileIOTest {
    /**
     * Every asserted URL starts with this: CdnServer.URL followed by the folder g1 that is passed
     * to the constructor.
     */
    private static final String CDN = "http://127.0.0.1:18321/g1/";
    private Activity activity;
    private HttpServer cdn;

    @Before
    public void setUp() {
        // url is static, so it has to be set before any NetFileIO is built in the test.
        NetFileIO.url = CdnServer.URL;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // cdn stays null in the test that serves nothing. Stopping the server frees port 18321, so
        // the next test's serve can bind it again.
        if (cdn != null) cdn.stop(0);
    }

    /** Lets the download threads' messages run on the main looper until done, for 10 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms each. The loop returns without failing when time runs out,
        // which is why each test asserts the state again after waiting.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The same expectations serve both the fresh download and the reload from the folder, so both
     * paths must fill every field alike.
     */
    private static void assertConfig(NetFileIO io) {
        assertEquals(2, io.type);
        assertEquals(1280, io.devW);
        assertEquals(720, io.devH);
        assertTrue(io.move);
        assertEquals(0.9, io.defX, 0);
        assertEquals(0.25, io.defY, 0);
        assertEquals(CDN + "builtin.html", io.bulitInH5Url);
        assertArrayEquals(new String[] {CDN + "page1.html", CDN + "page2.html"}, io.h5Urls);
        assertArrayEquals(new String[] {CDN + "img1.png", CDN + "img2.png"}, io.imgUrls);
        // Widths tell the images apart: 16 is the built-in image, 12 and 10 are the two list
        // images, and 32 is the default used when one fails.
        assertEquals(16, io.builtInImg.getWidth());
        assertEquals(12, io.imgs[0].getWidth());
        assertEquals(10, io.imgs[1].getWidth());
    }

    @Test
    public void fullLoadFetchesSwitchVersionConfigAndImages() throws Exception {
        cdn = CdnServer.serve();
        final NetFileIO io = new NetFileIO(activity, "g1");
        // The wait needs both the end flag and switch "1"; the asserts after it repeat both, so a
        // timeout fails right here.
        waitFor(() -> io.bIoEnd && io.curSwitch.equals("1"));
        assertTrue(io.bIoEnd);
        assertEquals("1", io.curSwitch);
        assertEquals("3", io.newVersion);
        assertConfig(io);
        assertEquals(24, io.balloonImg.getWidth());
        // The version file is kept in the private dir named by wdir and holds the same "3" as
        // newVersion.
        File version = new File(activity.getDir(NetFileIO.wdir, Context.MODE_PRIVATE), NetFileIO.FN_VER);
        assertEquals("3", new String(Files.readAllBytes(version.toPath())));
    }

    @Test
    public void keptResourcesLoadFromTheFolder() throws Exception {
        cdn = CdnServer.serve();
        final NetFileIO io = new NetFileIO(activity, "g1");
        waitFor(() -> io.bIoEnd);
        // kept under the CDN's own names, which a later launch looks for again
        String[] names = activity.getDir(NetFileIO.wdir, Context.MODE_PRIVATE).list();
        // File.list gives no fixed order, so the names are sorted before being compared.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"builtin.png", "cfg.json", "img1.png", "img2.png", "version.txt"}, names);
        final NetFileIO kept = new NetFileIO(activity, "g1");
        // Nothing idles the looper between construction and this call, so the new download's
        // messages have not run yet and the fields checked next come from the folder.
        kept.loadLocalRes();
        assertConfig(kept);
        // its own download goes on in the background: let it end inside this test
        waitFor(() -> kept.bIoEnd);
    }

    @Test
    public void missingImageBecomesDefaultImage() throws Exception {
        cdn = CdnServer.serve("/g1/img1.png");
        final NetFileIO io = new NetFileIO(activity, "g1");
        waitFor(() -> io.bIoEnd);
        assertTrue(io.bIoEnd);
        // img1.png was answered 404, so the first slot holds the 32-wide default while img2 still
        // loads.
        assertEquals(32, io.imgs[0].getWidth());
        assertEquals(10, io.imgs[1].getWidth());
        assertEquals("部分资源更新失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingConfigEndsTheLoad() throws Exception {
        // Without the config the load still ends, and only the config-failure toast is shown.
        cdn = CdnServer.serve("/g1/cfg.json");
        final NetFileIO io = new NetFileIO(activity, "g1");
        waitFor(() -> io.bIoEnd);
        assertTrue(io.bIoEnd);
        assertEquals("配置文件获取失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedConfigFailsLikeAMissingOne() throws Exception {
        cdn = CdnServer.serve();
        // HttpServer picks the longest matching context, so this path overrides "/". The body has
        // only type, which counts as a failed config.
        cdn.createContext("/g1/cfg.json", exchange -> {
            byte[] body = "{\"type\": 2}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        final NetFileIO io = new NetFileIO(activity, "g1");
        waitFor(() -> io.bIoEnd);
        assertTrue(io.bIoEnd);
        assertEquals("配置文件获取失败", ShadowToast.getTextOfLatestToast());
        // the kept config is the malformed one: nothing loads from it
        io.loadLocalRes();
        // A null builtInImg shows that loading from the kept malformed config stopped before any
        // image.
        assertNull(io.builtInImg);
    }

    @Test
    public void withNothingServedVersionCheckFails() throws Exception {
        final NetFileIO io = new NetFileIO(activity, "g1");
        // With no server, bIoEnd never turns true, so the wait is on the toast instead, and the
        // switch keeps "0".
        waitFor(() -> "版本检查失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("版本检查失败", ShadowToast.getTextOfLatestToast());
        assertFalse(io.bIoEnd);
        assertEquals("0", io.curSwitch);
    }
}
