/*
 * Shared fixture and helpers for the player tests, and the tests of start-up channel choice,
 * zapping, the channel pager, favourites and last watched. start builds an EPG of two programs for
 * channels 1 to 11 around base, has the fake server answer EPG and channel requests, builds
 * MainActivity and waits until a channel plays. until advances the main looper 10 ms at a time
 * while real time runs, and the other helpers find, click and key views through it. base and
 * channel2Ends are static state read by program, which GuideTest's synopsis also uses, so program
 * depends on start having set base first.
 */
package br.tv.ole.core_view.fragments;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.oletv.MainActivity;
import br.tv.ole.oletv.R;
import br.tv.ole.oletv.TestApp;

import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    /** Start of each channel's current program; the next one runs from its end for an hour. */
    static long base;
    /** The current program of channel 2 ends this long after the start (0: after 20 minutes). */
    static long channel2Ends;

    static JSONObject program(int channel, int index) throws Exception {
        // By default the current program ends at base + 1_800_000, which is twenty minutes from
        // now. When channel2Ends is set, channel 2's program ends instead at base + 600_000 +
        // channel2Ends; for example, 15_000 makes it end about 15 s after start.
        final long end = channel == 2 && channel2Ends > 0 ? base + 600_000 + channel2Ends : base + 1_800_000;
        // Index 0 runs from base to end as "Jornal n" rated L. Index 1 runs from end for an hour
        // as "Filme n" rated 14.
        return new JSONObject().put("start", index == 0 ? base : end).put("end", index == 0 ? end : end + 3_600_000)
                .put("title", (index == 0 ? "Jornal " : "Filme ") + channel).put("titleComplement", "").put("rating", index == 0 ? "L" : "14");
    }

    /** The channel list answer with channels 1..count (and the radio), or null for the fixture's. */
    static JSONObject channels(int count, int withoutCatchUp) throws Exception {
        final JSONArray records = new JSONArray();
        for (int i = 1; i <= count; i++) {
            // Numbers are zero-padded to three digits (7 gives "007"). Only the withoutCatchUp
            // channel lacks catch-up, and because channels start at 1, passing 0 gives every
            // channel catch-up.
            records.put(TestApp.channel(i, String.format("%03d", i), "Canal " + i, "TV", "FREE").put("hasCatchUp", i != withoutCatchUp));
        }
        // The radio always has id 90 and number "900", after the TV channels, so channel counts
        // never include it.
        records.put(TestApp.channel(90, "900", "Rádio Um", "RADIO", "FREE"));
        return new JSONObject().put("status", "success").put("data", new JSONObject().put("hash", TestApp.CHANNELS_HASH)).put("records", records);
    }

    /** Starts the app with programs for every channel, and waits until a channel plays. */
    static TestApp start(Intent intent, JSONObject channels) throws Exception {
        // Puts base ten minutes in the past so that every index-0 program is on air now.
        base = System.currentTimeMillis() - 600_000;
        final TestApp app = new TestApp().hardwareSession();
        final JSONObject epg = new JSONObject();
        // The EPG answer holds one "epg-i" array for each of channels 1 to 11, whether or not the
        // channel list has that many.
        for (int i = 1; i <= 11; i++) {
            epg.put("epg-" + i, new JSONArray().put(program(i, 0)).put(program(i, 1)));
        }
        // a stored session is not resumed: the box signs in by its hardware again
        app.server.always("step=1", "{\"status\":\"error\",\"errorCode\":400}");
        // Any request holding "channelId=0" gets the whole EPG in one answer.
        app.server.always("channelId=0", new JSONObject().put("status", "success").put("data", epg).toString());
        if (channels != null) {
            // Only a bare "/v3/?" request gets the given channel list; with null, the fixture's
            // own list stays.
            app.server.on(q -> q.equals("/v3/?"), q -> channels.toString(), false);
        }
        app.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app.activity = app.controller.get();
        // Tests start from a playing channel, so start returns only once something plays.
        until(() -> playing(app) != null);
        return app;
    }

    static String playing(TestApp app) {
        final FragmentVideo video = app.video();
        final Object media = video == null || video.getMediaPlayer() == null ? null : video.getMediaPlayer().getCurrentMedia();
        // Null when there is no video fragment or player yet, or when the current media is not a
        // Channel.
        return media instanceof Channel ? ((Channel) media).getNumber() : null;
    }

    /** Runs the main looper, its clock moving on with the real one, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        until(condition, 10_000);
    }

    static void until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is in real time, while each pass idles 10 ms of looper time and then sleeps
        // 10 ms, so background threads and the looper's clock both move on.
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked at least once, even with a timeout of 0, before this
            // assertion can fail.
            assertTrue("condition not reached in " + timeoutMillis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void key(TestApp app, int code) {
        app.key(code);
        // Running the looper after the key makes the key's posted work visible to the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void zapTo(TestApp app, int code, String number) throws InterruptedException {
        key(app, code);
        until(() -> number.equals(playing(app)));
    }

    /** The shown text view (under root) with that text, or null. */
    static TextView text(View root, String text) {
        // Matches the text exactly, and only on views that are shown. Because isShown also checks
        // ancestors, nothing inside a hidden group can match.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            // Depth-first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView shown(TestApp app, String text) {
        return text(app.activity.getWindow().getDecorView(), text);
    }

    /** Clicks the first clickable view holding the shown text. */
    static void click(TestApp app, String text) throws InterruptedException {
        until(() -> shown(app, text) != null);
        View view = shown(app, text);
        // The matching view is often a label inside its clickable row, so the search climbs to the
        // nearest ancestor that has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static int count(TestApp app, int recyclerId) {
        final RecyclerView.Adapter<?> adapter = ((RecyclerView) app.activity.findViewById(recyclerId)).getAdapter();
        // Returns -1 when no adapter is set, which tells a list not yet built from an empty one.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /**
     * The arguments take y before x. The gesture is a down, one move at the midpoint and an up,
     * spaced 20 ms apart.
     */
    static void swipe(View view, float fromY, float toY, float fromX, float toX) {
        final long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    static View surface(TestApp app) {
        return ((PlayerView) app.activity.findViewById(R.id.videoSurface)).getVideoSurfaceView();
    }

    @Test
    public void startPlaysLastChannelOrRecommendedOne() throws Exception {
        try (TestApp app = start(null, null)) {
            // The first start plays the first channel, "001".
            assertEquals("001", playing(app));
            zapTo(app, KeyEvent.KEYCODE_CHANNEL_UP, "002");
        }
        try (TestApp app = start(null, null)) {
            // A new start plays the channel last watched in the previous run, 002, so that choice
            // outlives the app.
            until(() -> "002".equals(playing(app)));
        }
        // A channelId extra in the launch intent overrides the last channel: channel 3 plays.
        final Intent recommendation = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("channelId", 3);
        try (TestApp app = start(recommendation, null)) {
            until(() -> "003".equals(playing(app)));
        }
    }

    @Test
    public void channelKeysDigitsAndSwipesZap() throws Exception {
        try (TestApp app = start(null, null)) {
            zapTo(app, KeyEvent.KEYCODE_CHANNEL_UP, "002");
            zapTo(app, KeyEvent.KEYCODE_CHANNEL_DOWN, "001");
            // The fixture list has three TV channels, so going down from 001 wraps to 003.
            zapTo(app, KeyEvent.KEYCODE_CHANNEL_DOWN, "003");
            // The up and down arrows zap as the channel keys do, and they wrap the same way: 003
            // goes up to 001.
            zapTo(app, KeyEvent.KEYCODE_DPAD_UP, "001");
            zapTo(app, KeyEvent.KEYCODE_DPAD_DOWN, "003");

            key(app, KeyEvent.KEYCODE_0);
            key(app, KeyEvent.KEYCODE_2);
            final TextView display = app.activity.findViewById(R.id.channelDisplay);
            assertEquals(View.VISIBLE, display.getVisibility());
            // Two digits are shown zero-padded as "002" but do not tune; 003 keeps playing until
            // center confirms.
            assertEquals("002", display.getText().toString());
            assertEquals("003", playing(app));
            zapTo(app, KeyEvent.KEYCODE_DPAD_CENTER, "002");
            assertEquals(View.GONE, display.getVisibility());
            // three digits tune at once
            key(app, KeyEvent.KEYCODE_0);
            key(app, KeyEvent.KEYCODE_0);
            zapTo(app, KeyEvent.KEYCODE_1, "001");

            // Swiping up from y=400 to y=100 zaps to the next channel, and swiping back down
            // returns to 001.
            swipe(surface(app), 400, 100, 100, 100);
            until(() -> "002".equals(playing(app)));
            swipe(surface(app), 100, 400, 100, 100);
            until(() -> "001".equals(playing(app)));
        }
    }

    @Test
    public void channelPagerShowsCurrentAndNextProgramAndPlaysItsChannel() throws Exception {
        try (TestApp app = start(null, null)) {
            final View pager = app.activity.findViewById(R.id.channelPagerContainer);
            until(() -> pager.getVisibility() == View.VISIBLE && shown(app, "Jornal 1") != null);
            assertNotNull(shown(app, "Filme 1"));
            // Right moves the pager to channel 2 and shows its programs without zapping, as the
            // next assertion checks.
            key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
            until(() -> shown(app, "Jornal 2") != null && shown(app, "Filme 2") != null);
            assertEquals("001", playing(app));
            zapTo(app, KeyEvent.KEYCODE_DPAD_CENTER, "002");
            // Enter on the channel playing opens the buttons pane
            key(app, KeyEvent.KEYCODE_DPAD_CENTER);
            until(() -> app.activity.findViewById(R.id.buttonsPane).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void favouritesToggleUpToTenAndLastWatchedListsChannelsLeft() throws Exception {
        // Uses eleven channels, one more than the ten favourites allowed, each with catch-up.
        try (TestApp app = start(null, channels(11, 0))) {
            final View favourite = app.activity.findViewById(R.id.buttonsPaneFavorites);
            // Each pass favourites the playing channel. The first ten grow the favourites grid by
            // one and zap up, and the eleventh hits the limit.
            for (int i = 1; i <= 11; i++) {
                final String number = String.format("%03d", i);
                until(() -> number.equals(playing(app)));
                favourite.performClick();
                if (i <= 10) {
                    final int favourites = i;
                    until(() -> count(app, R.id.channelFavoritesGrid) == favourites);
                    zapTo(app, KeyEvent.KEYCODE_CHANNEL_UP, String.format("%03d", i + 1));
                }
            }
            // The eleventh favourite is refused with the list-full toast, and the grid stays at
            // ten.
            until(() -> app.activity.getString(R.string.favorite_list_full).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(10, count(app, R.id.channelFavoritesGrid));
            // Going down from 011 lands on 010, a favourite, so the click takes it off and leaves
            // nine.
            zapTo(app, KeyEvent.KEYCODE_CHANNEL_DOWN, "010");
            favourite.performClick();
            until(() -> count(app, R.id.channelFavoritesGrid) == 9);
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.channelFavoritesContainer).getVisibility());

            // every channel left is listed, the latest first and at most ten
            until(() -> count(app, R.id.channelLastWatchedGrid) == 10);
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.channelLastWatchedContainer).getVisibility());
            // Channel 011 was left last, so it heads the last-watched list.
            assertEquals("011", app.activity.getChannelLoader().getLastWatched().get(0).getNumber());
        }
    }
}
