/*
 * Plays channel 1 in the test app and checks the player screen through remote keys, clicks,
 * broadcasts and a restart of the activity. For the track test a small Matroska file is assembled
 * byte by byte with element, uint, string and concat, and a loopback socket thread serves it;
 * streamFrom rewrites the address the app's server returns for channel 1 so the player reads that
 * file. Other tests point the stream at a socket that never answers, or keep the default stream.
 * app and media are set per test and closed in close.
 */
package br.tv.ole.core_view.fragments;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.tv.ole.core.util.Formatter;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.view.BitrateGraph;
import br.tv.ole.oletv.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The player screen's tracks, info pane, clocks and UI type, driven from the remote.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private TestApp app;
    /**
     * Loopback socket standing as channel 1's stream; null in tests that keep the default stream.
     */
    private ServerSocket media;

    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
        if (media != null) {
            media.close();
        }
    }

    private View view(int id) {
        return app.video().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void key(int code) throws Exception {
        // The 50 ms of idle time after each key lets its handlers run before the next assertion.
        app.key(code);
        TestApp.idleFor(50);
    }

    // A Matroska file with two audio tracks (English, Portuguese) and a Portuguese subtitle track,
    // which ExoPlayer reads without any decoder.
    private static byte[] element(int id, byte[]... children) {
        // Writes the id without its leading zero bytes, then the size, then the children: for 0xD7
        // the bytes 00 00 00 D7 give skip 3, so only D7 is written.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] idBytes = ByteBuffer.allocate(4).putInt(id).array();
        int skip = 0;
        while (idBytes[skip] == 0) {
            skip++;
        }
        out.write(idBytes, skip, 4 - skip);
        int size = 0;
        for (byte[] child : children) {
            size += child.length;
        }
        // The size always takes eight bytes: 0x01, which in EBML's variable-length sizes marks
        // eight bytes in all, then the low seven bytes of the long; one child byte gives 01 00 00
        // 00 00 00 00 01.
        out.write(0x01);
        out.write(ByteBuffer.allocate(8).putLong(size).array(), 1, 7);
        for (byte[] child : children) {
            out.write(child, 0, child.length);
        }
        return out.toByteArray();
    }

    private static byte[] uint(int id, long value) {
        // Picks the fewest big-endian bytes that hold the value, at least one: 1 000 000 is
        // 0x0F4240, nonzero after 8- and 16-bit shifts but zero after 24, so three bytes 0F 42 40;
        // 0 stays one zero byte.
        int length = 1;
        while (length < 8 && value >>> (8 * length) != 0) {
            length++;
        }
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
        }
        return element(id, bytes);
    }

    private static byte[] string(int id, String value) {
        return element(id, value.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] track(int number, int type, String codec, String language) {
        // Every track gets the same five fields, with its number written twice and a language code
        // such as "eng".
        final byte[] common = concat(uint(0xD7, number), uint(0x73C5, number), uint(0x83, type), string(0x86, codec), string(0x22B59C, language));
        // Only type 2, used for the two audio tracks, gets a nested element holding a double and
        // two integers; the subtitle track of type 0x11 keeps only the common fields.
        return type == 2 ? element(0xAE, common, element(0xE1, element(0xB5, ByteBuffer.allocate(8).putDouble(8000).array()), uint(0x9F, 1), uint(0x6264, 16)))
                : element(0xAE, common);
    }

    private static byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] matroska() {
        // A header element comes first, then one segment holding the info element, the three
        // tracks and a single cluster whose one block is four fixed bytes followed by 1600 zeros.
        return concat(element(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8), string(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2)),
                element(0x18538067,
                        element(0x1549A966, uint(0x2AD7B1, 1_000_000), element(0x4489, ByteBuffer.allocate(8).putDouble(60_000).array())),
                        element(0x1654AE6B, track(1, 2, "A_PCM/INT/LIT", "eng"), track(2, 2, "A_PCM/INT/LIT", "por"), track(3, 0x11, "S_TEXT/UTF8", "por")),
                        element(0x1F43B675, uint(0xE7, 0), element(0xA3, concat(new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}, new byte[1600])))));
    }

    /** Serves the Matroska file as channel 1's stream (the app's server only speaks encrypted JSON). */
    private void serveTracks() throws Exception {
        final byte[] file = matroska();
        // Kept in the field so close shuts it, which also ends the thread below.
        media = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(() -> {
            while (!media.isClosed()) {
                try (Socket socket = media.accept()) {
                    final InputStream input = socket.getInputStream();
                    int last = 0;
                    // Keeps the last four bytes read in an int and stops at CR LF CR LF, the blank
                    // line after the request headers; a client closing first ends the loop on -1.
                    for (int b; (b = input.read()) != -1; ) {
                        last = (last << 8 | b) & 0xFFFFFFFF;
                        if (last == 0x0D0A0D0A) {
                            break;
                        }
                    }
                    final OutputStream output = socket.getOutputStream();
                    // An exact Content-Length and a closed connection let the player read the
                    // whole file and then see the end of the stream.
                    output.write(("HTTP/1.1 200 OK\r\nContent-Type: video/x-matroska\r\nContent-Length: " + file.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    output.write(file);
                    output.flush();
                } catch (Exception e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        streamFrom("http://127.0.0.1:" + media.getLocalPort() + "/tracks.mkv");
    }

    /** Channel 1's stream address. */
    private void streamFrom(String url) {
        // Only the exact query for channel 1 is rewritten: the usual programs-and-address answer
        // with data.url replaced.
        app.server.on(q -> q.equals("/v3/?channelId=1"), q -> {
            try {
                final JSONObject answer = app.programsAndAddress();
                answer.getJSONObject("data").put("url", url);
                return answer.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, false);
    }

    @Test
    public void trackButtonsSwitchAndShowTrackNames() throws Exception {
        app = new TestApp();
        // Routing must be set before startPlaying, which asks for channel 1's address.
        serveTracks();
        app.startPlaying();
        // Dubbed audio is preferred by default: the Portuguese track plays first, subtitles off.
        TestApp.idleUntil(() -> "portuguese".equals(text(R.id.infoAudio)), 10_000);
        assertEquals("", text(R.id.infoSubtitle));
        // Yellow steps to the next audio track and names it in infoMessage; the audio button steps
        // again, and with two tracks that wraps back to Portuguese.
        key(KeyEvent.KEYCODE_PROG_YELLOW);
        TestApp.idleUntil(() -> "english".equals(text(R.id.infoAudio)), 10_000);
        assertEquals(app.activity.getString(R.string.audio) + ": english", text(R.id.infoMessage));
        view(R.id.buttonsPaneAudio).performClick();
        TestApp.idleUntil(() -> "portuguese".equals(text(R.id.infoAudio)), 10_000);

        // Blue turns the only subtitle track on; the subtitle button then turns it off, leaving an
        // empty name.
        key(KeyEvent.KEYCODE_PROG_BLUE);
        TestApp.idleUntil(() -> "portuguese".equals(text(R.id.infoSubtitle)), 10_000);
        assertEquals(app.activity.getString(R.string.subtitle) + ": portuguese", text(R.id.infoMessage));
        view(R.id.buttonsPaneSubtitle).performClick();
        TestApp.idleUntil(() -> "".equals(text(R.id.infoSubtitle)), 10_000);

        // The menu's original-audio choice applies to the playing channel at once.
        key(KeyEvent.KEYCODE_MENU);
        view(R.id.menuOptionAudioOriginal).performClick();
        view(R.id.menuButtonOk).performClick();
        TestApp.idleUntil(() -> "english".equals(text(R.id.infoAudio)), 10_000);
    }

    @Test
    public void longPressOkShowsInfoPaneAndBackClosesIt() throws Exception {
        app = new TestApp();
        // The stream never answers, so the player stays buffering: when playing stops, hiding the
        // buttons pane shows the channel pager instead, which Back doesn't close.
        media = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Nothing accepts on this socket, so connections wait in its backlog unanswered and the
        // player keeps buffering.
        streamFrom("http://127.0.0.1:" + media.getLocalPort() + "/live.m3u8");
        app.startPlaying();
        final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        app.activity.dispatchKeyEvent(down);
        // Repeating the same down event 600 ms later with FLAG_LONG_PRESS is what makes the OK
        // press a long press before the up event.
        app.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        TestApp.idleFor(50);
        final TextView resolution = (TextView) view(R.id.bitratePaneResolutionValue);
        assertNotNull(resolution);
        assertEquals(app.video().getMediaPlayer().getVideoSize(), resolution.getText().toString());
        final ViewGroup pane = (ViewGroup) resolution.getParent();
        assertTrue(pane.getChildAt(0) instanceof BitrateGraph);
        assertTrue(pane.getChildAt(0).isAttachedToWindow());
        // a second with bytes received shows a rate, a second without any shows none
        final Field values = BitrateGraph.class.getDeclaredField("values");
        values.setAccessible(true);
        final long[] rates = (long[]) values.get(pane.getChildAt(0));
        // Raising the shadowed received-byte total once gives one second with traffic; the total
        // then stays put, so the next second's rate falls back to 0.
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        TestApp.idleUntil(() -> rates[0] > 0, 5_000);
        TestApp.idleUntil(() -> rates[0] == 0, 5_000);
        // Back closes what is above the video first, then the info pane.
        assertEquals(View.VISIBLE, view(R.id.buttonsPane).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, view(R.id.buttonsPane).getVisibility());
        assertNotNull(view(R.id.bitratePaneResolutionValue));
        key(KeyEvent.KEYCODE_BACK);
        assertNull(view(R.id.bitratePaneResolutionValue));
    }

    @Test
    public void clocksFollowTheMinuteTick() throws Exception {
        app = new TestApp();
        app.startPlaying();
        key(KeyEvent.KEYCODE_MENU);
        final TextView menuClock = (TextView) view(R.id.menuHeaderClock);
        final TextView clock = (TextView) view(R.id.timeDisplay);
        // Placeholders first make the assertions pass only if the tick rewrote both clocks.
        menuClock.setText("--:--");
        clock.setText("--:--");
        app.activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestApp.idleFor(50);
        final String now = Formatter.timeFormat.format(new Date());
        assertEquals(now, clock.getText().toString());
        assertEquals(now, menuClock.getText().toString());
        // A closed menu's clock is no longer updated.
        key(KeyEvent.KEYCODE_MENU);
        TestApp.idleUntil(() -> view(R.id.menuHeaderClock) == null, 10_000);
        // menuClock still refers to the closed menu's view, so writing to it and ticking again
        // shows whether that view is still updated.
        menuClock.setText("--:--");
        app.activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        TestApp.idleFor(50);
        assertEquals("--:--", menuClock.getText().toString());
    }

    @Test
    public void basicUiHidesWhatItHasNot() throws Exception {
        app = new TestApp();
        app.startPlaying();
        assertEquals(View.VISIBLE, view(R.id.buttonsPaneUi).getVisibility());
        key(KeyEvent.KEYCODE_MENU);
        assertNotNull(view(R.id.menuButtons));

        // The next sign-in (after the app was left and opened again) says the account is BASIC.
        final String basic = TestApp.session().put("ui", "BASIC").toString();
        // Sign-in queries are the ones with apiLevel= and without macAddress=; they now get the
        // BASIC session, and step=1 returns a new token.
        app.server.on(q -> q.contains("apiLevel=") && !q.contains("macAddress="), q -> "{\"status\":\"success\",\"code\":200,\"data\":" + basic + "}", false)
                .always("step=1", "{\"status\":\"success\",\"data\":{\"token\":\"token-2\"}}");
        // Pausing and stopping, then starting and resuming through the activity controller, leaves
        // and reopens the app, which signs in again.
        app.controller.pause().stop();
        app.controller.start().resume();
        // After the BASIC sign-in the UI button, last-watched channel and messages button are
        // hidden, a toast names the new type, and the open menu closes.
        TestApp.idleUntil(() -> view(R.id.buttonsPaneUi).getVisibility() == View.GONE, 10_000);
        assertEquals(View.GONE, view(R.id.channelLastWatchedContainer).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonsPaneMessages).getVisibility());
        assertEquals(app.activity.getString(br.tv.ole.core.R.string.ui_type_changed, "BASIC"), ShadowToast.getTextOfLatestToast());
        TestApp.idleUntil(() -> view(R.id.menuButtons) == null, 10_000);
    }
}
