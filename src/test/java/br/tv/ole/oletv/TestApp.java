package br.tv.ole.oletv;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import br.tv.ole.core_view.fragments.FragmentVideo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against a {@link TestServer} holding a test licence: the server answers the sign-in
 * chain, the channel list (three TV channels and a radio, each with a current and a next
 * program), the stream addresses and the message log the way the app reads them.
 */
public final class TestApp implements AutoCloseable {
    public static final String CHANNELS_HASH = "channels-1";

    public final TestServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public TestApp() throws Exception {
        server = new TestServer();
        Host.install();
        // the device's Wi-Fi address, for hosts whose network has no eth0 or wlan0
        final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        server.license();
        server.on(q -> q.contains("macAddress=") && !q.contains("apiLevel="), q -> "{\"status\":\"success\",\"data\":{\"update\":false}}", false)
                .on(q -> q.equals("/v3/?"), q -> channels().toString(), false)
                .on(q -> q.contains("channelId="), q -> programsAndAddress().toString(), false)
                .always("lastMessageLogId=", "{\"status\":\"success\",\"records\":[]}")
                .on(q -> q.contains("apiLevel=") && !q.contains("macAddress="), q -> "{\"status\":\"success\",\"code\":200,\"data\":" + sessionText() + "}", false);
    }

    /** The session data of an active account. */
    public static JSONObject session() throws Exception {
        return new JSONObject().put("deviceId", "device-1").put("token", "token-1").put("update", false)
                .put("partnerLogoHash", "").put("partnerBackgroundHash", "").put("partnerTextColor", "")
                .put("accountName", "Conta Teste").put("username", "teste").put("hasVod", true)
                .put("channelsHash", CHANNELS_HASH).put("messageLogId", 1).put("showAccountInfo", true)
                .put("hasHardwareAuthentication", false).put("identity", "DEFAULT").put("ui", "ADVANCED")
                .put("accountStatus", true).put("showIdleMessage", false);
    }

    /** Signs the device in by its hardware, as the server does for a known box. */
    public TestApp hardwareSession() {
        server.on(q -> q.contains("cpuSerialNumber=") && q.contains("apiLevel=") && !q.contains("username="),
                q -> "{\"status\":\"success\",\"data\":" + sessionText() + "}", false);
        return this;
    }

    private static String sessionText() {
        try {
            return session().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject channel(int id, String number, String name, String type, String classification) throws Exception {
        return new JSONObject().put("id", id).put("number", number).put("name", name)
                .put("genre", new JSONObject().put("name", "RADIO".equals(type) ? "Rádio" : "Variedades").put("type", type)
                        .put("classification", classification).put("startNumber", "RADIO".equals(type) ? 900 : 1))
                .put("iconId", JSONObject.NULL).put("hasCatchUp", true).put("hasStartOver", true).put("epgHash", "epg-" + id);
    }

    public static JSONObject channels() {
        try {
            return new JSONObject().put("status", "success").put("data", new JSONObject().put("hash", CHANNELS_HASH))
                    .put("records", new JSONArray()
                            .put(channel(1, "001", "Canal Um", "TV", "FREE"))
                            .put(channel(2, "002", "Canal Dois", "TV", "FREE"))
                            .put(channel(3, "003", "Canal Três", "TV", "FREE"))
                            .put(channel(90, "900", "Rádio Um", "RADIO", "FREE")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Programs of a channel and its stream address: one answer serves both requests. */
    public JSONObject programsAndAddress() {
        try {
            final long now = System.currentTimeMillis();
            return new JSONObject().put("status", "success")
                    .put("records", new JSONArray()
                            .put(new JSONObject().put("start", now - 600_000).put("end", now + 1_200_000).put("title", "Jornal").put("titleComplement", "").put("rating", "L"))
                            .put(new JSONObject().put("start", now + 1_200_000).put("end", now + 3_600_000).put("title", "Filme").put("titleComplement", "Parte 1").put("rating", "14")))
                    .put("data", new JSONObject().put("url", server.url() + "live/stream.m3u8").put("userAgent", "test").put("token", "stream-token"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in by hardware, starts, and waits until the player has a channel. */
    public TestApp startPlaying() throws InterruptedException {
        hardwareSession().start();
        idleUntil(() -> video() != null && video().getMediaPlayer().getCurrentMedia() != null, 10_000);
        return this;
    }

    /** The player fragment, once the app has added it at sign-in. */
    public FragmentVideo video() {
        return (FragmentVideo) activity.getFragmentVideo();
    }

    /** A key press on the remote (down and up); returns whether the down was taken. */
    public boolean key(int keyCode) {
        final boolean taken = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return taken;
    }

    public TestApp start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return this;
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in " + timeoutMillis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time. */
    public static void idleFor(long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Lets a held answer go, waits while it is read and its task waits on the main thread, then
     * closes the activity and runs what it left posted.
     */
    public void closeAfter(CountDownLatch answer) throws InterruptedException {
        answer.countDown();
        Thread.sleep(500);
        controller.pause().stop().destroy();
        controller = null;
        idleFor(100);
    }

    @Override
    public void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.close();
    }
}
