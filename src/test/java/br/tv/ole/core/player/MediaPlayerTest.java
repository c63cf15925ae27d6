package br.tv.ole.core.player;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.oletv.R;
import br.tv.ole.oletv.TestApp;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private static final long TIMEOUT = 10_000;

    private static Player player(TestApp app) {
        return ((PlayerView) app.activity.findViewById(R.id.videoSurface)).getPlayer();
    }

    private static Media media(TestApp app) {
        return app.activity.getFragmentVideo().getMediaPlayer().getCurrentMedia();
    }

    private static boolean playing(TestApp app, int channelId) {
        final Media media = media(app);
        return media instanceof Channel && ((Channel) media).getId() == channelId && player(app).getCurrentMediaItem() != null;
    }

    private static TestApp started(TestApp app) throws Exception {
        app.start();
        TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, TIMEOUT);
        return app;
    }


    private static String address(String url) {
        return "{\"status\":\"success\",\"data\":{\"url\":\"" + url + "\",\"userAgent\":\"agente-teste\",\"token\":\"t\"}}";
    }

    @Test
    public void channelAddressBecomesAnHlsSourceAndTheFragmentShowsTheChannel() throws Exception {
        final List<String> userAgents = new CopyOnWriteArrayList<>();
        try (ServerSocket playlists = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
             TestApp app = new TestApp().hardwareSession()) {
            final Thread thread = new Thread(() -> servePlaylist(playlists, userAgents));
            thread.setDaemon(true);
            thread.start();
            final String url = "http://127.0.0.1:" + playlists.getLocalPort() + "/live/canal.m3u8";
            app.server.on(q -> q.equals("/v3/?channelId=1"), q -> address(url), false);
            started(app);
            TestApp.idleUntil(() -> player(app) != null && player(app).getCurrentManifest() instanceof HlsManifest, TIMEOUT);
            assertEquals(1, ((Channel) media(app)).getId());
            assertEquals(url, player(app).getCurrentMediaItem().localConfiguration.uri.toString());
            assertTrue(userAgents.contains("agente-teste"));
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.channelPagerContainer).getVisibility());
        }
    }

    private static void servePlaylist(ServerSocket serverSocket, List<String> userAgents) {
        final byte[] body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.US_ASCII);
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                final boolean playlist = reader.readLine().contains(".m3u8");
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("user-agent:")) {
                        userAgents.add(line.substring(11).trim());
                    }
                }
                socket.getOutputStream().write(((playlist ? "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.apple.mpegurl\r\nContent-Length: " + body.length
                        : "HTTP/1.1 404 Not Found\r\nContent-Length: 0") + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (playlist) {
                    socket.getOutputStream().write(body);
                }
            } catch (Exception ignored) {
                // closed with the test
            }
        }
    }

    @Test
    public void channelKeysZapThroughTheRing() throws Exception {
        try (TestApp app = started(new TestApp().hardwareSession())) {
            TestApp.idleUntil(() -> playing(app, 1), TIMEOUT);
            app.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
            TestApp.idleUntil(() -> playing(app, 3) && app.server.count("channelId=3") > 0, TIMEOUT);
            app.key(KeyEvent.KEYCODE_CHANNEL_UP);
            TestApp.idleUntil(() -> playing(app, 1), TIMEOUT);
            app.key(KeyEvent.KEYCODE_CHANNEL_UP);
            TestApp.idleUntil(() -> playing(app, 2) && app.server.count("channelId=2") > 0, TIMEOUT);
        }
    }

    @Test
    public void adultChannelAsksForThePasswordAndPlaysOnceUnlocked() throws Exception {
        final JSONObject channels = TestApp.channels();
        channels.getJSONArray("records").getJSONObject(0).getJSONObject("genre").put("classification", Channel.CLASSIFICATION_ADULT);
        try (TestApp app = new TestApp().hardwareSession()) {
            app.server.on(q -> q.equals("/v3/?"), q -> channels.toString(), false).always("password=", "{\"status\":\"success\"}");
            started(app);
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.parentalControlDigit1) != null, TIMEOUT);
            assertEquals(1, ((Channel) media(app)).getId());
            assertNull(player(app).getCurrentMediaItem());
            assertEquals(0, app.server.count("channelId=1"));
            for (int keyCode : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
                app.key(keyCode);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            TestApp.idleUntil(() -> playing(app, 1), TIMEOUT);
            assertNull(app.activity.findViewById(R.id.parentalControlDigit1));
        }
    }

    @Test
    public void failedAddressShowsTheFragmentMessage() throws Exception {
        try (TestApp app = new TestApp().hardwareSession()) {
            app.server.on(q -> q.equals("/v3/?channelId=1"), q -> "{\"status\":\"error\",\"errorCode\":600}", false);
            started(app);
            final TextView message = app.activity.findViewById(R.id.mediaMessage);
            TestApp.idleUntil(() -> message.getVisibility() == View.VISIBLE, TIMEOUT);
            assertEquals(app.activity.getString(R.string.media_message_device), message.getText().toString());
            assertNull(player(app).getCurrentMediaItem());
            assertNotNull(media(app));
        }
    }
}
