package br.tv.ole.core_view.fragments;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.player.ParentalControl;
import br.tv.ole.core_view.R;
import br.tv.ole.oletv.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Parental control on the player screen: channel 2 is an adult channel (its programs count as 18),
 * so zapping to it asks for the PIN, which the server knows as 1234.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {
    private TestApp app;

    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
    }

    /** Starts on channel 1 and zaps up to the adult channel 2. */
    private void startOnAdultChannel() throws Exception {
        app = new TestApp();
        final JSONObject channels = TestApp.channels();
        channels.getJSONArray("records").put(1, TestApp.channel(2, "002", "Canal Dois", "TV", "ADULT"));
        app.server.on(q -> q.equals("/v3/?"), q -> channels.toString(), false)
                .on(q -> q.contains("password="), q -> "{\"status\":\"" + (q.contains("password=1234") ? "success" : "error") + "\"}", false);
        app.startPlaying();
        assertEquals("001", ((Channel) app.video().getMediaPlayer().getCurrentMedia()).getNumber());
        key(KeyEvent.KEYCODE_DPAD_UP);
        TestApp.idleUntil(() -> pad() != null, 10_000);
    }

    private View view(int id) {
        return app.video().getView().findViewById(id);
    }

    /** The PIN pane over the video (null while none is shown). */
    private View pad() {
        return view(R.id.parentalControlNumericPad);
    }

    private void key(int code) throws Exception {
        app.key(code);
        TestApp.idleFor(50);
    }

    /** Types a PIN on the remote and waits for its check (500 ms after the fourth digit). */
    private void pin(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            key(KeyEvent.KEYCODE_0 + digit - '0');
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestApp.idleFor(100);
    }

    private int addressRequests() {
        return app.server.count("channelId=2");
    }

    @Test
    public void restrictedProgramAsksForPinAndRightPinShowsIt() throws Exception {
        startOnAdultChannel();
        assertEquals("002", ((Channel) app.video().getMediaPlayer().getCurrentMedia()).getNumber());
        final int before = addressRequests();
        pin("12");
        assertEquals("*", ((TextView) view(R.id.parentalControlDigit2)).getText().toString());
        assertEquals("", ((TextView) view(R.id.parentalControlDigit3)).getText().toString());
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("", ((TextView) view(R.id.parentalControlDigit2)).getText().toString());
        pin("234");
        TestApp.idleUntil(() -> pad() == null, 10_000);
        TestApp.idleUntil(() -> addressRequests() > before, 10_000);
        assertTrue(app.server.requests.contains("/v3/?password=1234"));
    }

    @Test
    public void threeWrongPinsBlockForTheLockoutTime() throws Exception {
        startOnAdultChannel();
        pin("0000");
        pin("1111");
        assertEquals(View.GONE, view(R.id.parentalControlBlocked).getVisibility());
        pin("2222");
        final TextView blocked = (TextView) view(R.id.parentalControlBlocked);
        TestApp.idleUntil(() -> blocked.getVisibility() == View.VISIBLE, 10_000);
        assertTrue(blocked.getText().toString(), blocked.getText().toString().matches(".*\\b(59|60)\\b.*"));
        // While blocked, even the right PIN is not sent.
        pin("1234");
        assertEquals(0, app.server.count("password=1234"));
        assertNotNull(pad());

        // The lockout time passes: the last failure moves 60 s back.
        final Field lastFail = ParentalControl.class.getDeclaredField("lastFail");
        lastFail.setAccessible(true);
        final ParentalControl parentalControl = app.activity.getParentalControl();
        lastFail.setLong(parentalControl, lastFail.getLong(parentalControl) - 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, blocked.getVisibility());
        pin("1234");
        TestApp.idleUntil(() -> pad() == null, 10_000);
    }

    @Test
    public void menuOptionsAndPinChangeApply() throws Exception {
        startOnAdultChannel();
        // The options ask for the PIN first; allowing 18 alone keeps the adult channel blocked.
        openOptions();
        assertTrue(view(R.id.unblockAge16).isSelected());
        assertFalse(view(R.id.unblockAge18).isSelected());
        view(R.id.unblockAge18).performClick();
        view(R.id.menuButtonOk).performClick();
        TestApp.idleFor(500);
        assertEquals(18, app.activity.getParentalControl().getMaxUnblocked());
        assertNotNull(pad());

        // PIN change: a wrong confirmation is refused, a matching one is sent to the server.
        openOptions();
        final TextView message = (TextView) view(R.id.parentalControlPasswordChangeMessage);
        view(R.id.parentalControlButtonChangePassword).performClick();
        assertEquals(app.activity.getString(R.string.new_password), ((TextView) view(R.id.parentalControlLabel)).getText().toString());
        pin("5678");
        pin("5679");
        assertEquals(app.activity.getString(R.string.confirmation_invalid), message.getText().toString());
        assertEquals(0, app.server.count("password=5678"));
        view(R.id.parentalControlButtonChangePassword).performClick();
        pin("5678");
        app.server.once("password=5678", "{\"status\":\"success\"}");
        pin("5678");
        TestApp.idleUntil(() -> app.activity.getString(R.string.password_changed).equals(message.getText().toString()), 10_000);
        assertEquals(1, app.server.count("password=5678"));
        // Closing the menu opened by the MENU key shows the overlay again and gives the video's pad
        // its PIN check back: a wrong PIN is asked of the server and refused.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(view(R.id.parentalControlDigit1).isShown());
        pin("0000");
        assertEquals(1, app.server.count("password=0000"));
        assertNotNull(pad());

        // Unblocking adult channels too shows it.
        final int before = addressRequests();
        openOptions();
        assertTrue(view(R.id.unblockAge18).isSelected());
        final CheckBox adult = (CheckBox) view(R.id.menuOptionParentalControlBlockedAdultChannels);
        assertTrue(adult.isChecked());
        adult.performClick();
        view(R.id.menuButtonOk).performClick();
        TestApp.idleUntil(() -> pad() == null && addressRequests() > before, 10_000);
        assertFalse(app.activity.getParameterLoader().getValueAsBoolean(ParentalControl.SHARED_PREFERENCES_ID, "blockAdultChannels", true));
    }

    /** Opens the menu's parental control pane and enters the PIN to reach its options. */
    private void openOptions() throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        TestApp.idleUntil(() -> view(R.id.menuButtonParentalControl) != null, 10_000);
        view(R.id.menuButtonParentalControl).performClick();
        assertEquals(View.VISIBLE, view(R.id.menuPaneParentalControlPassword).getVisibility());
        assertEquals(View.GONE, view(R.id.menuPaneParentalControlOptions).getVisibility());
        pin("1234");
        TestApp.idleUntil(() -> view(R.id.menuPaneParentalControlOptions).getVisibility() == View.VISIBLE, 10_000);
    }
}
