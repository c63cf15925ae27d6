/*
 * Robolectric tests of the program guide: opening and closing it with the guide key, switching
 * between genres, radio and favourites, opening a program's synopsis and stepping to the programs
 * before and after it, swiping the time grid, and setting a reminder. Each test starts the app
 * through LiveTvTest.start, which serves the two-program fixture for every channel, and drives it
 * with LiveTvTest's key, click, shown and until helpers. The synopsis answers come from the same
 * LiveTvTest.program records, so the titles the tests wait for are the fixture's "Jornal n" and
 * "Filme n". LiveTvTest.channel2Ends is static state shared with that class, and reset puts it
 * back after each test.
 */
package br.tv.ole.core_view.fragments;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core_view.view.ProgramContainer;
import br.tv.ole.oletv.R;
import br.tv.ole.oletv.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static br.tv.ole.core_view.fragments.LiveTvTest.click;
import static br.tv.ole.core_view.fragments.LiveTvTest.key;
import static br.tv.ole.core_view.fragments.LiveTvTest.playing;
import static br.tv.ole.core_view.fragments.LiveTvTest.program;
import static br.tv.ole.core_view.fragments.LiveTvTest.shown;
import static br.tv.ole.core_view.fragments.LiveTvTest.start;
import static br.tv.ole.core_view.fragments.LiveTvTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Splits everything after the first '?' on '&', then each pair at its first '='. For example
     * "/v3/?channelId=2&start=5" gives {channelId=2, start=5}. A text without '?' is parsed whole,
     * because indexOf gives -1. Values are not URL-decoded, and a repeated key keeps its last
     * value.
     */
    static Map<String, String> query(String query) {
        final Map<String, String> values = new HashMap<>();
        for (String pair : query.substring(query.indexOf('?') + 1).split("&")) {
            final int equals = pair.indexOf('=');
            values.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return values;
    }

    /** The synopsis answer for a program of the EPG, or the one before or after it. */
    static String synopsis(String q) {
        try {
            final Map<String, String> values = query(q);
            final int channel = Integer.parseInt(values.get("channelId"));
            // Index 0 when the asked start equals the current program's start, otherwise 1 (the
            // following program).
            int index = Long.parseLong(values.get("start")) == program(channel, 0).getLong("start") ? 0 : 1;
            // The target then moves the index: start of program 0 with target=next gives 1 (Filme
            // n), and start of program 1 with target=next gives 2.
            index += "next".equals(values.get("target")) ? 1 : "previous".equals(values.get("target")) ? -1 : 0;
            // Only the two fixture programs exist, so stepping before the first or past the second
            // gets a fail answer.
            if (index < 0 || index > 1) {
                return "{\"status\":\"fail\"}";
            }
            // The extra fields are filled with empty values so that the record has every key the
            // synopsis screen reads.
            final JSONObject record = program(channel, index).put("recordingId", JSONObject.NULL).put("iconUrl", "").put("starRating", 0)
                    .put("originalTitle", "").put("category", "").put("country", "").put("productionYear", "").put("director", "").put("actors", "");
            if (index == 1) {
                // a film whose category holds only spaces, with a year and a country
                record.put("category", "  ").put("productionYear", "2001").put("country", "Brasil");
            }
            // The description is "Resumo " plus the title, which lets the test find the synopsis
            // text by the program it belongs to.
            return new JSONObject().put("status", "success").put("record", record.put("description", "Resumo " + record.getString("title"))).toString();
        } catch (Exception e) {
            // Wraps the checked parse and JSON exceptions so that the method can serve as a plain
            // function reference for the fake server.
            throw new IllegalStateException(e);
        }
    }

    static TestApp startWithSynopses() throws Exception {
        final TestApp app = start(null, null);
        // Only requests whose query holds "target=" get synopsis answers, so the EPG and channel
        // answers that start registers are left as they are.
        app.server.on(q -> q.contains("target="), GuideTest::synopsis, false);
        return app;
    }

    static String synopsisTitle(TestApp app) {
        final TextView title = app.activity.findViewById(R.id.title);
        // Null when the title view is missing or hidden, which lets tests wait for the synopsis to
        // close as well as to open.
        return title == null || !title.isShown() ? null : title.getText().toString();
    }

    @After
    public void reset() {
        // channel2Ends is static, and the reminder test sets it. Without this reset, later tests
        // would see channel 2's current program end 15 s in rather than after the default 20
        // minutes.
        LiveTvTest.channel2Ends = 0;
    }

    @Test
    public void guideListsGenresChannelsWithProgramsAndRadiosInTheirPager() throws Exception {
        try (TestApp app = start(null, null)) {
            key(app, KeyEvent.KEYCODE_GUIDE);
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.fragmentEpgContainer).getVisibility());
            // The grid fills asynchronously, so the test polls for the last channel's row before
            // checking the others.
            until(() -> shown(app, "Canal Três") != null && shown(app, "Jornal 3") != null && shown(app, "Filme 3") != null);
            assertNotNull(shown(app, "Canal Um"));
            assertNotNull(shown(app, "Jornal 1"));
            // The radio is not listed in the default genre; it appears only under its own category
            // further down.
            assertNull(shown(app, "Rádio Um"));

            app.activity.findViewById(R.id.epgShowCategories).performClick();
            until(() -> shown(app, "Variedades") != null);
            click(app, "Variedades");
            until(() -> "Variedades".equals(((TextView) app.activity.findViewById(R.id.channelGridTitle)).getText().toString()));
            assertNotNull(shown(app, "Canal Dois"));

            app.activity.findViewById(R.id.epgShowCategories).performClick();
            // The radio category's label is read by resource name from the video fragment, so the
            // test matches whatever text the app shows.
            final String radio = app.video().getStringResourceByName("RADIO");
            until(() -> shown(app, radio) != null);
            click(app, radio);
            until(() -> shown(app, "Rádio Um") != null);
            // Choosing the radio swaps pagers: the radio pager shows, the channel pager is gone,
            // and the TV channels drop out of view.
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.radioPager).getVisibility());
            assertEquals(View.GONE, app.activity.findViewById(R.id.channelEpgPager).getVisibility());
            assertNull(shown(app, "Canal Um"));

            key(app, KeyEvent.KEYCODE_GUIDE);
            assertEquals(View.GONE, app.activity.findViewById(R.id.fragmentEpgContainer).getVisibility());
        }
    }

    @Test
    public void programOpensItsSynopsisThenThePreviousAndNextOnes() throws Exception {
        try (TestApp app = startWithSynopses()) {
            key(app, KeyEvent.KEYCODE_GUIDE);
            click(app, "Jornal 2");
            // Clicking a program in the guide closes the guide and opens that program's synopsis.
            until(() -> "Jornal 2".equals(synopsisTitle(app)));
            assertNotNull(shown(app, "Resumo Jornal 2"));
            // Jornal 2 is the current program, so its synopsis carries the live label.
            assertNotNull(shown(app, app.activity.getString(R.string.live)));
            assertEquals(View.GONE, app.activity.findViewById(R.id.fragmentEpgContainer).getVisibility());

            app.activity.findViewById(R.id.synopsisDirectionalControl).performClick();
            // With the directional control focused, right asks for target=next, which synopsis
            // answers with Filme 2.
            key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
            until(() -> "Filme 2".equals(synopsisTitle(app)));
            assertNotNull(shown(app, app.activity.getString(R.string.next)));
            // Filme 2's category holds only spaces. No lone "." may be shown for it, while the
            // year and the country each end with a full stop.
            assertNull(shown(app, "."));
            assertNotNull(shown(app, "2001."));
            assertNotNull(shown(app, "Brasil."));
            key(app, KeyEvent.KEYCODE_DPAD_LEFT);
            until(() -> "Jornal 2".equals(synopsisTitle(app)));

            // watching it plays its channel
            app.activity.findViewById(R.id.synopsisPlay).performClick();
            // Jornal 2 is on channel 2, whose number in the fixture is "002".
            until(() -> "002".equals(playing(app)));

            // a synopsis that comes after the app has closed is dropped
            final CountDownLatch closed = new CountDownLatch(1);
            app.server.held(q -> q.contains("target="), GuideTest::synopsis, closed);
            final int asked = app.server.count("target=");
            click(app, "Jornal 3");
            // Waits until the held request has really been sent, so its answer is still pending
            // when the app closes.
            until(() -> app.server.count("target=") > asked);
            app.closeAfter(closed);
        }
    }

    @Test
    public void swipesMoveTheGuideAnHourEvenAfterACancelledOne() throws Exception {
        try (TestApp app = start(null, null)) {
            key(app, KeyEvent.KEYCODE_GUIDE);
            final ViewGroup times = app.activity.findViewById(R.id.epgTimeContainer);
            // The time grid is the first child of the guide container, and it gets the touch
            // events directly below.
            final ProgramContainer grid = (ProgramContainer) ((ViewGroup) app.activity.findViewById(R.id.fragmentEpgContainer)).getChildAt(0);
            // The first time label marks the start of the hour shown, so a change in it proves the
            // grid moved.
            final String now = ((TextView) times.getChildAt(0)).getText().toString();
            // a swipe that the parent takes over ends in a cancel
            swipeLeft(grid, MotionEvent.ACTION_CANCEL);
            final String later = ((TextView) times.getChildAt(0)).getText().toString();
            // Even the swipe ending in a cancel has to move the grid.
            assertNotEquals(now, later);
            swipeLeft(grid, MotionEvent.ACTION_UP);
            // A second swipe after the cancelled one still moves the grid another hour.
            assertNotEquals(later, ((TextView) times.getChildAt(0)).getText().toString());
        }
    }

    /** A leftward swipe as the guide's container gets it: intercepted once it is wide enough. */
    private static void swipeLeft(ProgramContainer grid, int end) {
        // All three events share one down time, with event times 50 and 100 ms later, as one
        // gesture.
        final long time = SystemClock.uptimeMillis();
        grid.onInterceptTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 100, 0));
        // The move goes 150 px left and 10 px down from the down point, and the container has to
        // intercept it at that width.
        assertTrue(grid.onInterceptTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 150, 110, 0)));
        // The ending event goes to onTouchEvent at x=100, as it would once the container owns the
        // gesture.
        grid.onTouchEvent(MotionEvent.obtain(time, time + 100, end, 100, 110, 0));
        // Runs the work the swipe posted, so the time labels are updated before the caller reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesGuideFollowsAToggleAndClosingRightAfterLeavesNothingRunning() throws Exception {
        // Uses try/finally instead of try-with-resources, so that the main looper can be run after
        // close has returned.
        final TestApp app = start(null, null);
        try {
            final ChannelLoader loader = app.activity.getChannelLoader();
            loader.toggleChannelFavorite(loader.getChannelById(1));
            until(() -> loader.getFavoriteChannelList().size() == 1);
            key(app, KeyEvent.KEYCODE_GUIDE);
            app.activity.findViewById(R.id.epgShowCategories).performClick();
            click(app, app.video().getStringResourceByName("FAVORITES"));
            // Only channel 1 is a favourite, so only its program is listed, not channel 2's.
            until(() -> shown(app, "Jornal 1") != null && shown(app, "Jornal 2") == null);
            loader.toggleChannelFavorite(loader.getChannelById(2));
            until(() -> shown(app, "Jornal 2") != null);
            // the next toggle's refresh is still queued when the app closes
            loader.toggleChannelFavorite(loader.getChannelById(3));
            // Polls for up to 100 × 20 ms = 2 s until the third favourite is stored, then waits
            // 200 ms more, leaving the guide's refresh queued.
            for (int i = 0; i < 100 && loader.getFavoriteChannelList().size() < 3; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
        } finally {
            app.close();
        }
        // Runs 300 ms of main-looper work after the app closed. The test passes only if that
        // queued refresh throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void reminderSetFromAFutureProgramShowsWhenItStartsAndCanBeCleared() throws Exception {
        // With base ten minutes before now, channel 2's current program ends at base + 600_000 +
        // 15_000, so Filme 2 starts about 15 s after start.
        LiveTvTest.channel2Ends = 15_000;
        try (TestApp app = startWithSynopses()) {
            // Moves the channel pager to channel 2, whose next program is clicked below.
            key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
            click(app, "Filme 2");
            until(() -> "Filme 2".equals(synopsisTitle(app)));
            // For a program that has not started, the play button sets and clears the reminder
            // instead of playing.
            final View reminder = app.activity.findViewById(R.id.synopsisPlay);
            final View icon = app.activity.findViewById(R.id.iconReminder);
            reminder.performClick();
            until(() -> icon.getVisibility() == View.VISIBLE);
            reminder.performClick();
            // After a click the tag names what the next click does: "insert" while no reminder is
            // set, and "delete" once one is.
            until(() -> icon.getVisibility() == View.GONE && "insert".equals(reminder.getTag()));
            reminder.performClick();
            until(() -> "delete".equals(reminder.getTag()));
            key(app, KeyEvent.KEYCODE_BACK);
            until(() -> synopsisTitle(app) == null);

            // Waits up to 25 s, longer than the default 10 s, because the reminder only shows when
            // Filme 2 starts about 15 s in.
            LiveTvTest.until(() -> app.activity.findViewById(R.id.reminderPlay) != null, 25_000);
            assertNotNull(shown(app, "Filme 2"));
            app.activity.findViewById(R.id.reminderPlay).performClick();
            until(() -> "002".equals(playing(app)));
            // Playing from the reminder also takes the reminder off screen.
            until(() -> app.activity.findViewById(R.id.reminderPlay) == null || !app.activity.findViewById(R.id.reminderPlay).isShown());
        }
    }
}
