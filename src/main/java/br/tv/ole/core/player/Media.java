/*
 * Classifies a playable item by its runtime type: a Recording counts as both recording and VOD but
 * not as a title, while VodTitle and VodEpisode count as VOD and titles.
 */
package br.tv.ole.core.player;

import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.entities.VodEpisode;
import br.tv.ole.core.entities.VodTitle;

public interface Media
{
    String getTitle();
    boolean isAdult();
    boolean isRadio();
    int getIntRating();
    String getIconUrl();

    default boolean isRecording()
    {
        return this instanceof Recording;
    }

    default boolean isVod()
    {
        return this instanceof VodTitle
            || this instanceof VodEpisode
            || this instanceof Recording;
    }

    default boolean isTitle()
    {
        return this instanceof VodTitle
            || this instanceof VodEpisode;
    }
}
