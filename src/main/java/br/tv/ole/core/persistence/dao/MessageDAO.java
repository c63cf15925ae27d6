/*
 * Room access to the Message table: the list, a lookup by id, and single-row insert, update and
 * delete.
 */
package br.tv.ole.core.persistence.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import br.tv.ole.core.persistence.entities.Message;

import java.util.List;

@Dao
public interface MessageDAO {

    /**
     * Newest first.
     */
    @Query("SELECT * FROM Message ORDER BY sent DESC")
    List<Message> getList();

    /**
     * Returns null when no message has this id.
     */
    @Query("SELECT * FROM Message WHERE id = :id")
    Message get(String id);

    @Insert
    void insert(Message message);

    @Update
    void update(Message message);

    @Delete
    void delete(Message message);
}
