/*
 * Exercises the recordings screen against the test app's scripted server. startWithRecordings
 * installs handlers that answer list, synopsis, playback-address and start-over queries with JSON
 * built by the static helpers, and each test drives the screen with remote keys and clicks,
 * polling with until. Some answers are held on a CountDownLatch so a test can move on before
 * releasing them. This checks that a late list for a channel no longer shown, a late program
 * image, or a start-over answered while closing leaves the screen and player as expected.
 * serveImage runs a separate loopback socket server for program images, gated by such a latch.
 */
package br.tv.ole.core_view.fragments;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.player.MediaPlayerInterface;
import br.tv.ole.oletv.R;
import br.tv.ole.oletv.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static br.tv.ole.core_view.fragments.GuideTest.query;
import static br.tv.ole.core_view.fragments.LiveTvTest.base;
import static br.tv.ole.core_view.fragments.LiveTvTest.channels;
import static br.tv.ole.core_view.fragments.LiveTvTest.click;
import static br.tv.ole.core_view.fragments.LiveTvTest.count;
import static br.tv.ole.core_view.fragments.LiveTvTest.key;
import static br.tv.ole.core_view.fragments.LiveTvTest.playing;
import static br.tv.ole.core_view.fragments.LiveTvTest.program;
import static br.tv.ole.core_view.fragments.LiveTvTest.shown;
import static br.tv.ole.core_view.fragments.LiveTvTest.start;
import static br.tv.ole.core_view.fragments.LiveTvTest.surface;
import static br.tv.ole.core_view.fragments.LiveTvTest.swipe;
import static br.tv.ole.core_view.fragments.LiveTvTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Builds one recording record running from two hours to one hour before base, with rating "L",
     * an empty icon and position 0; tests change the rating or icon by putting new values on the
     * returned object.
     */
    static JSONObject recording(int channel, String id, String title) throws Exception {
        return new JSONObject().put("channelId", channel).put("id", id).put("start", base - 7_200_000).put("end", base - 3_600_000)
                .put("title", title).put("titleComplement", "").put("rating", "L").put("iconUrl", "").put("position", 0);
    }

    /** The recordings of a channel; channel 0 asks for the ones being watched. */
    static String recordings(String q) {
        try {
            // A missing or non-numeric channelId makes parseInt throw, which ends up wrapped in
            // the IllegalStateException below.
            final int channel = Integer.parseInt(query(q).get("channelId"));
            // Channel 0 yields the single record "w2" on channel 2 titled "Assistindo 2", which
            // the continue-watching test deletes; any other channel, say 3, yields "r3" titled
            // "Gravado 3".
            final JSONObject record = channel == 0 ? recording(2, "w2", "Assistindo 2") : recording(channel, "r" + channel, "Gravado " + channel);
            return list(record);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String recordingSynopsis(String q) {
        try {
            final Map<String, String> values = query(q);
            final int channel = Integer.parseInt(values.get("channelId"));
            // The synopsis reuses the list's id "r" + channel as its recordingId, so playing from
            // the synopsis asks for the id the list showed; the detail fields are empty strings
            // and a zero star rating.
            final JSONObject record = recording(channel, "r" + channel, "Gravado " + channel).put("recordingId", "r" + channel)
                    .put("starRating", 0).put("originalTitle", "").put("category", "").put("description", "").put("country", "")
                    .put("productionYear", "").put("director", "").put("actors", "");
            return new JSONObject().put("status", "success").put("record", record).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static TestApp startWithRecordings() throws Exception {
        final TestApp app = start(null, channels(3, 2));
        // Requests are routed by substring: "offset=" marks list queries, "target=recording"
        // synopsis queries, and any "recordingId=" gets a success answer whose url is
        // rec/index.m3u8 on the same test server; startOverQuery picks what is left.
        app.server.on(q -> q.contains("offset="), RecordingTest::recordings, false)
                .on(q -> q.contains("target=recording"), RecordingTest::recordingSynopsis, false)
                .always("recordingId=", new JSONObject().put("status", "success").put("data", new JSONObject().put("url", app.server.url() + "rec/index.m3u8")).toString())
                .on(RecordingTest::startOverQuery, RecordingTest::startOver, false);
        return app;
    }

    static boolean startOverQuery(String q) {
        // Excluding "target=" keeps synopsis queries ("target=recording") from being taken for
        // start-over even when they carry start= as well.
        return q.contains("start=") && !q.contains("target=");
    }

    /** The recording of channel 1's current program, asked for by start-over. */
    static String startOver(String q) {
        try {
            // The id "so1" is what recordingPlaying returns once start-over plays, which tells it
            // apart from the catch-up recordings "r1", "r3" and "w2".
            final JSONObject record = program(1, 0).put("id", "so1").put("iconUrl", "");
            return new JSONObject().put("status", "success").put("record", record).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String list(JSONObject record) throws Exception {
        // Wraps one record as a success page with total 1; the late-image test uses it to serve
        // fixed records per channel.
        return new JSONObject().put("status", "success").put("records", new JSONArray().put(record))
                .put("data", new JSONObject().put("total", 1)).toString();
    }

    /** Serves a small PNG to each request once the gate opens; counts the requests taken. */
    static void serveImage(ServerSocket images, CountDownLatch gate, AtomicInteger asked) throws Exception {
        // The PNG is encoded once before the thread starts, so every response sends the same
        // bytes.
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        final Thread thread = new Thread(() -> {
            while (!images.isClosed()) {
                try (Socket socket = images.accept()) {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // Headers are consumed up to the blank line that ends them; a client that
                    // closes early ends the loop on null.
                    for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                        // the request is not read
                    }
                    // The count rises before waiting on the gate, so a test can see that an image
                    // request arrived while its answer is still held.
                    asked.incrementAndGet();
                    // If the gate is never opened, the answer still goes out after ten seconds.
                    gate.await(10, TimeUnit.SECONDS);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(png.toByteArray());
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // As a daemon the thread cannot keep the JVM alive; it ends when the test closes the
        // ServerSocket, since accept then fails and isClosed turns true.
        thread.setDaemon(true);
        thread.start();
    }

    static String recordingPlaying(TestApp app) {
        final Object media = app.video().getMediaPlayer().getCurrentMedia();
        // Null while the player holds anything other than a Recording, such as a live channel, so
        // polls only match once a recording with that id plays.
        return media instanceof Recording ? ((Recording) media).getId() : null;
    }

    @Test
    public void catchUpChannelsListTheirRecordingsWhichPlayWithPauseAndSeek() throws Exception {
        try (TestApp app = startWithRecordings()) {
            key(app, KeyEvent.KEYCODE_MEDIA_RECORD);
            until(() -> shown(app, "001 Canal 1") != null && shown(app, "Gravado 1") != null);
            // the next channel with catch-up is 3
            key(app, KeyEvent.KEYCODE_DPAD_DOWN);
            until(() -> shown(app, "003 Canal 3") != null && shown(app, "Gravado 3") != null);
            // Exactly one list container shows the move replaced the list instead of adding a
            // second one.
            assertEquals(1, count(app, R.id.recordingListContainer));

            // channel 1's list, answered only after the move back to channel 3, is not shown there
            final CountDownLatch moved = new CountDownLatch(1);
            // Only channel 1's list query is held until moved is counted down; other channels are
            // answered at once.
            app.server.held(q -> q.contains("offset=") && "1".equals(query(q).get("channelId")), RecordingTest::recordings, moved);
            // Counting before the key lets the next poll wait for the new channel 1 request
            // itself.
            final int asked = app.server.count("offset=");
            key(app, KeyEvent.KEYCODE_DPAD_UP);
            until(() -> app.server.count("offset=") > asked);
            key(app, KeyEvent.KEYCODE_DPAD_DOWN);
            until(() -> shown(app, "003 Canal 3") != null);
            // the list of the channel stopped on is asked for a second later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // Releasing the held answer now delivers channel 1's list while channel 3 is on
            // screen; the checks below require that it is dropped.
            moved.countDown();
            until(() -> shown(app, "003 Canal 3") != null && shown(app, "Gravado 3") != null);
            TestApp.idleFor(300);
            assertEquals(1, count(app, R.id.recordingListContainer));

            click(app, "Gravado 3");
            // The play button's tag becomes "play" once the synopsis has loaded; clicking earlier
            // would not start r3.
            until(() -> app.activity.findViewById(R.id.synopsisPlay) != null && "play".equals(app.activity.findViewById(R.id.synopsisPlay).getTag()));
            app.activity.findViewById(R.id.synopsisPlay).performClick();
            until(() -> "r3".equals(recordingPlaying(app)));
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.recordingPane).getVisibility());

            final MediaPlayerInterface player = app.video().getMediaPlayer();
            app.activity.findViewById(R.id.recordPause).performClick();
            assertTrue(player.isPaused());
            app.activity.findViewById(R.id.recordPause).performClick();
            assertFalse(player.isPaused());
            // From 0, fast forward must reach 30 000 ms and rewind must return to 0; the swipe on
            // the surface must then seek to 10 000 ms.
            key(app, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
            until(() -> player.getPosition() == 30_000);
            key(app, KeyEvent.KEYCODE_MEDIA_REWIND);
            until(() -> player.getPosition() == 0);
            swipe(surface(app), 200, 200, 300, 50);
            until(() -> player.getPosition() == 10_000);
        }
    }

    @Test
    public void aProgramImageArrivingLateStaysOffARestrictedRecording() throws Exception {
        final CountDownLatch moved = new CountDownLatch(1);
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 takes a free loopback port; both resources close when the try ends, and closing
        // images ends serveImage's loop.
        try (ServerSocket images = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); TestApp app = startWithRecordings()) {
            serveImage(images, moved, asked);
            final String image = "http://127.0.0.1:" + images.getLocalPort() + "/r1.png";
            // These fixed answers serve channel 1 a recording whose icon comes from the gated
            // image server and channel 3 one rated 18.
            app.server.always("channelId=1&count", list(recording(1, "r1", "Gravado 1").put("iconUrl", image)))
                    .always("channelId=3&count", list(recording(3, "r3", "Gravado 3").put("rating", "18")));
            key(app, KeyEvent.KEYCODE_MEDIA_RECORD);
            // asked > 0 means r1's image request is waiting at the gate, so its answer is sure to
            // arrive after the move.
            until(() -> shown(app, "Gravado 1") != null && asked.get() > 0);
            // the row is shown again for channel 3's restricted recording before the image comes
            key(app, KeyEvent.KEYCODE_DPAD_DOWN);
            final String restricted = app.activity.getString(R.string.program_restricted);
            until(() -> shown(app, restricted) != null);
            moved.countDown();
            TestApp.idleFor(1000);
            View row = shown(app, restricted);
            // Walks up from the text view to the RecyclerView's direct child, the whole row, where
            // recordingBackground lives.
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            // A visible background shows the late image of r1 was not put on the restricted row.
            assertEquals(View.VISIBLE, row.findViewById(R.id.recordingBackground).getVisibility());
        }
    }

    @Test
    public void watchedRecordingIsRemovedAndStartOverPlaysTheCurrentProgram() throws Exception {
        try (TestApp app = startWithRecordings()) {
            key(app, KeyEvent.KEYCODE_MEDIA_RECORD);
            until(() -> shown(app, "Gravado 1") != null);
            // Up from channel 1 reaches the continue-watching list, fetched with channelId 0 and
            // answered with "Assistindo 2".
            key(app, KeyEvent.KEYCODE_DPAD_UP);
            until(() -> shown(app, app.activity.getString(R.string.continue_watching)) != null && shown(app, "Assistindo 2") != null);

            View item = shown(app, "Assistindo 2");
            while (!(item.getParent() instanceof RecyclerView)) {
                item = (View) item.getParent();
            }
            item.performLongClick();
            final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The removal must empty the list and must have gone to the server as a request naming
            // recordingId=w2.
            until(() -> count(app, R.id.recordingListContainer) == 0);
            assertTrue(app.server.count("recordingId=w2") > 0);

            View list = app.activity.findViewById(R.id.recordingListContainer);
            // Climbs from the list container until an ancestor holds its window's close button.
            while (list.findViewById(R.id.windowClose) == null) {
                list = (View) list.getParent();
            }
            list.findViewById(R.id.windowClose).performClick();
            until(() -> app.activity.findViewById(R.id.buttonsPane).getVisibility() == View.VISIBLE);
            app.activity.findViewById(R.id.buttonsPaneStartOver).performClick();
            until(() -> "so1".equals(recordingPlaying(app)));

            // a start-over answered after the player has been released plays nothing
            final CountDownLatch closed = new CountDownLatch(1);
            // The next start-over answer is held on closed, so it cannot reach the app before the
            // latch is released.
            app.server.held(RecordingTest::startOverQuery, RecordingTest::startOver, closed);
            // Channel 1 plays live again so start-over has a current program to ask for.
            app.video().getMediaPlayer().play(app.activity.getChannelLoader().getChannelById(1));
            until(() -> "001".equals(playing(app)));
            final int asked = app.server.count("start=");
            app.activity.findViewById(R.id.buttonsPaneStartOver).performClick();
            until(() -> app.server.count("start=") > asked);
            // closeAfter gets the latch of the held start-over answer while that request is still
            // unanswered.
            app.closeAfter(closed);
        }
    }
}
