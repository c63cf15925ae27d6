package br.tv.ole.core.persistence.entities;

import androidx.room.Entity;

/**
 * A reminder for the program that starts on a channel at start (milliseconds).
 */
@Entity(primaryKeys = {"channelId", "start"})
public class Reminder {

    private int channelId;

    private long start;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }
}
