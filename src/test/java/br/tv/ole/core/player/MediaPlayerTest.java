/*
 * Drives the player end to end in Robolectric. A channel address answered by the fake API becomes
 * an HLS source fetched from a local socket server. An ISDB-T caption stream built byte by byte
 * becomes a text track whose cue appears after the subtitle key. Channel keys move around the
 * channel ring, an adult channel waits for the parental password, and a failed address shows the
 * fragment's message. servePlaylist supplies the playlist and segment on a daemon thread, and
 * captionSegment builds that segment from packet, section and bytes.
 */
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
import com.google.android.exoplayer2.text.isdbt.IsdbtParserTest;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    /**
     * Upper bound in milliseconds for each wait in this class.
     */
    private static final long TIMEOUT = 10_000;

    private static Player player(TestApp app) {
        return ((PlayerView) app.activity.findViewById(R.id.videoSurface)).getPlayer();
    }

    private static Media media(TestApp app) {
        return app.activity.getFragmentVideo().getMediaPlayer().getCurrentMedia();
    }

    /**
     * True only once channelId is the current media and the player holds a media item, so a
     * channel that is selected but still waiting for its address does not count.
     */
    private static boolean playing(TestApp app, int channelId) {
        final Media media = media(app);
        return media instanceof Channel && ((Channel) media).getId() == channelId && player(app).getCurrentMediaItem() != null;
    }

    /**
     * Waits until the sign-in pane is gone, which these tests take as the point where the
     * signed-in app shows the player.
     */
    private static TestApp started(TestApp app) throws Exception {
        app.start();
        TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, TIMEOUT);
        return app;
    }


    /**
     * A success answer for a channel address: the player should fetch url with the given user
     * agent, which the first test looks for in the playlist server's requests.
     */
    private static String address(String url) {
        return "{\"status\":\"success\",\"data\":{\"url\":\"" + url + "\",\"userAgent\":\"agente-teste\",\"token\":\"t\"}}";
    }

    @Test
    public void channelAddressBecomesAnHlsSourceAndTheFragmentShowsTheChannel() throws Exception {
        final List<String> userAgents = new CopyOnWriteArrayList<>();
        try (ServerSocket playlists = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
             TestApp app = new TestApp().hardwareSession()) {
            // Daemon, so a server still blocked in accept cannot keep the JVM alive; closing the
            // ServerSocket at the end of the try ends its loop.
            final Thread thread = new Thread(() -> servePlaylist(playlists, userAgents, null));
            thread.setDaemon(true);
            thread.start();
            final String url = "http://127.0.0.1:" + playlists.getLocalPort() + "/live/canal.m3u8";
            // Set before start, so the first address request for channel 1 already gets the local
            // playlist.
            app.server.on(q -> q.equals("/v3/?channelId=1"), q -> address(url), false);
            started(app);
            // An HlsManifest shows the playlist was fetched and parsed as HLS, not merely queued.
            TestApp.idleUntil(() -> player(app) != null && player(app).getCurrentManifest() instanceof HlsManifest, TIMEOUT);
            assertEquals(1, ((Channel) media(app)).getId());
            assertEquals(url, player(app).getCurrentMediaItem().localConfiguration.uri.toString());
            assertTrue(userAgents.contains("agente-teste"));
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.channelPagerContainer).getVisibility());
        }
    }

    /** Serves the playlist, and its segment when one is given. */
    private static void servePlaylist(ServerSocket serverSocket, List<String> userAgents, byte[] segment) {
        // A complete single-segment playlist: the end-list tag marks it as not live, and its one
        // segment, seg0.ts, is requested relative to the playlist URL.
        final byte[] body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.US_ASCII);
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                // Only the request line decides: a path containing .m3u8 gets the playlist,
                // anything else the segment. A client that closes before sending makes readLine
                // return null, and the catch swallows the resulting exception.
                final boolean playlist = reader.readLine().contains(".m3u8");
                String line;
                // Reads headers up to the blank line; the 11 characters cut off are the length of
                // user-agent:, which is matched case-insensitively.
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("user-agent:")) {
                        userAgents.add(line.substring(11).trim());
                    }
                }
                final byte[] content = playlist ? body : segment;
                // With no segment given, a segment request gets an empty 404. Connection: close
                // plus the exact Content-Length lets the client read to the end, and each request
                // comes on a new connection.
                socket.getOutputStream().write(((content == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0"
                        : "HTTP/1.1 200 OK\r\nContent-Type: " + (playlist ? "application/vnd.apple.mpegurl" : "video/mp2t") + "\r\nContent-Length: " + content.length)
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (content != null) {
                    socket.getOutputStream().write(content);
                }
            } catch (Exception ignored) {
                // closed with the test
            }
        }
    }

    @Test
    public void isdbtCaptionStreamBecomesATextTrackWhoseTextReachesTheCues() throws Exception {
        try (ServerSocket playlists = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
             TestApp app = new TestApp().hardwareSession()) {
            // The segment carries one caption whose text is Bom dia.
            final Thread thread = new Thread(() -> servePlaylist(playlists, new CopyOnWriteArrayList<>(), captionSegment("Bom dia")));
            thread.setDaemon(true);
            thread.start();
            app.server.on(q -> q.equals("/v3/?channelId=1"), q -> address("http://127.0.0.1:" + playlists.getLocalPort() + "/live/canal.m3u8"), false);
            started(app);
            // Uses play instead of idleUntil, because the track appears only after the segment is
            // loaded and extracted while the player's clock runs.
            play(() -> player(app) != null && player(app).getCurrentTracks().getGroups().stream()
                    .anyMatch(group -> "application/isdbt".equals(group.getTrackFormat(0).sampleMimeType)));
            // Subtitles are off until the subtitle key turns them on.
            assertTrue(player(app).getCurrentCues().cues.isEmpty());
            app.key(KeyEvent.KEYCODE_PROG_BLUE);
            // The cue comes only as playback advances, so play keeps the clock running.
            play(() -> player(app).getCurrentCues().cues.stream().anyMatch(cue -> "Bom dia".equals(String.valueOf(cue.text))));
        }
    }

    /** Lets the player's clock run until the condition holds. */
    private static void play(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline. Each round advances the main looper by 50 ms of virtual time and
        // sleeps 20 ms of real time, so loader threads off the main looper can make progress.
        // About TIMEOUT of real time passes before the assertion fails.
        final long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * A transport stream (ISO/IEC 13818-1) with a PAT, a PMT whose one stream is private PES data
     * (0x06) with the stream identifier descriptor of caption component 0x30, and one caption PES
     * (stream_id 0xBD, PTS 1 s) carrying the statement as data group 1 (ARIB STD-B24).
     */
    private static byte[] captionSegment(String text) {
        final ByteArrayOutputStream ts = new ByteArrayOutputStream();
        // table_id 0x00 is the PAT, sent on PID 0. table_id 0x02 is the PMT, sent on PID 0x0100.
        // The caption PES follows on PID 0x0101.
        packet(ts, 0x0000, section(0x00, 0x0001, 0x00, 0x01, 0xE1, 0x00));
        packet(ts, 0x0100, section(0x02, 0x0001, 0xE1, 0x01, 0xF0, 0x00, 0x06, 0xE1, 0x01, 0xF0, 0x03, 0x52, 0x01, 0x30));
        final byte[] caption = IsdbtParserTest.packet(1, text.chars().toArray());
        // PTS counts a 90 kHz clock, so 90 000 is 1 s.
        final long pts = 90_000;
        // The PES length counts the 3 header bytes after it (the two flag bytes, with PTS only,
        // and header length 5), the 5 PTS bytes and the caption, hence 8 plus caption.length. The
        // PTS is split into 3, 15 and 15 bits with marker bits set; for 90 000 the top bits are 0,
        // so the first PTS byte is just 0x21.
        final ByteArrayOutputStream pes = bytes(0x00, 0x00, 0x01, 0xBD, (8 + caption.length) >> 8, (8 + caption.length) & 0xFF, 0x80, 0x80, 0x05,
                0x21 | (int) (pts >> 29) & 0x0E, (int) (pts >> 22) & 0xFF, (int) (pts >> 14) & 0xFE | 1, (int) (pts >> 7) & 0xFF, (int) (pts << 1) & 0xFE | 1);
        pes.write(caption, 0, caption.length);
        packet(ts, 0x0101, pes.toByteArray());
        // the extractor is chosen by looking for five packets
        while (ts.size() < 5 * 188) {
            // 0x1FFF is the null packet PID, so these packets only pad; 940 bytes make five
            // packets.
            packet(ts, 0x1FFF, new byte[0]);
        }
        return ts.toByteArray();
    }

    /** One 188-byte packet starting a payload unit, filled up by adaptation field stuffing. */
    private static void packet(ByteArrayOutputStream ts, int pid, byte[] payload) {
        // payload must be at most 184 bytes, the room after the 4-byte header, so the packet stays
        // 188 bytes; any shortfall becomes adaptation field. Example: an empty payload gives
        // stuffing 184, then an adaptation length byte of 183, a flags byte and 182 bytes of 0xFF.
        final int stuffing = 184 - payload.length;
        ts.write(0x47);
        // 0x40 sets payload_unit_start_indicator on every packet; the PID's top 5 bits share this
        // byte.
        ts.write(0x40 | pid >> 8);
        ts.write(pid & 0xFF);
        // Adaptation field control: 0x30 means adaptation field then payload, 0x10 payload only.
        // The continuity counter stays 0.
        ts.write(stuffing > 0 ? 0x30 : 0x10);
        if (stuffing > 0) {
            // With stuffing 1 the field is just its length byte of 0, with no flags byte.
            ts.write(stuffing - 1);
            if (stuffing > 1) {
                ts.write(0x00);
                for (int i = 2; i < stuffing; i++) {
                    ts.write(0xFF);
                }
            }
        }
        ts.write(payload, 0, payload.length);
    }

    /** A PSI section with its pointer field: header, body and CRC_32. */
    private static byte[] section(int tableId, int tableIdExtension, int... body) {
        // section_length counts what follows it: five header bytes (table_id_extension, version
        // byte, section number, last section number), the body and the 4-byte CRC.
        final int length = 5 + body.length + 4;
        // The leading 0x00 is the pointer field, so the section starts right after it. 0xB0 sets
        // the syntax indicator and reserved bits above the length's high bits, and 0xC1 marks
        // version 0 as current.
        final ByteArrayOutputStream section = bytes(0x00, tableId, 0xB0 | length >> 8, length & 0xFF, tableIdExtension >> 8, tableIdExtension & 0xFF, 0xC1, 0x00, 0x00);
        for (int b : body) {
            section.write(b);
        }
        final byte[] covered = section.toByteArray();
        // MSB-first CRC-32 with polynomial 0x04C11DB7, an all-ones start and no final inversion,
        // as MPEG-2 sections use. i starts at 1, so the pointer field is left out. A negative crc
        // means its top bit is set, which decides whether the polynomial is folded in on the
        // shift.
        int crc = 0xFFFFFFFF;
        for (int i = 1; i < covered.length; i++) {
            crc ^= (covered[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Writes the CRC big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of
            // each shifted value.
            section.write(crc >> shift);
        }
        return section.toByteArray();
    }

    /**
     * Each int keeps only its low 8 bits when written, so computed values need no cast to byte.
     */
    private static ByteArrayOutputStream bytes(int... values) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            out.write(value);
        }
        return out;
    }

    @Test
    public void channelKeysZapThroughTheRing() throws Exception {
        try (TestApp app = started(new TestApp().hardwareSession())) {
            // The assertions expect a ring: down from channel 1 wraps to 3, up from 3 returns to
            // 1, and up again reaches 2. Counting address requests checks that the zap reached the
            // server.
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
        // Marks the first channel's genre as adult; the test then expects that channel, id 1, to
        // be current.
        channels.getJSONArray("records").getJSONObject(0).getJSONObject("genre").put("classification", Channel.CLASSIFICATION_ADULT);
        try (TestApp app = new TestApp().hardwareSession()) {
            // The channel list request gets the changed catalogue, and each password check
            // succeeds.
            app.server.on(q -> q.equals("/v3/?"), q -> channels.toString(), false).always("password=", "{\"status\":\"success\"}");
            started(app);
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.parentalControlDigit1) != null, TIMEOUT);
            assertEquals(1, ((Channel) media(app)).getId());
            // Locked: the channel is selected, yet no media item is set and its address was never
            // requested.
            assertNull(player(app).getCurrentMediaItem());
            assertEquals(0, app.server.count("channelId=1"));
            for (int keyCode : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
                app.key(keyCode);
            }
            // Runs main-looper work scheduled within 600 ms after the last digit before waiting
            // for playback.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            TestApp.idleUntil(() -> playing(app, 1), TIMEOUT);
            assertNull(app.activity.findViewById(R.id.parentalControlDigit1));
        }
    }

    @Test
    public void failedAddressShowsTheFragmentMessage() throws Exception {
        try (TestApp app = new TestApp().hardwareSession()) {
            // An error answer for channel 1's address: the channel stays current, but nothing is
            // loaded into the player.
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
