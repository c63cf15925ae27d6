package br.tv.ole.core.persistence.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import br.tv.ole.core.persistence.entities.Parameter;

import java.util.List;

@Dao
public interface ParameterDAO {

    @Query("SELECT * FROM Parameter")
    List<Parameter> list();

    @Query("SELECT * FROM Parameter WHERE category = :category AND field = :field")
    Parameter get(String category, String field);

    @Insert
    void insert(Parameter parameter);

    @Update
    void update(Parameter parameter);
}
