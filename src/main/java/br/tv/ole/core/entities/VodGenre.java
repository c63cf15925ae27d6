/*
 * Holds one genre's id and name, plus a titles count that is kept separately from the titles list;
 * that list starts empty and is replaced whole by setTitles.
 */
package br.tv.ole.core.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VodGenre {
    private final String id;
    private final String name;
    private final int titlesCount;
    private List<VodTitle> titles = new ArrayList<>();

    public VodGenre(String id, String name, int titlesCount) {
        this.id = id;
        this.name = name;
        this.titlesCount = titlesCount;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id counts, and Objects.equals makes two null ids compare equal.
        return (obj instanceof VodGenre && Objects.equals(((VodGenre) obj).id, this.id));
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getTitlesCount() {
        return titlesCount;
    }

    public void setTitles(List<VodTitle> titles) {
        this.titles = titles;
    }

    public List<VodTitle> getTitles() {
        return this.titles;
    }
}
