package br.tv.ole.core.persistence.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import br.tv.ole.core.persistence.entities.Reminder;

import java.util.List;

@Dao
public interface ReminderDAO {

    /**
     * The reminder with the earliest start, or null when there is none.
     */
    @Query("SELECT * FROM Reminder ORDER BY start LIMIT 1")
    Reminder getFirst();

    @Query("SELECT * FROM Reminder")
    List<Reminder> getList();

    @Insert
    void insert(Reminder reminder);

    @Delete
    void delete(Reminder reminder);
}
