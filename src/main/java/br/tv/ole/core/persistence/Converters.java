/*
 * Room type converters that store the App status and situation enums as their constant names and
 * read them back; null maps to null in both directions.
 */
package br.tv.ole.core.persistence;

import androidx.room.TypeConverter;

import br.tv.ole.core.persistence.entities.App;

public class Converters
{
    @TypeConverter
    public static App.AppStatus fromStringToAppStatus( String status )
    {
        try {
            // An unknown name throws IllegalArgumentException and a null column throws
            // NullPointerException; both are caught and give null, so a stored name that matches
            // no constant loads as null.
            return App.AppStatus.valueOf( status );
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
            return null;
        }
    }

    @TypeConverter
    public static String fromAppStatusToString( App.AppStatus status )
    {
        return ( status == null ) ? null : status.name();
    }

    @TypeConverter
    public static App.AppSituation fromStringToAppSituation( String situation )
    {
        try {
            return App.AppSituation.valueOf( situation );
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
            return null;
        }
    }

    @TypeConverter
    public static String fromAppSituationToString( App.AppSituation situation )
    {
        return ( situation == null ) ? null : situation.name();
    }
}
