package br.tv.ole.core.persistence.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A genre of TV channels; its order is the genre's first channel number on the server.
 */
@Entity
public class ChannelGenre {

    @PrimaryKey
    private int order;

    private String name;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
