/*
 * Fetches video-on-demand genres, titles and episodes from web services and turns each JSON reply
 * into entity lists handed to a listener. A VodLoader holds the activity whose web service
 * executor runs the requests. Its loadGenres, loadTitles and loadEpisodes factories return inner
 * request objects: their load, search or filter methods start a request, and their onLoad parses
 * the reply. Every reply must carry status "success" and a records array; anything else, or a
 * parse failure, ends in onError. Titles pass through a static id-keyed cache shared by all
 * loaders, so the same title id yields the same VodTitle object across requests.
 */
package br.tv.ole.core.loaders;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.VodEpisode;
import br.tv.ole.core.entities.VodGenre;
import br.tv.ole.core.entities.VodTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodLoader
{
    /**
     * Static, so one cache serves every VodLoader instance; it is filled only by VodLoaderTitles
     * replies, so getTitle returns null for an id that no titles request has returned yet.
     */
    private static final Map<Integer, VodTitle> titles = new TreeMap<>();

    public static VodTitle getTitle( int id )
    {
        return titles.get( id );
    }

    /**
     * The inner loaders read this each time a request starts, not when they are created; unload
     * sets it to null.
     */
    private MainActivityAbstract mainActivity;

    public VodLoader( MainActivityAbstract mainActivity )
    {
        this.mainActivity = mainActivity;
    }

    public void unload()
    {
        this.mainActivity = null;
    }

    /**
     * Returns a request object that has not started; nothing is sent until load is called on it.
     */
    public VodLoaderGenres loadGenres( VodLoaderListener< List< VodGenre > > listener )
    {
        return new VodLoaderGenres( listener );
    }

    public VodLoaderTitles loadTitles( VodLoaderListener< List< VodTitle > > listener )
    {
        return new VodLoaderTitles( listener );
    }

    public VodLoaderEpisodes loadEpisodes( VodLoaderListener< List< VodEpisode > > listener )
    {
        return new VodLoaderEpisodes( listener );
    }

    //--- CALLBACKS ----------------------------------------------------------------------------------------------

    public interface VodLoaderListener< T >
    {
        /**
         * Receives the parsed list, which is empty when the reply has status success but no
         * records.
         */
        void onSuccess( T result );

        /**
         * Called for a non-success status, a missing field, a null reply or a parse failure; no
         * detail is passed to the listener.
         */
        void onError();
    }

    //--- VODLOADER GENRES ---------------------------------------------------------------------------------------

    public class VodLoaderGenres
    {
        private final VodLoaderListener< List< VodGenre > > listener;

        private VodLoaderGenres( VodLoaderListener< List< VodGenre > > listener )
        {
            this.listener = listener;
        }

        public void load()
        {
            VodLoader.this.mainActivity.getWebServiceExecutor()
                    .getWebService( Config.getWebServiceVodGetGenres() )
                    .execute( ( service, object ) -> onLoad( object ) );
        }

        private void onLoad( JSONObject object )
        {
            try {
                // Any status other than success goes straight to onError without the records being
                // read.
                if ( "success".equals( object.getString( "status" ) ) ) {
                    List< VodGenre > result = new ArrayList<>();
                    JSONArray array = object.getJSONArray( "records" );
                    for ( int index = 0; index < array.length(); index++ ) {
                        JSONObject jsonObject = array.getJSONObject( index );
                        result.add( new VodGenre( jsonObject.getString( "id" ),
                                jsonObject.getString( "name" ),
                                jsonObject.getInt( "vodTitlesCount" ) ) );
                    }
                    // Each record needs id, name and vodTitlesCount; one bad record throws and
                    // drops the whole list, so onSuccess never receives partial results.
                    listener.onSuccess( result );
                }
                else {
                    listener.onError();
                }
            }
            catch ( JSONException | NullPointerException exception ) {
                exception.printStackTrace();
                listener.onError();
            }
        }
    }

    //--- VODLOADER TITLES --------------------------------------------------------------------------------------

    public class VodLoaderTitles
    {
        private final VodLoaderListener< List< VodTitle > > listener;

        private VodLoaderTitles( VodLoaderListener< List< VodTitle > > listener )
        {
            this.listener = listener;
        }

        public void loadTop10()
        {
            // Uses the same GENRE filter as loadByGenre with a fixed genre id, asking for the
            // first page of ten titles.
            load( String.format( Locale.ROOT, "{ filter: \"GENRE\", genreId: \"%s\", offset: %d, limit: %d }",
                    "553745b0f036a223e007b33e4874413cd6650e1f", 0, 10 ) );
        }

        public void loadByGenre( String genreId, int offset, int limit )
        {
            // Locale.ROOT keeps the digits independent of the device locale; for example,
            // loadByGenre("abc", 20, 10) sends { filter: "GENRE", genreId: "abc", offset: 20,
            // limit: 10 }.
            load( String.format( Locale.ROOT, "{ filter: \"GENRE\", genreId: \"%s\", offset: %d, limit: %d }",
                    genreId, offset, limit ) );
        }

        public void loadWatching( int offset, int limit )
        {
            load( String.format( Locale.ROOT, "{ filter: \"WATCHING\", offset: %d, limit: %d }",
                    offset, limit ) );
        }

        public void search( String search, int offset, int limit )
        {
            // the search text is quoted and escaped so it cannot break out of the filter
            load( String.format( Locale.ROOT, "{ filter: \"SEARCH\", search: %s, offset: %d, limit: %d }",
                    JSONObject.quote( String.valueOf( search ) ), offset, limit ) );
        }

        /**
         * Sends the filter string as the "filter" data field of the titles service; every public
         * query method in this class goes through here.
         */
        private void load( String filter )
        {
            VodLoader.this.mainActivity.getWebServiceExecutor()
                    .getWebService( Config.getWebServiceVodGetTitles() )
                    .addData( "filter", filter )
                    .execute( ( service, object ) -> onLoad( object ) );
        }

        private void onLoad( JSONObject object )
        {
            try {
                if ( "success".equals( object.getString( "status" ) ) ) {
                    List< VodTitle > result = new ArrayList<>();
                    JSONArray array = object.getJSONArray( "records" );
                    for ( int index = 0; index < array.length(); index++ ) {
                        JSONObject jsonObject = array.getJSONObject( index );

                        // A cached title is reused instead of being rebuilt from this record, so
                        // callers keep seeing the same object. For example, with ids 5 and 7 in
                        // the reply and 5 already cached, only 7 is created and stored, and the
                        // list keeps the reply's order.
                        VodTitle title = VodLoader.titles.get( jsonObject.getInt( "id" ) );
                        if ( title == null ) {
                            title = VodTitle.create( jsonObject );
                        }
                        // VodTitle.create can return null for a record; such a record is skipped
                        // rather than failing the whole request.
                        if ( title != null ) {
                            VodLoader.titles.put( title.getId(), title );
                            result.add( title );
                        }
                    }
                    this.listener.onSuccess( result );
                }
                else {
                    this.listener.onError();
                }
            }
            catch ( Exception exception ) {
                // Any exception is caught here, wider than in the genres and episodes loaders, so
                // a throw from VodTitle.create also ends in onError.
                exception.printStackTrace();
                this.listener.onError();
            }
        }
    }

    //--- VODLOADER EPISODES -------------------------------------------------------------------------------------

    public class VodLoaderEpisodes
    {
        private final VodLoaderListener< List< VodEpisode > > listener;

        private VodLoaderEpisodes( VodLoaderListener< List< VodEpisode > > listener )
        {
            this.listener = listener;
        }

        public void load( VodTitle title, int season )
        {
            // title must not be null: its id and the season number are sent, and the same title
            // object is attached to every episode built from the reply.
            VodLoader.this.mainActivity.getWebServiceExecutor()
                    .getWebService( Config.getWebServiceVodGetEpisodes() )
                    .addData( "vodTitleId", title.getId() )
                    .addData( "season", season )
                    .execute( ( service, object ) -> this.onLoad( object, title ) );
        }

        private void onLoad( JSONObject object, VodTitle vodTitle )
        {
            try {
                if ( "success".equals( object.getString( "status" ) ) ) {
                    List< VodEpisode > result = new ArrayList<>();
                    JSONArray array = object.getJSONArray( "records" );
                    for ( int index = 0; index < array.length(); index++ ) {
                        // Every record becomes an entry through VodEpisode.create, with the owning
                        // title passed along.
                        result.add( VodEpisode.create( vodTitle, array.getJSONObject( index ) ) );
                    }
                    this.listener.onSuccess( result );
                }
                else {
                    this.listener.onError();
                }
            }
            catch ( JSONException | NullPointerException exception ) {
                // Failures here reach onError without a stack trace being printed.
                this.listener.onError();
            }
        }
    }

}
