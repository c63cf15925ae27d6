/*
 * Models a movie or series parsed from JSON, converting durations to minutes and a numeric rating
 * string to an int, and tracks where playback stopped through position and the watching episode.
 * For a series, loadEpisodes walks the season list one request at a time through VodLoader. It
 * stores each season's episodes by season number, links each episode to the next across seasons,
 * and swaps firstEpisode and watchingEpisode for the loaded instances. Situation moves from
 * INITIAL through LOADING to LOADED. A TitleOnLoad callback registered before then fires once when
 * the last season arrives, while one registered later runs at once.
 */
package br.tv.ole.core.entities;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.loaders.VodLoader;
import br.tv.ole.core.player.Media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodTitle implements Media, Serializable {
    public enum Type {
        MOVIE,
        SERIES
    }

    public enum Situation {
        INITIAL,
        LOADED,
        LOADING
    }

    public interface TitleOnLoad {
        void onLoadEpisodes(Map<Integer, List<VodEpisode>> vodEpisodes);
    }

    private final int id;
    private final Type type;
    private final String title;
    private final String originalTitle;
    private final String country;
    private final String year;
    private final String description;
    private final String rating;
    private final int intRating;
    private final float vote;
    private final long duration;
    private final boolean adult;
    private final List<Integer> seasons;
    private VodEpisode firstEpisode;
    private VodEpisode watchingEpisode;
    /**
     * Playback position in milliseconds, since getProgress divides it by minutes times 60000; 0
     * means nothing watched.
     */
    private long position = 0;
    private boolean available;
    /**
     * Changed only through setCurrentEpisode; loading and setPosition do not touch it.
     */
    private VodEpisode currentEpisode;
    private Situation situation = Situation.INITIAL;
    /**
     * Maps season number to its episodes; the TreeMap keeps seasons ascending and the wrapper
     * guards single map calls.
     */
    private final Map<Integer, List<VodEpisode>> vodEpisodes = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Last episode linked so far; it carries across seasons, so the final episode of one season
     * points to the first of the next.
     */
    private VodEpisode previousEpisode = null;
    /**
     * Only one pending callback is kept; registering another before loading ends replaces it.
     */
    private TitleOnLoad onLoadEpisodes;

    public static VodTitle create(JSONObject obj) throws JSONException {
        int id = obj.getInt("id");
        Type type = Type.valueOf(obj.getString("type"));
        String title = obj.getString("title");
        String originalTitle = obj.optString("originalTitle", obj.optString("sortTitle"));
        String country = obj.getString("country");
        String year = obj.getString("year");
        String description = obj.getString("description");
        String rating = obj.getString("rating");
        float vote = (float) obj.getDouble("vote");
        long duration = obj.getLong("duration") / 60L; // converte segundos em minutos
        boolean adult = obj.getBoolean("adult");
        long position = obj.getLong("position");
        JSONArray seasons = obj.optJSONArray("seasons");
        JSONObject firstEpisodeJson = obj.optJSONObject("firstEpisode");
        JSONObject watchingEpisodeJson = obj.optJSONObject("watchingEpisode");
        boolean available = obj.optBoolean("available");
        List<Integer> seasonsList = new ArrayList<>();
        // A missing seasons array leaves an empty list, which getInfo reports as 0 temporadas and
        // loadEpisodes treats as nothing to load.
        if(seasons != null) for(int i = 0; i < seasons.length(); i++) seasonsList.add(seasons.getInt(i));
        return new VodTitle(id, type, title, originalTitle, country, year, description, rating, vote, duration, adult, seasonsList, firstEpisodeJson, watchingEpisodeJson, position, available);
    }

    private static String formatDuration(long duration) {
        int minutes = (int) (duration % 60);
        // Example: for 135, minutes is 15 and (135 - 15) / 60 = 2, giving "2h15"; minutes are not
        // padded, so 125 gives "2h5".
        int hours = (int) (duration - minutes) / 60;
        return String.format("%dh%d", hours, minutes);
    }

    private VodTitle(int id, Type type, String title, String originalTitle, String country, String year, String description, String rating, float vote, long duration, boolean adult, List<Integer> seasons, JSONObject firstEpisodeJson, JSONObject watchingEpisodeJson, long position, boolean available) throws JSONException {
        this.id = id;
        this.type = type;
        this.title = title;
        this.originalTitle = originalTitle;
        this.country = country;
        this.year = year;
        this.description = description;
        this.rating = rating;
        // Only all-digit ratings are parsed, so "14" gives 14 while "L" or "16A" give 0.
        this.intRating = rating != null && rating.matches("[0-9]+") ? Integer.parseInt(rating) : 0;
        this.vote = vote;
        this.duration = duration;
        this.adult = adult;
        this.seasons = seasons;
        // Null JSON gives null episodes; any episodes created here stay separate instances until
        // loadSeason replaces them with equal loaded ones.
        this.firstEpisode = VodEpisode.create(this, firstEpisodeJson);
        this.watchingEpisode = VodEpisode.create(this, watchingEpisodeJson);
        this.position = position;
        this.available = available;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj ||
                obj instanceof VodTitle && ((VodTitle)obj).id == this.id;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public String getInfo() {
        StringBuilder info = new StringBuilder();
        // Example: year "2010", a 135-minute movie and country "Brasil" give "2010. 2h15.
        // Brasil."; a three-season series gives "2010. 3 temporadas. Brasil.".
        if(this.year != null && this.year.length() > 0) {
            info.append(this.year);
            info.append('.');
        }
        if(this.type == Type.MOVIE) {
            if(this.duration > 0) {
                if (info.length() > 0) info.append(' ');
                info.append(VodTitle.formatDuration(this.duration));
                info.append('.');
            }
        } else {
            if(info.length() > 0) info.append(' ');
            info.append(this.seasons.size());
            info.append(" temporadas.");
        }
        if(this.country != null && this.country.length() > 0) {
            if(info.length() > 0) info.append(' ');
            info.append(this.country);
            info.append('.');
        }
        return info.toString();
    }

    @Override
    public String getIconUrl() {
        return Config.getServerURL() + "vod_title/poster/" + this.id;
    }

    public String getBackdropUrl() {
        return Config.getServerURL() + "vod_title/backdrop/" + this.id;
    }

    public String getOriginalTitle() {
        return this.originalTitle;
    }

    public String getCountry() {
        return this.country;
    }

    public String getYear() {
        return this.year;
    }

    public String getDescription() {
        return this.description;
    }

    public String getRating() {
        return this.rating;
    }

    @Override
    public int getIntRating() {
        return this.intRating;
    }

    public float getVote() {
        return this.vote;
    }

    public long getDuration() {
        return this.duration;
    }

    @Override
    public boolean isAdult() {
        return this.adult;
    }

    public Type getType() {
        return this.type;
    }

    public boolean isSeries() {
        return this.type == Type.SERIES;
    }

    public boolean isMovie() {
        return this.type == Type.MOVIE;
    }

    public long getPosition() {
        return this.position;
    }

    public int getProgress() {
        int p = 0;
        // The watching episode's length is used when known, otherwise the title's. Example:
        // position 2,700,000 ms over 90 minutes is 2,700,000 / 5,400,000 * 100 = 50, and the
        // result is capped at 100.
        if (this.position > 0) {
            if (this.watchingEpisode != null && this.watchingEpisode.getDuration() > 0)
                p = (int) ((float) this.position / (this.watchingEpisode.getDuration() * 60 * 1000) * 100);
            else if (this.position > 0 && this.duration > 0)
                p = (int) ((float) this.position / (this.duration * 60 * 1000) * 100);
        }
        if(p > 100) p = 100;
        return p;
    }

    public List<Integer> getSeasons() {
        // Returns a copy, so callers cannot change the list that loading walks.
        return new ArrayList<>(this.seasons);
    }

    public VodEpisode getFirstEpisode() {
        return this.firstEpisode;
    }

    public VodEpisode getWatchingEpisode() {
        return this.watchingEpisode;
    }

    public void resetPosition() {
        this.position = 0;
        this.watchingEpisode = null;
    }

    public boolean setPosition(long position) {
        return setPosition(null, position);
    }

    public boolean setPosition(VodEpisode episode, long position) {
        // Only 1 or values above 10000 are stored, and only when the position or episode differs.
        // For example, 5000 is ignored and returns false, as does repeating the current pair; true
        // tells callers something changed.
        if((position == 1 || position > 10000) && (this.position != position || !Objects.equals(this.watchingEpisode, episode))) {
            this.position = position;
            this.watchingEpisode = episode;
            return true;
        }
        return false;
    }

    public boolean getAvailable() {
        return available;
    }

    public void setCurrentEpisode(VodEpisode episode) {
        this.currentEpisode = episode;
    }

    public VodEpisode getCurrentEpisode() {
        return this.currentEpisode;
    }

    public List<VodEpisode> getEpisodes(int season) {
        synchronized (situation) {
            // An unknown or not yet loaded season gives a fresh empty list, never null; a known
            // season returns the stored list itself.
            if (vodEpisodes.containsKey(season))
                return vodEpisodes.get(season);
            else
                return new ArrayList<>();
        }
    }

    public void onLoadEpisodes(TitleOnLoad onLoadEpisodes) {
        synchronized (situation) {
            // When already loaded, the callback runs at once on the calling thread with the live
            // map.
            if (situation == Situation.LOADED) onLoadEpisodes.onLoadEpisodes(vodEpisodes);
            else this.onLoadEpisodes = onLoadEpisodes;
        }
    }

    public void loadEpisodes(MainActivityAbstract mainActivity) {
        // Movies have no episodes, so calling this on one throws IllegalStateException.
        if(!this.isSeries()) throw new IllegalStateException();
        synchronized (situation) {
            // Only the first call starts loading; calls made while LOADING or after LOADED do
            // nothing.
            if(situation == Situation.INITIAL) {
                // A series with no seasons has nothing to load.
                situation = seasons.isEmpty() ? Situation.LOADED : Situation.LOADING;
                loadSeason(new VodLoader(mainActivity), 0);
            }
        }
    }

    // carrega as temporadas em sequência, repetindo a mesma em caso de erro
    private void loadSeason(VodLoader loader, int seasonIndex) {
        // With an empty season list nothing is requested; loadEpisodes has marked it LOADED.
        if(this.seasons.size() > seasonIndex) {
            // Each call requests one season, and the next is requested only from onSuccess, so
            // seasons load strictly in list order.
            Integer season = this.seasons.get(seasonIndex);
            loader.loadEpisodes(new VodLoader.VodLoaderListener<List<VodEpisode>>() {
                @Override
                public void onSuccess(List<VodEpisode> vodEpisodes) {
                    for (VodEpisode vodEpisode : vodEpisodes) {
                        // Links episodes in the order the loader returns them, both within a
                        // season and across seasons.
                        if (previousEpisode != null) previousEpisode.setNextEpisode(vodEpisode);

                        // Swaps in the loaded instance equal to the stored one, so watchingEpisode
                        // and firstEpisode gain nextEpisode links.
                        if(vodEpisode.equals(watchingEpisode)) watchingEpisode = vodEpisode;
                        if(vodEpisode.equals(firstEpisode)) firstEpisode = vodEpisode;

                        previousEpisode = vodEpisode;
                    }

                    // Stored before the next season is requested, so getEpisodes can return it
                    // while later seasons are still loading.
                    VodTitle.this.vodEpisodes.put(season, vodEpisodes);

                    synchronized (situation) {
                        // Recursion continues until the last index. At that point the state
                        // becomes LOADED, the pending callback receives the full map, and the
                        // callback is cleared so it fires only once.
                        if (seasonIndex < seasons.size() - 1) loadSeason(loader, seasonIndex + 1);
                        else {
                            situation = Situation.LOADED;
                            if(onLoadEpisodes != null) {
                                onLoadEpisodes.onLoadEpisodes(VodTitle.this.vodEpisodes);
                                onLoadEpisodes = null;
                            }
                        }
                    }
                }

                @Override public void onError() { loadSeason(loader, seasonIndex); }
            }).load(this, season);
        }
    }

    @Override
    public boolean isRadio() {
        // A title is never radio.
        return false;
    }
}
