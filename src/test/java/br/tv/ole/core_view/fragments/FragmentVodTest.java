/*
 * Exercises the VOD screen against a faked API. openVod starts a signed-in app whose server
 * answers genres, genre and top 10 titles, seasons and play addresses, then opens VOD through the
 * player's buttons pane. The tests read what the lists show through their adapters and drive them
 * with item clicks, search editor actions and back keys. They check sections, search escaping and
 * the empty state, a series' seasons, playing a movie and returning to live TV, and the error
 * message. Each test creates app in openVod, and tearDown closes it.
 */
package br.tv.ole.core_view.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.tv.ole.core.entities.VodTitle;
import br.tv.ole.core.player.Media;
import br.tv.ole.oletv.R;
import br.tv.ole.oletv.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FragmentVodTest {
    /**
     * The genre id the fake server matches for the top 10 request, whose two titles are the list
     * openVod waits for.
     */
    private static final String TOP10 = "553745b0f036a223e007b33e4874413cd6650e1f";
    private static final long WAIT = 10_000;
    private TestApp app;

    @After
    public void tearDown() throws Exception {
        // app stays null when a test fails before openVod creates it.
        if (app != null) app.close();
    }

    /**
     * duration is in seconds as the rows show it: 5400 s renders as 1h30 next to year and country.
     */
    private static JSONObject title(int id, String type, String name, JSONArray seasons) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("title", name).put("country", "Brasil")
                .put("year", "2010").put("description", "d").put("rating", "L").put("vote", 7.5)
                .put("duration", 5400).put("adult", false).put("position", 0).put("seasons", seasons);
    }

    /**
     * Wraps the objects as the success answer's records array; with no arguments the array is
     * empty, which the search test uses for no results.
     */
    private static String records(Object... records) {
        return "{\"status\":\"success\",\"records\":" + new JSONArray(Arrays.asList(records)) + "}";
    }

    /**
     * Starts the signed-in app with a VOD catalogue (one genre "Ação" holding movie 101; the top
     * 10 holding movie 102 and series 201 with seasons 1 and 2), and opens VOD as the user does:
     * the player's buttons pane, then its VOD button.
     */
    private void openVod() throws Exception {
        app = new TestApp().hardwareSession();
        // Answers are set before start, so the first requests already find them; the play address
        // points at a path on the fake server itself.
        app.server.always("/v3/vod_get_genres?", records(new JSONObject().put("id", "g1").put("name", "Ação").put("vodTitlesCount", 1)))
                .always("genreId: \"g1\"", records(title(101, "MOVIE", "Filme Um", new JSONArray())))
                .always("genreId: \"" + TOP10 + "\"", records(title(102, "MOVIE", "Filme Dois", new JSONArray()),
                        title(201, "SERIES", "Série", new JSONArray().put(1).put(2))))
                .always("season=1", records(episode(1, 1, "Piloto"), episode(1, 2, "Volta")))
                .always("season=2", records(episode(2, 1, "Retorno")))
                .always("/v3/vod_get_url?", "{\"status\":\"success\",\"data\":{\"url\":\"" + app.server.url() + "vod/movie.m3u8\"}}");
        app.start();
        TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, WAIT);
        app.activity.findViewById(R.id.showButtonsPane).performClick();
        final View vod = app.activity.findViewById(R.id.buttonsPaneVod);
        assertEquals(View.VISIBLE, vod.getVisibility());
        vod.performClick();
        // Two items means the top 10 list, movie 102 and series 201, has loaded into the titles
        // list.
        TestApp.idleUntil(() -> app.activity.getFragmentVod() instanceof FragmentVod && items().size() == 2, WAIT);
    }

    private static JSONObject episode(int season, int number, String name) throws Exception {
        return new JSONObject().put("season", season).put("number", number).put("title", name).put("description", "").put("duration", 1800);
    }

    private ListView list(int id) {
        // requireView throws when the fragment has no view, so these helpers work only while VOD
        // is open.
        return app.activity.getFragmentVod().requireView().findViewById(id);
    }

    /** The rows of a list as shown. */
    private List<String> rows(int id) {
        final List<String> rows = new ArrayList<>();
        final ListView list = list(id);
        // Each row is String.valueOf of the adapter item, so assertions compare the item's text
        // form, not the rendered view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    private List<String> items() {
        return rows(R.id.vodItems);
    }

    private void click(int id, int position) {
        // Clicks without a row view, passing the position also as the row id.
        list(id).performItemClick(null, position, position);
    }

    private TextView message() {
        return app.activity.getFragmentVod().requireView().findViewById(R.id.vodMessage);
    }

    private Media currentMedia() {
        return app.activity.getFragmentVideo().getMediaPlayer().getCurrentMedia();
    }

    @Test
    public void genresAndAGenresTitlesAppear() throws Exception {
        openVod();
        assertEquals("Filme Dois\n2010. 1h30. Brasil.", items().get(0));
        // Sections arrive apart from the titles, so the test waits for all three; the catalogue's
        // genre comes third, at index 2.
        TestApp.idleUntil(() -> rows(R.id.vodSections).size() == 3, WAIT);
        assertEquals("Ação", rows(R.id.vodSections).get(2));
        click(R.id.vodSections, 2);
        TestApp.idleUntil(() -> items().size() == 1, WAIT);
        assertEquals("Filme Um\n2010. 1h30. Brasil.", items().get(0));
        assertEquals(View.GONE, message().getVisibility());
    }

    @Test
    public void searchWithoutResultShowsTheEmptyState() throws Exception {
        openVod();
        // Registered after openVod, so only the search request gets the empty records.
        app.server.always("filter: \"SEARCH\"", records());
        final EditText search = app.activity.getFragmentVod().requireView().findViewById(R.id.vodSearch);
        // The quotes test escaping: the request must carry nada "x" with each quote preceded by a
        // backslash.
        search.setText("nada \"x\"");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.idleUntil(() -> items().isEmpty(), WAIT);
        assertTrue(app.server.count("search: \"nada \\\"x\\\"\"") > 0);
        assertEquals(View.VISIBLE, message().getVisibility());
        assertEquals(app.activity.getString(R.string.vod_empty), message().getText().toString());
    }

    @Test
    public void aSeriesListsItsSeasonsEpisodes() throws Exception {
        openVod();
        // Position 1 is series 201 in the top 10 list.
        click(R.id.vodItems, 1);
        TestApp.idleUntil(() -> items().size() == 5, WAIT);
        // Each season becomes a header row followed by its episodes, numbered within the season.
        assertEquals(List.of("Temporada 1", "1. Piloto", "2. Volta", "Temporada 2", "1. Retorno"), items());
        // back leaves the episodes for the titles, not the VOD screen
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idleUntil(() -> items().size() == 2, WAIT);
        assertTrue(app.activity.getFragmentVod() instanceof FragmentVod);
    }

    @Test
    public void choosingAMoviePlaysItAndBackReturnsToLiveTv() throws Exception {
        openVod();
        click(R.id.vodItems, 0);
        // Position 0 is movie 102; its play address request shows the choice reached the server.
        TestApp.idleUntil(() -> app.server.requests.contains("/v3/vod_get_url?vodTitleId=102"), WAIT);
        assertTrue(currentMedia() instanceof VodTitle);
        assertEquals(102, ((VodTitle) currentMedia()).getId());
        // While the movie plays, the VOD lists are hidden.
        assertEquals(View.GONE, app.activity.getFragmentVod().requireView().findViewById(R.id.vodContent).getVisibility());
        // back shows the lists again, a second back closes VOD for live TV
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, app.activity.getFragmentVod().requireView().findViewById(R.id.vodContent).getVisibility());
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idleUntil(() -> app.activity.getFragmentVod() == null, WAIT);
        assertEquals(View.GONE, app.activity.findViewById(R.id.vodContainer).getVisibility());
        assertTrue(app.activity.isFullScreen());
    }

    @Test
    public void anErrorAnswerShowsTheMessage() throws Exception {
        openVod();
        // The test expects the section at index 1 to request the WATCHING filter, now answered
        // with an error status.
        app.server.always("filter: \"WATCHING\"", "{\"status\":\"error\"}");
        click(R.id.vodSections, 1);
        TestApp.idleUntil(() -> app.activity.getString(R.string.vod_error).equals(message().getText().toString()), WAIT);
        assertEquals(View.VISIBLE, message().getVisibility());
    }
}
