/*
 * Robolectric tests that run the app through TestApp against a scripted test server and check that
 * state kept in the database outlives a relaunch. Most tests register server stubs, call
 * app.start(), wait in awaitActive, drive a loader, then call restart and assert on what the new
 * activity reads back. The helpers session and channels replace the server's replies from then on,
 * so a stub must be in place before the start or restart that should fetch it. Database tables are
 * read through offMain, and the waits use TestApp.idleUntil with the shared TIMEOUT.
 */
package br.tv.ole.core.persistence;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import br.tv.ole.core.entities.Program;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core.persistence.entities.Message;
import br.tv.ole.core.player.Media;
import br.tv.ole.core.remote.Authentication;
import br.tv.ole.oletv.R;
import br.tv.ole.oletv.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Room database under the app's loaders: each test runs the app against the test server and
 * restarts the activity on the same database file.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Shared bound passed to every idleUntil wait in this class.
     */
    private static final long TIMEOUT = 15_000;

    /** Active, and the main thread has heard so: the player is on the screen. */
    private static void awaitActive(TestApp app) throws InterruptedException {
        // Both parts are needed: the status alone does not show that app.video() is non-null, and
        // play and playing dereference app.video() without a check.
        TestApp.idleUntil(() -> app.activity.getAuthenticationStatus() == Authentication.AuthenticationStatus.ACTIVE
                && app.video() != null, TIMEOUT);
    }

    /** Closes the activity and opens a new one on the same database, as a relaunch does. */
    private static void restart(TestApp app) throws Exception {
        // The old activity goes down through pause, stop and destroy in lifecycle order before a
        // new one is started.
        app.controller.pause().stop().destroy();
        app.server.license();
        // The stored token resumes the session in two steps.
        app.server.always("step=1", "{\"status\":\"success\",\"data\":{\"token\":\"token-1\"}}");
        // Every caller of restart gets back an app that has passed awaitActive, so assertions can
        // follow the call at once.
        app.start();
        awaitActive(app);
    }

    /** The server's session from now on (signing in or resuming), with one field changed. */
    private static void session(TestApp app, String key, Object value) throws Exception {
        // The body is built once, when session is called; put returns the same JSONObject, so the
        // one changed field is chained straight into the string.
        final String body = "{\"status\":\"success\",\"data\":" + TestApp.session().put(key, value) + "}";
        // Only queries carrying apiLevel= and no username= match, so a request that names a
        // username is left to other stubs.
        app.server.on(q -> q.contains("apiLevel=") && !q.contains("username="), q -> body, false);
    }

    /** The server's channel list from now on. */
    private static void channels(TestApp app, String hash, JSONObject... records) throws Exception {
        // The reply takes the form {"status":"success","data":{"hash":hash},"records":[...]}, with
        // records beside data rather than inside it.
        final String body = new JSONObject().put("status", "success").put("data", new JSONObject().put("hash", hash))
                .put("records", new JSONArray(Arrays.asList(records))).toString();
        // Only the exact query "/v3/?" matches; the tests also count requests under this same
        // string.
        app.server.on(q -> q.equals("/v3/?"), q -> body, false);
    }

    /**
     * Each entry is number, space, name, e.g. "001 Canal Um", the form the list assertions
     * compare.
     */
    private static List<String> names(List<Channel> channels) {
        final List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            names.add(channel.getNumber() + " " + channel.getName());
        }
        return names;
    }

    /**
     * Goes through the current video's player, so it is only valid after awaitActive, and again
     * after each restart.
     */
    private static void play(TestApp app, int channelId) {
        app.video().getMediaPlayer().play(app.activity.getChannelLoader().getChannelById(channelId));
    }

    private static Media playing(TestApp app) {
        return app.video().getMediaPlayer().getCurrentMedia();
    }

    /** Room refuses the main thread, so the test reads the table from another one. */
    private static <T> T offMain(Callable<T> callable) throws Exception {
        // FutureTask runs the callable on a fresh thread; get blocks the test thread until it ends
        // and rethrows a failure wrapped in ExecutionException.
        final FutureTask<T> task = new FutureTask<>(callable);
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void parametersSurviveReloadAndSharedPreferencesMoveOnce() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; both values are written before the first start so that
        // start finds something to move.
        final SharedPreferences parental = RuntimeEnvironment.getApplication().getSharedPreferences("ParentalControl", 0);
        parental.edit().putBoolean("blockAdultChannels", false).putInt("maxUnblocked", 12).commit();
        try (TestApp app = new TestApp().hardwareSession().start()) {
            awaitActive(app);
            assertFalse(app.activity.getParentalControl().getBlockAdultChannels());
            assertEquals(12, app.activity.getParentalControl().getMaxUnblocked());
            // After the first start the preference file is empty: its values now live in the app's
            // own store.
            assertTrue(parental.getAll().isEmpty());

            app.activity.getParentalControl().setMaxUnblocked(16);
            play(app, 3);
            // Gives the app time to record channel 3 as the last channel before the restart.
            TestApp.idleFor(500);
            parental.edit().putBoolean("blockAdultChannels", true).commit();
            restart(app);
            // The table is not empty now: the new preference stays where it is.
            assertFalse(app.activity.getParentalControl().getBlockAdultChannels());
            assertTrue(parental.getBoolean("blockAdultChannels", false));
            assertEquals(16, app.activity.getParentalControl().getMaxUnblocked());
            // The last channel is kept as the channel number string "003", not the id 3.
            assertEquals("003", app.activity.getParameterLoader().getValueAsString("Setup", "lastChannel"));
        }
    }

    @Test
    public void channelListIsStoredUpdatedDeletedAndRebuiltFromTheDatabase() throws Exception {
        try (TestApp app = new TestApp().hardwareSession().start()) {
            awaitActive(app);
            // The default list served by the test server on first start.
            assertEquals(Arrays.asList("001 Canal Um", "002 Canal Dois", "003 Canal Três"), names(app.activity.getChannelLoader().getChannelList()));

            // Channel 3 is dropped, channel 2 is renamed with an icon, channel 4 comes with its
            // own genre, and channel 90 is a radio.
            session(app, "channelsHash", "channels-2");
            channels(app, "channels-2", TestApp.channel(1, "001", "Canal Um", "TV", "FREE"),
                    TestApp.channel(2, "002", "Canal Dois HD", "TV", "FREE").put("iconId", "icon-2"),
                    TestApp.channel(4, "004", "Canal Quatro", "TV", "FREE").put("genre", new JSONObject()
                            .put("name", "Esportes").put("type", "TV").put("classification", "FREE").put("startNumber", 4)),
                    TestApp.channel(90, "900", "Rádio Um", "RADIO", "FREE"));
            restart(app);
            final List<String> updated = Arrays.asList("001 Canal Um", "002 Canal Dois HD", "004 Canal Quatro");
            // The radio record 900 is absent here; it is looked up by id further down.
            assertEquals(updated, names(app.activity.getChannelLoader().getChannelList()));

            // A record with a field missing undoes the whole update, in memory and in the database.
            final JSONObject broken = TestApp.channel(7, "007", "Canal Sete", "TV", "FREE");
            // Without epgHash the record is incomplete, which makes the whole channels-3 update
            // fail.
            broken.remove("epgHash");
            session(app, "channelsHash", "channels-3");
            channels(app, "channels-3", TestApp.channel(6, "006", "Canal Seis", "TV", "FREE"), broken);
            // The count taken before restart lets the next assertion prove the new list was
            // fetched, so the unchanged names show it was rejected rather than never asked for.
            final int fetches = app.server.count("/v3/?");
            restart(app);
            assertTrue(app.server.count("/v3/?") > fetches);
            assertEquals(updated, names(app.activity.getChannelLoader().getChannelList()));

            // The server fails now: the list comes from the database alone.
            app.server.on(q -> q.equals("/v3/?"), q -> "{\"status\":\"error\"}", false);
            // With the list request failing, every value checked below must come from what the
            // earlier runs stored.
            restart(app);
            final ChannelLoader loader = app.activity.getChannelLoader();
            assertEquals(updated, names(loader.getChannelList()));
            assertEquals("icon-2", loader.getChannelById(2).getIconId());
            assertTrue(loader.getChannelById(90).isRadio());
            // Channel 4 is last in number order, so its next channel wraps round to channel 1.
            assertEquals(loader.getChannelById(1), loader.getChannelById(4).getNextChannel());
            final List<String> genres = new ArrayList<>();
            loader.addListener(new ChannelLoader.ChannelLoaderListener() {
                @Override
                public void onChannelListUpdated(List<Channel> channelList, List<Channel> radioList, List<ChannelGenre> channelGenreList) {
                    for (ChannelGenre genre : channelGenreList) {
                        genres.add(genre.getOrder() + " " + genre.getName());
                    }
                }

                @Override
                public void onChannelLastWatchedUpdated(List<Channel> channelList) {
                }

                @Override
                public void onChannelFavoriteToggled(Channel channel) {
                }
            });
            // The assertion comes right after addListener, so it relies on the listener being
            // called at once with the current lists; Esportes takes order 4 from its startNumber.
            assertEquals(Arrays.asList("1 Variedades", "4 Esportes"), genres);
        }
    }

    @Test
    public void favoritesStopAtTenAndSurviveReload() throws Exception {
        try (TestApp app = new TestApp().hardwareSession()) {
            // Eleven channels, one more than the ten favorites allowed.
            final JSONObject[] records = new JSONObject[11];
            for (int i = 0; i < records.length; i++) {
                records[i] = TestApp.channel(i + 1, String.format("%03d", i + 1), "Canal " + (i + 1), "TV", "FREE");
            }
            // Stubbed before app.start(), so the first load already sees all eleven records.
            channels(app, TestApp.CHANNELS_HASH, records);
            app.start();
            awaitActive(app);
            final ChannelLoader loader = app.activity.getChannelLoader();
            for (Channel channel : loader.getChannelList()) {
                loader.toggleChannelFavorite(channel);
            }
            final String full = app.activity.getString(R.string.favorite_list_full);
            // Toggling all eleven makes the last one be refused, which the app reports with the
            // favorite_list_full toast.
            TestApp.idleUntil(() -> full.equals(ShadowToast.getTextOfLatestToast()), TIMEOUT);
            assertEquals(10, loader.getFavoriteChannelList().size());

            restart(app);
            assertEquals(10, app.activity.getChannelLoader().getFavoriteChannelList().size());
        }
    }

    @Test
    public void messagesFollowTheLogAcrossReload() throws Exception {
        try (TestApp app = new TestApp().hardwareSession()) {
            // Replaying log ids 1 to 5 leaves m1 read at 4000, m2 deleted and m3 delivered but
            // unread, so two messages remain, m3 first and one new.
            session(app, "messageLogId", 5);
            app.server.once("lastMessageLogId=0", "{\"status\":\"success\",\"records\":["
                    + "{\"logId\":1,\"messageId\":\"m1\",\"action\":\"DELIVERED\",\"occurrence\":1000},"
                    + "{\"logId\":2,\"messageId\":\"m2\",\"action\":\"DELIVERED\",\"occurrence\":2000},"
                    + "{\"logId\":3,\"messageId\":\"m3\",\"action\":\"DELIVERED\",\"occurrence\":3000},"
                    + "{\"logId\":4,\"messageId\":\"m1\",\"action\":\"READ\",\"occurrence\":4000},"
                    + "{\"logId\":5,\"messageId\":\"m2\",\"action\":\"DELETED\",\"occurrence\":5000}]}");
            app.server.on(q -> q.contains("messageId="), q -> {
                // The offset 10 is the length of "messageId=", so the id is everything after it
                // and must end the query.
                final String id = q.substring(q.indexOf("messageId=") + 10);
                return "{\"status\":\"success\",\"record\":{\"id\":\"" + id + "\",\"title\":\"Título " + id + "\",\"content\":\"Texto\"}}";
            }, false);
            app.start();
            awaitActive(app);
            TestApp.idleUntil(() -> app.activity.getMessageLoader().getMessageList().size() == 2, TIMEOUT);
            List<Message> messages = app.activity.getMessageLoader().getMessageList();
            assertEquals("m3", messages.get(0).getId());
            assertEquals(0, messages.get(0).getRead());
            assertEquals("m1", messages.get(1).getId());
            assertEquals("Título m1", messages.get(1).getTitle());
            assertEquals(4000, messages.get(1).getRead());
            assertEquals(1, app.activity.getMessageLoader().getNewMessages());

            session(app, "messageLogId", 6);
            // Only log id 6 is served from position 5; the count of lastMessageLogId=0 staying at
            // 1 shows the log was not replayed from the start.
            app.server.once("lastMessageLogId=5", "{\"status\":\"success\",\"records\":["
                    + "{\"logId\":6,\"messageId\":\"m3\",\"action\":\"READ\",\"occurrence\":6000}]}");
            restart(app);
            TestApp.idleUntil(() -> app.activity.getMessageLoader().getMessageList().size() == 2
                    && app.activity.getMessageLoader().getNewMessages() == 0, TIMEOUT);
            messages = app.activity.getMessageLoader().getMessageList();
            assertEquals(6000, messages.get(0).getRead());
            assertEquals(1000, messages.get(1).getSent());
            assertEquals(1, app.server.count("lastMessageLogId=0"));

            // A malformed record is passed over; a message whose fetch fails is asked for again.
            session(app, "messageLogId", 8);
            final String delivered = "{\"logId\":8,\"messageId\":\"m4\",\"action\":\"DELIVERED\",\"occurrence\":8000}";
            app.server.once("lastMessageLogId=6", "{\"status\":\"success\",\"records\":["
                    + "{\"logId\":7,\"action\":\"DELIVERED\",\"occurrence\":7000}," + delivered + "]}");
            // Position 7 is served only m4 again, the record that was not stored on the first try.
            app.server.once("lastMessageLogId=7", "{\"status\":\"success\",\"records\":[" + delivered + "]}");
            app.server.once("messageId=m4", "{\"status\":\"error\"}");
            restart(app);
            // The stored position stops at 7, before m4's id 8, because m4 could not be fetched.
            TestApp.idleUntil(() -> app.activity.getParameterLoader().getValueAsInt("MessageLoader", "messageLogId") == 7, TIMEOUT);
            // A second relaunch asks from 7 again; the one-time error stub is used up, so the
            // general messageId stub returns m4.
            restart(app);
            TestApp.idleUntil(() -> app.activity.getMessageLoader().getMessageList().size() == 3, TIMEOUT);
            // The newest delivered message, m4 sent at 8000, heads the list.
            assertEquals("m4", app.activity.getMessageLoader().getMessageList().get(0).getId());
        }
    }

    @Test
    public void lastWatchedKeepsTvChannelsMostRecentFirst() throws Exception {
        try (TestApp app = new TestApp().hardwareSession()) {
            channels(app, TestApp.CHANNELS_HASH, TestApp.channel(1, "001", "Canal Um", "TV", "FREE"),
                    TestApp.channel(2, "002", "Canal Dois", "TV", "FREE"), TestApp.channel(3, "003", "Canal Três", "TV", "FREE"),
                    TestApp.channel(5, "005", "Canal Adulto", "TV", "ADULT"), TestApp.channel(90, "900", "Rádio Um", "RADIO", "FREE"));
            app.start();
            awaitActive(app);
            final ChannelLoader loader = app.activity.getChannelLoader();
            // Trace of the loop: going to 2 records 1, to 5 records 2, to 90 leaves the adult
            // channel and to 3 leaves the radio, both recording nothing, and to 1 records 3,
            // giving [3, 2, 1].
            play(app, 1);
            // 1 -> 2 -> adult -> radio -> 3 -> 1: leaving the adult channel and the radio records nothing.
            for (int id : new int[]{2, 5, 90, 3, 1}) {
                final int size = loader.getLastWatched().size();
                play(app, id);
                // The list only grows on switches that leave a TV channel that is not adult, so
                // the loop waits just on those.
                if (id != 90 && id != 3) {
                    TestApp.idleUntil(() -> loader.getLastWatched().size() > size, TIMEOUT);
                }
                // A short pause between switches.
                TestApp.idleFor(100);
            }
            TestApp.idleUntil(() -> loader.getLastWatched().size() == 3, TIMEOUT);
            assertEquals(Arrays.asList(3, 2, 1), ids(loader.getLastWatched()));
            loader.removeWatching(loader.getChannelById(2));
            TestApp.idleUntil(() -> loader.getLastWatched().size() == 2, TIMEOUT);

            restart(app);
            assertEquals(Arrays.asList(3, 1), ids(app.activity.getChannelLoader().getLastWatched()));
            // The table read straight from the DAO must match the loader, showing the removal
            // reached the database and not only memory.
            assertEquals(Arrays.asList(3, 1), ids(offMain(() -> app.activity.getDatabaseHelper().getChannelDAO().getLastWatchedList())));
        }
    }

    private static List<Integer> ids(List<Channel> channels) {
        final List<Integer> ids = new ArrayList<>();
        for (Channel channel : channels) {
            ids.add(channel.getId());
        }
        return ids;
    }

    @Test
    public void reminderFiresOnceAtItsStartAndIsRemoved() throws Exception {
        try (TestApp app = new TestApp().hardwareSession()) {
            // Channel 1's guide: the next program starts 8 s after the guide is fetched.
            app.server.on(q -> q.contains("channelId=0"), q -> {
                final long now = System.currentTimeMillis();
                try {
                    return new JSONObject().put("status", "success").put("data", new JSONObject().put("epg-1", new JSONArray()
                            .put(new JSONObject().put("start", now - 600_000).put("end", now + 8_000).put("title", "Jornal").put("titleComplement", "").put("rating", "L"))
                            .put(new JSONObject().put("start", now + 8_000).put("end", now + 3_600_000).put("title", "Filme").put("titleComplement", "").put("rating", "L")))).toString();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, false);
            final Pattern start = Pattern.compile("start=(\\d+)");
            // Synopsis queries carrying start=<digits> get one record echoing that start, with an
            // end one hour (3 600 000 ms) later.
            app.server.on(q -> start.matcher(q).find(), q -> {
                final Matcher matcher = start.matcher(q);
                // find must run before group, or group throws IllegalStateException.
                matcher.find();
                final long time = Long.parseLong(matcher.group(1));
                return "{\"status\":\"success\",\"record\":{\"start\":" + time + ",\"end\":" + (time + 3_600_000) + ",\"starRating\":4,"
                        + "\"title\":\"Filme\",\"titleComplement\":\"\",\"originalTitle\":\"\",\"rating\":\"L\",\"category\":\"Filme\","
                        + "\"description\":\"\",\"country\":\"\",\"productionYear\":\"\",\"director\":\"\",\"actors\":\"\",\"iconUrl\":\"\",\"recordingId\":null}}";
            }, false);
            app.start();
            awaitActive(app);
            final Channel channel = app.activity.getChannelLoader().getChannelById(1);
            TestApp.idleUntil(() -> channel.getNextProgram() != null, TIMEOUT);
            final Program next = channel.getNextProgram();

            app.video().getSynopsisLoader().loadSynopsis(next);
            // The synopsis button is tagged "insert" while no reminder exists; clicking it stores
            // one and the tag turns to "delete".
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.synopsisPlay) != null
                    && "insert".equals(app.activity.findViewById(R.id.synopsisPlay).getTag()), TIMEOUT);
            app.activity.findViewById(R.id.synopsisPlay).performClick();
            TestApp.idleUntil(() -> "delete".equals(app.activity.findViewById(R.id.synopsisPlay).getTag()), TIMEOUT);

            // The reminder container only appears once the reminder fires at the program start.
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.reminderContainer) != null, TIMEOUT);
            final ViewGroup reminders = app.activity.findViewById(R.id.reminderContainer);
            final View play = app.activity.findViewById(R.id.reminderPlay);
            // The play button carries the program as its tag, so its start identifies which
            // reminder fired.
            assertEquals(next.getStart(), ((Program) play.getTag()).getStart());
            assertTrue(System.currentTimeMillis() >= next.getStart());
            // Waiting longer checks the reminder does not fire a second time; after firing it is
            // also gone from its table.
            TestApp.idleFor(1500);
            assertEquals(1, countReminders(reminders));
            assertTrue(offMain(() -> app.activity.getDatabaseHelper().getReminderDAO().getList()).isEmpty());
        }
    }

    /**
     * Counts only children that hold a reminderPlay view, so other children of the container are
     * not counted.
     */
    private static int countReminders(ViewGroup reminders) {
        int count = 0;
        for (int i = 0; i < reminders.getChildCount(); i++) {
            if (reminders.getChildAt(i).findViewById(R.id.reminderPlay) != null) {
                count++;
            }
        }
        return count;
    }
}
