package br.tv.ole.core.persistence.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import br.tv.ole.core.persistence.entities.Parameter;

import java.util.List;

@Dao
public interface ParameterDAO {

    /**
     * The rows that hold a value; empty rows written by reads before the load do not count.
     */
    @Query("SELECT * FROM Parameter WHERE value IS NOT NULL")
    List<Parameter> list();

    @Query("SELECT * FROM Parameter WHERE category = :category AND field = :field")
    Parameter get(String category, String field);

    /**
     * Replaces an empty row that a read wrote before the SharedPreferences were moved in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Parameter parameter);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertIfAbsent(Parameter parameter);

    @Update
    void update(Parameter parameter);
}
