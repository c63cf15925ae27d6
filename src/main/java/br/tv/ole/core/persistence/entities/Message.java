/*
 * Room entity for a server message; after construction only the read time can change, through
 * setRead.
 */
package br.tv.ole.core.persistence.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A message from the server. sent and read are times in milliseconds; read is 0 while unread.
 */
@Entity
public class Message {

    /**
     * The server's id is the key, so inserting an existing id fails under Room's default ABORT
     * conflict rule.
     */
    @PrimaryKey
    @NonNull
    private final String id;

    private final String title;

    private final String content;

    private final long sent;

    private long read;

    /**
     * With final fields and no setters for them, Room builds rows through this constructor,
     * matching parameter names to columns.
     */
    public Message(@NonNull String id, String title, String content, long sent, long read) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.sent = sent;
        this.read = read;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getSent() {
        return sent;
    }

    public long getRead() {
        return read;
    }

    public void setRead(long read) {
        this.read = read;
    }
}
