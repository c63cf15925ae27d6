package br.tv.ole.core.persistence.entities;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.player.Media;

/**
 * A live channel as the server lists it, plus the local favorite flag and last watching time.
 */
@Entity
public class Channel implements Media {

    /**
     * The genre type the server gives radio channels.
     */
    public static final String TYPE_RADIO = "RADIO";

    /**
     * The genre classification the server gives adult channels.
     */
    public static final String CLASSIFICATION_ADULT = "ADULT";

    @PrimaryKey
    private int id;

    private String number;

    private String name;

    private String genre;

    private String type;

    private String classification;

    private String iconId;

    private boolean hasCatchUp;

    private boolean hasStartOver;

    private String epgHash;

    private boolean favorite;

    /**
     * When the channel was last left, in milliseconds; 0 keeps it out of the last-watched list.
     */
    private long watchingTime;

    @Ignore
    private Channel previousChannel;

    @Ignore
    private Channel nextChannel;

    @Ignore
    private Program currentProgram;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public boolean isHasCatchUp() {
        return hasCatchUp;
    }

    public void setHasCatchUp(boolean hasCatchUp) {
        this.hasCatchUp = hasCatchUp;
    }

    public boolean isHasStartOver() {
        return hasStartOver;
    }

    public void setHasStartOver(boolean hasStartOver) {
        this.hasStartOver = hasStartOver;
    }

    public String getEpgHash() {
        return epgHash;
    }

    public void setEpgHash(String epgHash) {
        this.epgHash = epgHash;
    }

    /**
     * True when the given hash equals the stored one, so the programs need no new fetch.
     */
    public boolean checkEpgHash(String epgHash) {
        return epgHash != null && epgHash.equals(this.epgHash);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void toggleFavorite() {
        favorite = !favorite;
    }

    public long getWatchingTime() {
        return watchingTime;
    }

    public void setWatchingTime(long watchingTime) {
        this.watchingTime = watchingTime;
    }

    /**
     * Records now as the watching time and returns true, except for adult and radio channels,
     * which never enter the last-watched list and return false unchanged.
     */
    public boolean notifyStoppedWatching() {
        if (isAdult() || isRadio()) {
            return false;
        }
        watchingTime = System.currentTimeMillis();
        return true;
    }

    public Channel getPreviousChannel() {
        return previousChannel;
    }

    public void setPreviousChannel(Channel previousChannel) {
        this.previousChannel = previousChannel;
    }

    public Channel getNextChannel() {
        return nextChannel;
    }

    public void setNextChannel(Channel nextChannel) {
        this.nextChannel = nextChannel;
    }

    /**
     * Moves past programs that have ended, so the current program follows the clock between
     * fetches (the pages and reminders read it again as time passes).
     */
    public Program getCurrentProgram() {
        while (currentProgram != null && currentProgram.hasEnded()) {
            currentProgram = currentProgram.getNextProgram();
        }
        return currentProgram;
    }

    public void setCurrentProgram(Program currentProgram) {
        this.currentProgram = currentProgram;
    }

    public Program getNextProgram() {
        final Program program = getCurrentProgram();
        return program != null ? program.getNextProgram() : null;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public boolean isAdult() {
        return CLASSIFICATION_ADULT.equals(classification);
    }

    @Override
    public boolean isRadio() {
        return TYPE_RADIO.equals(type);
    }

    /**
     * The current program's rating; without one, 18 for adult channels and 0 otherwise.
     */
    @Override
    public int getIntRating() {
        final Program program = getCurrentProgram();
        if (program != null) {
            return program.getIntRating();
        }
        return isAdult() ? 18 : 0;
    }

    /**
     * Null when the channel has no icon, so callers show the bundled one.
     */
    @Override
    public String getIconUrl() {
        return iconId == null ? null : Config.getServerURL() + Config.getWebServiceChannelGetIcon() + "?iconId=" + iconId;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Channel && ((Channel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * The server's fields in a fixed order; ChannelLoader hashes these texts to check the stored list.
     */
    @Override
    public String toString() {
        return id + ";" + number + ";" + name + ";" + genre + ";" + type + ";" + classification + ";"
                + iconId + ";" + hasCatchUp + ";" + hasStartOver + ";" + epgHash;
    }
}
