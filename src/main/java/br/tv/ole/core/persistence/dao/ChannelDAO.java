/*
 * Room queries and writes for the Channel table: the full list in id order, the filtered
 * last-watched list, and single-row insert, update and delete.
 */
package br.tv.ole.core.persistence.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import br.tv.ole.core.persistence.entities.Channel;

import java.util.List;

@Dao
public interface ChannelDAO {

    @Query("SELECT * FROM Channel ORDER BY id")
    List<Channel> getList();

    /**
     * Non-adult, non-radio channels with a watching time above 0, most recent first, at most 10.
     */
    default List<Channel> getLastWatchedList() {
        return getLastWatchedList(Channel.TYPE_RADIO, Channel.CLASSIFICATION_ADULT, 0, 10);
    }

    /**
     * A row whose type or classification is NULL fails these != tests in SQL, so it is left out as
     * well.
     */
    @Query("SELECT * FROM Channel WHERE type != :radioType AND classification != :adultClassification AND watchingTime > :minWatchingTime ORDER BY watchingTime DESC LIMIT :limit")
    List<Channel> getLastWatchedList(String radioType, String adultClassification, long minWatchingTime, int limit);

    @Insert
    void insert(Channel channel);

    @Update
    void update(Channel channel);

    @Delete
    void delete(Channel channel);
}
