/*
 * Keeps the app's in-memory channel catalogue and pushes changes to registered listeners. The
 * catalogue holds TV channels by id, by number and by genre, plus radios, favourites, catch-up
 * channels and a recently-watched list. The first update() fills these from the local database.
 * After that, whenever the server's channel hash differs from the saved one, it downloads the
 * list, merges it into the database in one transaction and swaps in freshly built maps. Work runs
 * on new threads, with a one-permit semaphore allowing one load at a time, while a separate
 * ProgramUpdater thread periodically refreshes programme guide data for every channel.
 */
package br.tv.ole.core.loaders;

import android.util.Log;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core.util.Security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelLoader {

    /**
     * Preferences group under which the "channelsHash" value is stored through ParameterLoader;
     * later update() calls compare the server hash against this saved value to decide whether to
     * download again.
     */
    public static final String SHARED_PREFERENCES_ID = "ChannelLoader";

    ///////////////////

    public interface ChannelLoaderListener {

        /**
         * Receives fresh copies: TV channels ordered by number string, radios ordered by number
         * string, and genres ordered by their order key; also called once at registration with the
         * current state.
         */
        void onChannelListUpdated(List<Channel> channelList, List<Channel> radioList, List<ChannelGenre> channelGenreList);

        /**
         * The list is most recent first and never holds more than ten channels.
         */
        void onChannelLastWatchedUpdated(List<Channel> channelList);

        /**
         * Called after the favourite flag has been flipped and persisted to the database.
         */
        void onChannelFavoriteToggled(Channel channel);

        /**
         * Called instead of the toggle callback when adding a favourite is refused because ten
         * favourites already exist.
         */
        default void onChannelFavoriteFull() {

        }

        /**
         * Called after a channel's current programme and its chain of following programmes have
         * been rebuilt from guide data.
         */
        default void onChannelProgramUpdated(Channel channel) {

        }

    }

    ///////////////////

    private static class ProgramUpdater extends Thread {

        /**
         * Cleared by stopProgramUpdater; the loop checks it only after each wait ends, so a stop
         * takes effect once the wait is woken.
         */
        private boolean active = true;

        private final ChannelLoader channelLoader;

        private ProgramUpdater(ChannelLoader channelLoader) {
            this.channelLoader = channelLoader;
        }

        @Override
        public void run() {
            Log.i("ProgramUpdater", "Started");
            while (active) {
                // Refreshes at once only if the last refresh is older than two hours (7,200,000
                // ms); on the first pass lastProgramsUpdate is 0, so this always fires.
                if (System.currentTimeMillis() - channelLoader.lastProgramsUpdate > 2 * 60 * 60 * 1000) {
                    channelLoader.updatePrograms();
                }
                // Waits two hours minus the time already elapsed in the current epoch hour, plus a
                // random extra of up to an hour. At 15 minutes past the hour, 105 minutes plus
                // 0–60 minutes, this wakes between the start of the second hour boundary ahead and
                // one hour after it.
                long timeToWait = 2 * 60 * 60 * 1000 - System.currentTimeMillis() % (60 * 60 * 1000) + (long) (Math.random() * (60 * 60 * 1000));
                Log.i("ProgramUpdater", "timeToWait: " + timeToWait);
                if (timeToWait > 0) {
                    // Waits on the AtomicReference's monitor, the same object stopProgramUpdater
                    // notifies, so stopping wakes this thread instead of leaving it asleep for
                    // hours.
                    synchronized (channelLoader.programUpdater) {
                        try {
                            channelLoader.programUpdater.wait(timeToWait);
                        } catch (InterruptedException ignored) {

                        }
                    }
                }
                // Re-checks the flag so that an updater woken by a stop does not run one more
                // refresh before exiting.
                if (active) {
                    channelLoader.updatePrograms();
                }
            }
            Log.i("ProgramUpdater", "Ended");
        }

    }

    ///////////////////

    private final MainActivityAbstract mainActivity;

    /**
     * Source and store of saved preference values, used for the channel hash.
     */
    private final ParameterLoader parameterLoader;

    /**
     * Single permit, so loadChannelsFromServer runs one at a time; overlapping update() calls
     * queue behind each other.
     */
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * Every iteration elsewhere also synchronizes on this list, as a synchronizedList requires for
     * iteration.
     */
    private final List<ChannelLoaderListener> channelLoaderListeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Holds the running updater or null, and its monitor doubles as the wait/notify object between
     * start, stop and the updater loop.
     */
    private final AtomicReference<ProgramUpdater> programUpdater = new AtomicReference<>();

    /**
     * Set after the first database load; until then each server load first reads the database.
     */
    private boolean loaded = false;

    /**
     * This map and the other catalogue fields are replaced wholesale on each load rather than
     * mutated, so getters copy whichever version is current.
     */
    private TreeMap<Integer, Channel> channelListById = new TreeMap<>();

    /**
     * Holds TV channels only; keys are number strings, so ordering is textual, with "10" sorting
     * before "9".
     */
    private TreeMap<String, Channel> channelListByNumber = new TreeMap<>();

    /**
     * Genre name mapped to channels ordered by number; radios are added here as well as TV
     * channels.
     */
    private TreeMap<String, SortedSet<Channel>> channelListByGenre = new TreeMap<>();

    private long lastProgramsUpdate = 0;

    /**
     * Ordered by number string; two channels sharing a number count as one entry.
     */
    private SortedSet<Channel> favoriteChannelList = new TreeSet<>((c1, c2) -> c1.getNumber().compareTo(c2.getNumber()));

    private TreeMap<String, Channel> radioListByNumber = new TreeMap<>();

    /**
     * Keyed by genre order, which on a server load is the genre's startNumber.
     */
    private TreeMap<Integer, ChannelGenre> channelGenres = new TreeMap<>();

    /**
     * Channels that have catch-up.
     */
    private List<Channel> recordingChannels = new ArrayList<>();

    /**
     * Most recently watched first, at most ten entries; guarded by its own monitor.
     */
    private final LinkedList<Channel> lastWatched = new LinkedList<>();

    ///////////////////

    public ChannelLoader(MainActivityAbstract mainActivity) {
        this.mainActivity = mainActivity;
        // Fetched once here, so the activity must already provide its ParameterLoader when this
        // loader is built.
        this.parameterLoader = mainActivity.getParameterLoader();
    }

    /**
     * Stops the updater thread and drops all listeners; the loaded catalogue itself is kept.
     */
    public void unload() {
        stopProgramUpdater();
        channelLoaderListeners.clear();
    }

    ///////////////////

    public void addListener(ChannelLoaderListener channelLoaderListener) {
        // Holding the list lock while replaying state keeps a broadcast from slipping in between
        // registration and the initial callbacks.
        synchronized (channelLoaderListeners) {
            channelLoaderListeners.add(channelLoaderListener);
            // Before the first load these are empty lists.
            channelLoaderListener.onChannelListUpdated(
                    new ArrayList<>(channelListByNumber.values()),
                    new ArrayList<>(radioListByNumber.values()),
                    new ArrayList<>(channelGenres.values())
            );
            channelLoaderListener.onChannelLastWatchedUpdated(
                    new ArrayList<>(lastWatched)
            );
        }
    }

    public void removeListener(ChannelLoaderListener channelLoaderListener) {
        synchronized (channelLoaderListeners) {
            channelLoaderListeners.remove(channelLoaderListener);
        }
    }

    ///////////////////

    public void update(String channelsHash, boolean loading) {
        // Returns at once. A true loading flag means progress callbacks and an authentication
        // notice instead of a listener broadcast.
        new Thread(() -> loadChannelsFromServer(channelsHash, loading)).start();
    }

    ///////////////////

    public List<Channel> getFavoriteChannelList() {
        return new ArrayList<>(favoriteChannelList);
    }

    /**
     * A null genre means all TV channels; an unknown genre yields an empty list.
     */
    public List<Channel> getChannelListByGenre(String genre) {
        if (genre == null) {
            return getChannelList();
        }
        SortedSet<Channel> set = channelListByGenre.get(genre);
        if (set != null) {
            return new ArrayList<>(set);
        }
        return new ArrayList<>();
    }

    public List<Channel> getChannelList() {
        return new ArrayList<>(channelListByNumber.values());
    }

    public List<Channel> getLastWatched() {
        synchronized (lastWatched) {
            return new ArrayList<>(lastWatched);
        }
    }

    ///////////////////

    public void removeWatching(Channel channel) {
        Log.d("ChannelLoader", "removeWatching: " + channel.getName());
        // Runs on a new thread because it writes to the database.
        new Thread(() -> {
            synchronized (lastWatched) {
                // Does nothing when the channel is absent. Zeroing watching time keeps the next
                // database load from re-adding it, because that load admits only positive watching
                // times.
                if (lastWatched.contains(channel)) {
                    channel.setWatchingTime(0);
                    mainActivity.getDatabaseHelper().getChannelDAO().update(channel);
                    lastWatched.remove(channel);
                    synchronized (channelLoaderListeners) {
                        for (ChannelLoaderListener channelLoaderListener : channelLoaderListeners) {
                            channelLoaderListener.onChannelLastWatchedUpdated(new ArrayList<>(lastWatched));
                        }
                    }
                }
            }
        }).start();
    }

    public void notifyStoppedWatching(Channel channel) {
        Log.d("ChannelLoader", "notifyStoppedWatching: " + channel.getName());
        new Thread(() -> {
            synchronized (lastWatched) {
                // The channel itself decides whether this viewing counts; only then is it
                // persisted and considered for the front of the list.
                if (channel.notifyStoppedWatching()) {
                    mainActivity.getDatabaseHelper().getChannelDAO().update(channel);
                    // If the channel is already first, it is only persisted and no broadcast is
                    // sent.
                    if (lastWatched.size() == 0 || !channel.equals(lastWatched.peekFirst())) {
                        // Remove first, then trim. A full list of ten without the channel loses
                        // its oldest entry and stays at ten. If the channel was present, removal
                        // leaves nine and nothing is trimmed.
                        lastWatched.remove(channel);
                        if (lastWatched.size() == 10) {
                            lastWatched.removeLast();
                        }
                        lastWatched.addFirst(channel);
                        try {
                            // Waits up to two seconds on the list's own monitor, releasing that
                            // lock meanwhile; nothing in this class notifies it, so the wait lasts
                            // the full two seconds before listeners are told.
                            lastWatched.wait(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        synchronized (channelLoaderListeners) {
                            for (ChannelLoaderListener channelLoaderListener : channelLoaderListeners) {
                                channelLoaderListener.onChannelLastWatchedUpdated(new ArrayList<>(lastWatched));
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public List<Channel> getRecordingChannels() {
        // Returns the live list, not a copy; a later load replaces the field with a new list.
        return recordingChannels;
    }

    public boolean hasRecordingChannels() {
        return recordingChannels.size() > 0;
    }

    ///////////////////

    public Channel getFirst() {
        // Lowest number by string order, or null before any TV channel is loaded.
        Map.Entry<String, Channel> firstEntry = channelListByNumber.firstEntry();
        if (firstEntry != null) {
            return firstEntry.getValue();
        }
        return null;
    }

    public Channel getChannelById(int id) {
        // Covers both TV channels and radios.
        return channelListById.get(id);
    }

    public Channel getChannelByNumber(String number) {
        // Guards null because TreeMap.get(null) throws NullPointerException under natural
        // ordering.
        if (number != null) {
            return channelListByNumber.get(number);
        }
        return null;
    }

    ///////////////////

    private void loadChannelsFromDatabase(boolean loading) {
        Log.d("ChannelLoader", "loadChannelsFromDatabase()");
        // Every structure is built in locals and assigned to the fields only at the end, so
        // readers never see a half-filled map.
        TreeMap<Integer, Channel> channelListById = new TreeMap<>();
        TreeMap<String, Channel> channelListByNumber = new TreeMap<>();
        TreeMap<String, Channel> radioListByNumber = new TreeMap<>();
        List<Channel> recordingChannels = new ArrayList<>();
        List<Channel> lastWatched = new ArrayList<>();
        SortedSet<Channel> favoriteChannelList = new TreeSet<>((c1, c2) -> c1.getNumber().compareTo(c2.getNumber()));
        TreeMap<String, SortedSet<Channel>> channelListByGenre = new TreeMap<>();
        List<Channel> channelsFromDatabase = mainActivity.getDatabaseHelper().getChannelDAO().getList();
        StringBuilder channelListText = new StringBuilder();
        int count = 0;
        for (Channel channel : channelsFromDatabase) {
            count++;
            // The concatenated text of every channel, in DAO order, is what gets hashed below.
            channelListText.append(channel.toString());
            channelListById.put(channel.getId(), channel);
            if (channel.isRadio()) {
                radioListByNumber.put(channel.getNumber(), channel);
            } else {
                channelListByNumber.put(channel.getNumber(), channel);
            }
            if (channel.isFavorite()) {
                favoriteChannelList.add(channel);
            }
            SortedSet<Channel> genreChannelSet = channelListByGenre.get(channel.getGenre());
            if (genreChannelSet == null) {
                genreChannelSet = new TreeSet<>((c1, c2) -> c1.getNumber().compareTo(c2.getNumber()));
                channelListByGenre.put(channel.getGenre(), genreChannelSet);
            }
            genreChannelSet.add(channel);
            if (channel.isHasCatchUp()) {
                recordingChannels.add(channel);
            }
            // Recently watched admits only non-adult, non-radio channels with a positive watching
            // time.
            if (channel.isAdult() == false && channel.isRadio() == false && channel.getWatchingTime() > 0) {
                lastWatched.add(channel);
            }
            if (loading) {
                // Progress here counts from 1 up to the total.
                mainActivity.onLoadingProgress(count, channelsFromDatabase.size());
            }
        }

        String channelsHash = Security.shaEncode(channelListText.toString(), 1);
        Log.d("ChannelLoader", "Database HASH: " + channelsHash);
        Log.d("ChannelLoader", "Shared Preferences HASH: " + parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "channelsHash"));
        // When the database contents hash differs from the saved value, the saved value is
        // cleared. The server step then sees a mismatch and downloads the list again.
        if (channelsHash != null && !channelsHash.equals(parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "channelsHash"))) {
            parameterLoader.setValue(SHARED_PREFERENCES_ID, "channelsHash", null);
        }

        // Links TV channels into a ring, starting with the last as "previous". For numbers
        // "1","2","3": 1.prev=3, 3.next=1, 2.prev=1, 1.next=2, 3.prev=2, 2.next=3.
        Map.Entry<String, Channel> lastEntry = channelListByNumber.lastEntry();
        if (lastEntry != null) {
            Channel previousChannel = lastEntry.getValue();
            for (Channel channel : channelListByNumber.values()) {
                channel.setPreviousChannel(previousChannel);
                previousChannel.setNextChannel(channel);
                previousChannel = channel;
            }
        }

        List<ChannelGenre> channelGenreList = mainActivity.getDatabaseHelper().getChannelGenreDAO().getList();
        TreeMap<Integer, ChannelGenre> channelGenres = new TreeMap<>();
        for (ChannelGenre channelGenre : channelGenreList) {
            // Genres with the same order key keep the last one read.
            channelGenres.put(channelGenre.getOrder(), channelGenre);
        }

        this.channelGenres = channelGenres;
        this.channelListById = channelListById;
        this.channelListByNumber = channelListByNumber;
        this.radioListByNumber = radioListByNumber;
        this.recordingChannels = recordingChannels;
        this.favoriteChannelList = favoriteChannelList;
        this.channelListByGenre = channelListByGenre;
        // Sorted by watching time, newest first, then cut to ten entries.
        Collections.sort(
                lastWatched,
                (c1, c2) -> Long.compare(c2.getWatchingTime(), c1.getWatchingTime())
        );
        while (lastWatched.size() > 10) {
            lastWatched.remove(lastWatched.size() - 1);
        }
        // Refilled under its lock because other threads read and edit this list.
        synchronized (this.lastWatched) {
            this.lastWatched.clear();
            this.lastWatched.addAll(lastWatched);
        }
        // Set only after every field has been assigned.
        this.loaded = true;
    }

    private void loadChannelsFromServer(String channelsHash, boolean loading) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Decides whether listeners get a broadcast at the end; a first database load counts as an
        // update.
        boolean updated = false;
        if (!loaded) {
            loadChannelsFromDatabase(loading);
            updated = true;
        }

        // A lista de canais está desatualizada?
        if (channelsHash != null && (channelListById.size() == 0 || !channelsHash.equals(parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "channelsHash")))) {
            // Reached only when a server hash was given and either no channels are known or it
            // differs from the saved hash.
            Log.d("ChannelLoader", "loadChannelsFromServer()");
            // Blocks this background thread until the response arrives.
            JSONObject response = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceChannelGetList()).getResponse();
            if (response != null) {
                try {
                    // Proceeds only on status "success" with data.hash equal to the hash given to
                    // update(); otherwise nothing changes.
                    if ("success".equals(response.getString("status")) && channelsHash.equals(response.getJSONObject("data").getString("hash"))) {
                        updated = true;
                        // Cleared before merging so a failed merge forces a retry next time; it is
                        // written back only at the end of the transaction body.
                        parameterLoader.setValue(SHARED_PREFERENCES_ID, "channelsHash", null);
                        // Genre startNumber mapped to the genre name of the first TV channel seen
                        // with it.
                        TreeMap<Integer, String> channelGenreMap = new TreeMap<>();
                        TreeMap<Integer, Channel> channelListById = new TreeMap<>();
                        TreeMap<String, Channel> channelListByNumber = new TreeMap<>();
                        TreeMap<String, Channel> radioListByNumber = new TreeMap<>();
                        List<Channel> recordingChannels = new ArrayList<>();
                        TreeMap<Integer, ChannelGenre> channelGenres = new TreeMap<>();
                        SortedSet<Channel> favoriteChannelList = new TreeSet<>((c1, c2) -> c1.getNumber().compareTo(c2.getNumber()));
                        TreeMap<String, SortedSet<Channel>> channelListByGenre = new TreeMap<>();
                        JSONArray jsonArray = response.getJSONArray("records");
                        // All channel and genre inserts, updates and deletes here share one
                        // transaction.
                        mainActivity.getDatabaseHelper().runInTransaction(() -> {
                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    boolean updatePrograms = true;
                                    // Looks up the current map, not the one being built, so an
                                    // existing Channel object is updated in place and keeps its
                                    // favourite and watching state.
                                    Channel channel = getChannelById(json.getInt("id"));
                                    if (channel != null) { // Editar existente
                                        channel.setNumber(json.getString("number"));
                                        channel.setName(json.getString("name"));
                                        channel.setGenre(json.getJSONObject("genre").getString("name"));
                                        channel.setType(json.getJSONObject("genre").getString("type"));
                                        channel.setClassification(json.getJSONObject("genre").getString("classification"));
                                        channel.setHasCatchUp(json.getBoolean("hasCatchUp"));
                                        channel.setHasStartOver(json.getBoolean("hasStartOver"));
                                        // When the programme guide hash is unchanged, no programme
                                        // fetch is made for this channel.
                                        if (channel.checkEpgHash(json.getString("epgHash"))) {
                                            updatePrograms = false;
                                        } else {
                                            channel.setEpgHash(json.getString("epgHash"));
                                        }
                                        // The icon changes only when the server sends a non-null
                                        // id different from the stored one; a null from the server
                                        // leaves the old icon.
                                        if (!json.isNull("iconId") && !json.getString("iconId").equals(channel.getIconId())) {
                                            channel.setIconId(json.isNull("iconId") ? null : json.getString("iconId"));
                                        }
                                        mainActivity.getDatabaseHelper().getChannelDAO().update(channel);
                                    } else { // Adicionar novo
                                        channel = new Channel();
                                        channel.setId(json.getInt("id"));
                                        channel.setNumber(json.getString("number"));
                                        channel.setName(json.getString("name"));
                                        channel.setGenre(json.getJSONObject("genre").getString("name"));
                                        channel.setType(json.getJSONObject("genre").getString("type"));
                                        channel.setClassification(json.getJSONObject("genre").getString("classification"));
                                        channel.setIconId(json.isNull("iconId") ? null : json.getString("iconId"));
                                        channel.setHasCatchUp(json.getBoolean("hasCatchUp"));
                                        channel.setHasStartOver(json.getBoolean("hasStartOver"));
                                        channel.setEpgHash(json.getString("epgHash"));
                                        mainActivity.getDatabaseHelper().getChannelDAO().insert(channel);
                                    }
                                    // During the initial loading pass no per-channel guide
                                    // requests are made.
                                    if (!loading && updatePrograms) {
                                        updatePrograms(channel);
                                    }
                                    if (channel.isHasCatchUp()) {
                                        recordingChannels.add(channel);
                                    }
                                    int startNumberGenre = json.getJSONObject("genre").getInt("startNumber");
                                    // The first TV channel met for each startNumber names that
                                    // genre; radios never define a genre.
                                    if (!channel.isRadio() && !channelGenreMap.containsKey(startNumberGenre)) {
                                        channelGenreMap.put(startNumberGenre, channel.getGenre());
                                    }
                                    channelListById.put(channel.getId(), channel);
                                    if (channel.isRadio()) {
                                        radioListByNumber.put(channel.getNumber(), channel);
                                    } else {
                                        channelListByNumber.put(channel.getNumber(), channel);
                                    }
                                    if (channel.isFavorite()) {
                                        favoriteChannelList.add(channel);
                                    }
                                    SortedSet<Channel> genreChannelSet = channelListByGenre.get(channel.getGenre());
                                    if (genreChannelSet == null) {
                                        genreChannelSet = new TreeSet<>((c1, c2) -> c1.getNumber().compareTo(c2.getNumber()));
                                        channelListByGenre.put(channel.getGenre(), genreChannelSet);
                                    }
                                    genreChannelSet.add(channel);
                                    if (loading) {
                                        // Progress here counts from 0, one less than the database
                                        // path.
                                        mainActivity.onLoadingProgress(i, jsonArray.length());
                                    }
                                }
                                // Channels known before but missing from the server list are
                                // deleted from the database and from recently watched.
                                for (Channel channel : this.channelListById.values()) {
                                    if (!channelListById.containsKey(channel.getId())) {
                                        mainActivity.getDatabaseHelper().getChannelDAO().delete(channel);
                                        synchronized (this.lastWatched) {
                                            this.lastWatched.remove(channel);
                                        }
                                    }
                                }
                                // Same ring linking as the database load, over the new TV map.
                                Map.Entry<String, Channel> lastEntry = channelListByNumber.lastEntry();
                                if (lastEntry != null) {
                                    Channel previousChannel = lastEntry.getValue();
                                    for (Channel channel : channelListByNumber.values()) {
                                        channel.setPreviousChannel(previousChannel);
                                        previousChannel.setNextChannel(channel);
                                        previousChannel = channel;
                                    }
                                }
                                // Stored genres whose order no longer appears are deleted.
                                for (ChannelGenre channelGenre : this.channelGenres.values()) {
                                    if (!channelGenreMap.containsKey(channelGenre.getOrder())) {
                                        mainActivity.getDatabaseHelper().getChannelGenreDAO().delete(channelGenre);
                                    }
                                }
                                // Existing genres are renamed only when the name changed; new
                                // orders are inserted.
                                for (Map.Entry<Integer, String> channelGenre : channelGenreMap.entrySet()) {
                                    ChannelGenre channelGenreObj = this.channelGenres.get(channelGenre.getKey());
                                    if (channelGenreObj != null) {
                                        if (!channelGenreObj.getName().equals(channelGenre.getValue())) {
                                            channelGenreObj.setName(channelGenre.getValue());
                                            mainActivity.getDatabaseHelper().getChannelGenreDAO().update(channelGenreObj);
                                        }
                                    } else {
                                        channelGenreObj = new ChannelGenre();
                                        channelGenreObj.setOrder(channelGenre.getKey());
                                        channelGenreObj.setName(channelGenre.getValue());
                                        mainActivity.getDatabaseHelper().getChannelGenreDAO().insert(channelGenreObj);
                                    }
                                    channelGenres.put(channelGenreObj.getOrder(), channelGenreObj);
                                }
                                // The hash is saved only after every row is merged, so an
                                // interrupted merge leaves it cleared.
                                parameterLoader.setValue(SHARED_PREFERENCES_ID, "channelsHash", channelsHash);
                            } catch (JSONException e) {
                                // Thrown on, so the transaction rolls back and the lists below
                                // are not swapped in.
                                throw new RuntimeException(e);
                            }
                        });

                        // Swapped in only after the transaction returns normally.
                        this.channelGenres = channelGenres;
                        this.channelListById = channelListById;
                        this.channelListByNumber = channelListByNumber;
                        this.radioListByNumber = radioListByNumber;
                        this.recordingChannels = recordingChannels;
                        this.favoriteChannelList = favoriteChannelList;
                        this.channelListByGenre = channelListByGenre;
                    }
                } catch (JSONException e) {
                    // JSON errors outside the transaction are logged; the catalogue stays as it
                    // was.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    // Only the rolled-back update's own JSONException is taken here.
                    if (!(e.getCause() instanceof JSONException))
                        throw e;
                    e.printStackTrace();
                }
            }
        }

        // During loading, authentication is told that loading finished and listeners get nothing;
        // otherwise listeners are told only if something was loaded or merged.
        if (loading) {
            mainActivity.getAuthentication().notifyLoaded();
        } else if (updated) {
            synchronized (channelLoaderListeners) {
                if (channelLoaderListeners.size() > 0) {
                    // Snapshots are built once and shared by every listener.
                    List<Channel> channelList = new ArrayList<>(this.channelListByNumber.values());
                    List<Channel> radioList = new ArrayList<>(this.radioListByNumber.values());
                    List<ChannelGenre> channelGenreList = new ArrayList<>(this.channelGenres.values());
                    List<Channel> channelLastWatched = new ArrayList<>(this.lastWatched);
                    for (ChannelLoaderListener channelLoaderListener : channelLoaderListeners) {
                        channelLoaderListener.onChannelListUpdated(channelList, radioList, channelGenreList);
                        channelLoaderListener.onChannelLastWatchedUpdated(channelLastWatched);
                    }
                }
            }
        }

        // Releases the permit so a queued load can start.
        semaphore.release();
    }

    ///////////////////

    public void toggleChannelFavorite(Channel channel) {
        // Runs on a new thread because it writes to the database.
        new Thread(() -> toggleChannelFavoriteExecutor(channel)).start();
    }

    /**
     * Synchronized on the loader, so concurrent toggles cannot both pass the cap check. Removing
     * is always allowed; adding is allowed only while fewer than ten favourites exist.
     */
    private synchronized void toggleChannelFavoriteExecutor(Channel channel) {
        if (channel.isFavorite() || favoriteChannelList.size() < 10) {
            channel.toggleFavorite();
            mainActivity.getDatabaseHelper().getChannelDAO().update(channel);
            if (channel.isFavorite()) {
                favoriteChannelList.add(channel);
            } else {
                favoriteChannelList.remove(channel);
            }
            synchronized (channelLoaderListeners) {
                for (ChannelLoaderListener channelLoaderListener : channelLoaderListeners) {
                    channelLoaderListener.onChannelFavoriteToggled(channel);
                }
            }
        } else {
            synchronized (channelLoaderListeners) {
                for (ChannelLoaderListener channelLoaderListener : channelLoaderListeners) {
                    channelLoaderListener.onChannelFavoriteFull();
                }
            }
        }
    }

    ///////////////////

    public void startProgramUpdater() {
        // Locks the reference so at most one updater thread is created.
        synchronized (programUpdater) {
            if (programUpdater.get() == null) {
                Log.d("ChannelLoader", "startProgramUpdater");
                programUpdater.set(new ProgramUpdater(this));
                programUpdater.get().start();
            }
        }
    }

    /**
     * Clears the flag, wakes the waiting thread and drops the reference so a later start creates a
     * new thread.
     */
    public void stopProgramUpdater() {
        synchronized (programUpdater) {
            if (programUpdater.get() != null) {
                Log.d("ChannelLoader", "stopProgramUpdater");
                programUpdater.get().active = false;
                programUpdater.notify();
                programUpdater.set(null);
            }
        }
    }

    private void updatePrograms() {
        Log.d("ChannelLoader", "updatePrograms");
        // The timestamp is set before the request, so the updater's two-hour check counts from
        // when the request began.
        lastProgramsUpdate = System.currentTimeMillis();
        // Bulk request with channelId 0. Its data object is keyed by programme guide hash, and
        // each TV channel whose hash appears gets that array.
        mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceProgramGetList())
                .addData("channelId", 0).execute((webService, response) -> {
            try {
                if(response != null && "success".equals(response.getString("status"))) {
                    JSONObject data = response.getJSONObject("data");
                    for(Channel channel : new ArrayList<>(channelListByNumber.values())) {
                        String epgHash = channel.getEpgHash();
                        if(epgHash != null && data.has(epgHash)) {
                            updatePrograms(channel, data.getJSONArray(epgHash));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void updatePrograms(Channel channel) {
        Log.d("ChannelLoader", "updatePrograms: " + channel.getName());
        // Asynchronous single-channel request whose response is unwrapped by the overload below.
        mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceProgramGetList()).addData("channelId", channel.getId()).execute((webService, data) -> updatePrograms(channel, data));
    }

    private void updatePrograms(Channel channel, JSONObject response) {
        try {
            // Only a "success" response is applied; its "records" array holds the programmes.
            if (response != null && "success".equals(response.getString("status"))) {
                updatePrograms(channel, response.getJSONArray("records"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chains the programmes that have not ended in response order, and the first becomes current.
     * For A (ended), B, C: current B, B.next=C, C.prev=B. If all have ended, current is null.
     */
    private void updatePrograms(Channel channel, JSONArray response) throws JSONException {
        Log.i("updatePrograms", "channel: " + channel.getName() + " -> " + response.toString());
        Program lastProgram = null, currentProgram = null;
        for (int i = 0; i < response.length(); i++) {
            JSONObject json = response.getJSONObject(i);
            Program program = new Program(
                    channel,
                    json.getLong("start"),
                    json.getLong("end"),
                    json.getString("title"),
                    json.getString("titleComplement"),
                    json.getString("rating")
            );
            if (!program.hasEnded()) {
                if (currentProgram == null) {
                    currentProgram = program;
                }
                if (lastProgram != null) {
                    lastProgram.setNextProgram(program);
                    program.setPreviousProgram(lastProgram);
                }
                lastProgram = program;
            }
        }
        channel.setCurrentProgram(currentProgram);
        synchronized (channelLoaderListeners) {
            for (ChannelLoaderListener channelLoaderListener : channelLoaderListeners) {
                channelLoaderListener.onChannelProgramUpdated(channel);
            }
        }
    }

}
