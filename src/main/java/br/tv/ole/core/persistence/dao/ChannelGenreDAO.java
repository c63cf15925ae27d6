/*
 * Room access to the ChannelGenre table: genres listed by their order key, plus single-row insert,
 * update and delete.
 */
package br.tv.ole.core.persistence.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import br.tv.ole.core.persistence.entities.ChannelGenre;

import java.util.List;

@Dao
public interface ChannelGenreDAO {

    /**
     * order is an SQL keyword, which is why it is quoted with backquotes.
     */
    @Query("SELECT * FROM ChannelGenre ORDER BY `order`")
    List<ChannelGenre> getList();

    @Insert
    void insert(ChannelGenre channelGenre);

    @Update
    void update(ChannelGenre channelGenre);

    @Delete
    void delete(ChannelGenre channelGenre);
}
