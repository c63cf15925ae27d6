/*
 * Room database stored in one file, holding the five entity tables, with Converters applied to
 * their fields. createInstance builds it, and the abstract getters return the DAOs that Room
 * generates for it. Every read and write goes through those DAOs.
 */
package br.tv.ole.core.persistence;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import br.tv.ole.core.persistence.dao.ChannelDAO;
import br.tv.ole.core.persistence.dao.ChannelGenreDAO;
import br.tv.ole.core.persistence.dao.MessageDAO;
import br.tv.ole.core.persistence.dao.ParameterDAO;
import br.tv.ole.core.persistence.dao.ReminderDAO;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core.persistence.entities.Message;
import br.tv.ole.core.persistence.entities.Parameter;
import br.tv.ole.core.persistence.entities.Reminder;

@Database(entities = {Parameter.class, Channel.class, ChannelGenre.class, Message.class, Reminder.class}, version = 1, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class DatabaseHelper extends RoomDatabase {

    private static final String DATABASE_NAME = "database.db";

    /**
     * Every call opens the same file, so the activity and the recommendation service share the data.
     */
    public static DatabaseHelper createInstance(Context context) {
        // Passing the application context keeps the database from holding a reference to the
        // calling activity or service. No allowMainThreadQueries call is made, so Room rejects
        // queries run on the main thread.
        return Room.databaseBuilder(context.getApplicationContext(), DatabaseHelper.class, DATABASE_NAME).build();
    }

    public abstract ParameterDAO getParameterDAO();

    public abstract ChannelDAO getChannelDAO();

    public abstract ChannelGenreDAO getChannelGenreDAO();

    public abstract MessageDAO getMessageDAO();

    public abstract ReminderDAO getReminderDAO();
}
