/*
 * Builds one episode of a series from a JSON object and exposes it as playable Media, taking its
 * rating, adult and radio flags from the owning VodTitle. Episodes are identified and ordered by
 * season and number. VodTitle fills in nextEpisode afterwards, while it loads seasons, which
 * chains the episodes through the whole series.
 */
package br.tv.ole.core.entities;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.player.Media;

import org.json.JSONException;
import org.json.JSONObject;

public class VodEpisode implements Media, Comparable<VodEpisode> {
    private final VodTitle vodTitle;
    private final int season;
    private final int number;
    private final String title;
    private final String description;
    private final long duration;
    /**
     * Set by VodTitle while loading seasons; null until then and for the last episode loaded.
     */
    private VodEpisode nextEpisode;

    public static VodEpisode create(VodTitle vodTitle, JSONObject obj) throws JSONException {
        // A missing optional episode object gives null rather than an exception, so VodTitle can
        // pass an absent firstEpisode or watchingEpisode straight through.
        if(obj == null) return null;
        int season = obj.getInt("season");
        int number = obj.getInt("number");
        String title = obj.getString("title");
        String description = obj.getString("description");
        // A missing duration gives 0, but season, number, title and description are required and
        // throw JSONException when absent.
        long duration = obj.optLong("duration", 0);
        return new VodEpisode(vodTitle, season, number, title, description, duration);
    }

    private VodEpisode(VodTitle vodTitle, int season, int number, String title, String description, long duration) {
        this.vodTitle = vodTitle;
        this.season = season;
        this.number = number;
        this.title = title;
        this.description = description;
        // Integer division truncates, so 125 seconds becomes 2 and anything under 60 becomes 0.
        this.duration = duration / 60L; // converte segundos em minutos
    }

    @Override
    public String toString() {
        return String.format("%s (T%d, E%d)", this.vodTitle.getTitle(), this.season, this.number);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj instanceof VodEpisode) {
            VodEpisode ep = (VodEpisode)obj;
            // Title and description are ignored, so a freshly loaded copy matches a stored one
            // with the same title id, season and number.
            return ep.vodTitle.equals(this.vodTitle) &&
                    ep.season == this.season &&
                    ep.number == this.number;
        }
        return false;
    }

    @Override
    public int compareTo(VodEpisode vodEpisode) {
        // Season decides first, then number; the owning title is not compared, so T1E9 sorts
        // before T2E1.
        return vodEpisode.season == this.season ? Integer.compare(this.number, vodEpisode.number) : Integer.compare(this.season, vodEpisode.season);
    }

    public VodTitle getVodTitle() {
        return this.vodTitle;
    }

    public int getSeason() {
        return this.season;
    }

    public int getNumber() {
        return this.number;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getIconUrl() {
        return Config.getServerURL() + "vod_episode/still/" + this.vodTitle.getId() + "/" + this.season + "/" + this.number;
    }

    public String getDescription() {
        return this.description;
    }

    public long getDuration() {
        return this.duration;
    }

    @Override
    public int getIntRating() {
        return this.vodTitle.getIntRating();
    }

    @Override
    public boolean isAdult() {
        return this.vodTitle.isAdult();
    }

    @Override
    public boolean isRadio() {
        return this.vodTitle.isRadio();
    }


    public VodEpisode getNextEpisode() {
        return nextEpisode;
    }

    public void setNextEpisode(VodEpisode nextEpisode) {
        this.nextEpisode = nextEpisode;
    }
}
