/*
 * Tests of the player menu, driven with the remote key and with clicks. They cover the audio,
 * subtitle and video preferences, the messages pane and its read timer, the my-devices list with
 * removal and the QR activation code, and the my-account password change and logout. Each test
 * creates app and starts playback, and close ends it after the test. Before an action, each test
 * sets fake server answers, keyed on query substrings, for the requests that action makes. The
 * helpers look up views inside the video fragment and idle the looper briefly after each action,
 * so that posted UI work is done before the next assertion.
 */
package br.tv.ole.core_view.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core_view.R;
import br.tv.ole.oletv.TestApp;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen's menu: audio, subtitle and video preferences, messages, my devices and my
 * account, each driven from the remote and clicks as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The plain success answer, used for the device removal and the logout requests.
     */
    private static final String OK = "{\"status\":\"success\"}";
    /**
     * Set by each test; close checks it for null, in case a test failed before creating it.
     */
    private TestApp app;

    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
    }

    private View view(int id) {
        // Looks only inside the video fragment's view, where the menu lives, not the whole window.
        return app.video().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void key(int code) throws Exception {
        app.key(code);
        // Idles 50 ms of looper time so the key's posted work runs before the caller reads views.
        TestApp.idleFor(50);
    }

    /** Opens the menu with the remote and clicks one of its buttons. */
    private void menu(int button) throws Exception {
        key(KeyEvent.KEYCODE_MENU);
        // The menu is built on demand, so its buttons are waited for before one is clicked.
        TestApp.idleUntil(() -> view(R.id.menuButtons) != null, 10_000);
        view(button).performClick();
        TestApp.idleFor(50);
    }

    /** Clicks the grid item at position, as a touch or OK on it does. */
    private void clickItem(int gridId, int position) throws Exception {
        final GridView grid = (GridView) view(gridId);
        // Builds a fresh item view from the adapter, passing id 0, so the grid's item click
        // listener runs as a touch or OK would trigger it.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        TestApp.idleFor(50);
    }

    private void confirmDialog() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleFor(50);
    }

    private String setup(String field) {
        // Reads the stored preference as text, so booleans come back as "true" or "false" and the
        // video choice as its name.
        return app.activity.getParameterLoader().getValueAsString(FragmentVideoAbstract.SHARED_PREFERENCES_ID, field);
    }

    @Test
    public void menuStoresAudioSubtitleAndVideoPreferences() throws Exception {
        app = new TestApp();
        app.startPlaying();
        menu(R.id.menuButtonAudio);
        assertEquals(View.VISIBLE, view(R.id.menuPaneAudio).getVisibility());
        // A fresh install starts on dubbed audio, inactive subtitles and automatic video.
        assertTrue(((RadioButton) view(R.id.menuOptionAudioDubbed)).isChecked());
        assertTrue(((RadioButton) view(R.id.menuOptionSubtitleInactive)).isChecked());
        assertTrue(((RadioButton) view(R.id.menuOptionVideoAutomatic)).isChecked());
        view(R.id.menuOptionAudioOriginal).performClick();
        view(R.id.menuButtonSubtitle).performClick();
        assertEquals(View.VISIBLE, view(R.id.menuPaneSubtitle).getVisibility());
        view(R.id.menuOptionSubtitleActive).performClick();
        view(R.id.menuButtonVideo).performClick();
        view(R.id.menuOptionVideoMaximum).performClick();
        // The choices from all three panes are stored together only when OK is pressed.
        view(R.id.menuButtonOk).performClick();
        assertEquals("true", setup("originalAudio"));
        assertEquals("true", setup("subtitleActive"));
        assertEquals("MAXIMUM", setup("videoPreference"));
        // OK also closes the menu, so it is gone before the menu opens again.
        TestApp.idleUntil(() -> view(R.id.menuButtons) == null, 10_000);

        // Cancel leaves the stored choices as they were.
        menu(R.id.menuButtonVideo);
        // Reopening the menu shows the stored choices as checked.
        assertTrue(((RadioButton) view(R.id.menuOptionAudioOriginal)).isChecked());
        assertTrue(((RadioButton) view(R.id.menuOptionSubtitleActive)).isChecked());
        assertTrue(((RadioButton) view(R.id.menuOptionVideoMaximum)).isChecked());
        view(R.id.menuOptionVideoMinimum).performClick();
        view(R.id.menuButtonCancel).performClick();
        assertEquals("MAXIMUM", setup("videoPreference"));
    }

    @Test
    public void unreadMessageOpensAndIsMarkedReadAfterFiveSeconds() throws Exception {
        app = new TestApp();
        final long sent = System.currentTimeMillis();
        // The log poll with lastMessageLogId=0 reports one message, m1, delivered now.
        app.server.always("lastMessageLogId=0", "{\"status\":\"success\",\"records\":[{\"logId\":1,\"messageId\":\"m1\",\"action\":\"DELIVERED\",\"occurrence\":" + sent + "}]}")
                // The second request for m1 is the set-read; it answers with the log entry it made.
                .always("messageId=m1", "{\"status\":\"success\",\"records\":[{\"logId\":2,\"messageId\":\"m1\",\"action\":\"READ\",\"occurrence\":" + sent + "}]}")
                .once("messageId=m1", "{\"status\":\"success\",\"record\":{\"id\":\"m1\",\"title\":\"Aviso\",\"content\":\"Manutenção hoje\"}}");
        app.startPlaying();
        TestApp.idleUntil(() -> view(R.id.buttonsPaneMessages).getVisibility() == View.VISIBLE, 10_000);
        // One delivered, unread message makes the messages button show a count of 1.
        assertEquals("1", text(R.id.newMessageCount));

        view(R.id.buttonsPaneMessages).performClick();
        TestApp.idleFor(50);
        assertEquals(View.VISIBLE, view(R.id.menuPaneMessages).getVisibility());
        assertEquals(1, ((GridView) view(R.id.messagesGrid)).getAdapter().getCount());
        // Leaving the message before 5 s does not mark it read.
        clickItem(R.id.messagesGrid, 0);
        assertEquals("Aviso", text(R.id.messageTitle));
        assertEquals("Manutenção hoje", text(R.id.messageContent));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, view(R.id.menuPaneMessages).getVisibility());
        // Six seconds of looper time pass after leaving, and still only the body request for m1
        // was made: the read timer stopped when the message was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestApp.idleFor(300);
        assertEquals(1, app.server.count("messageId=m1"));

        clickItem(R.id.messagesGrid, 0);
        // Staying on the message for 5 s sends the set-read request. That makes two m1 requests,
        // and the new count drops to 0, which hides the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestApp.idleUntil(() -> app.activity.getMessageLoader().getNewMessages() == 0, 10_000);
        assertEquals(2, app.server.count("messageId=m1"));
        TestApp.idleUntil(() -> view(R.id.buttonsPaneMessages).getVisibility() == View.GONE, 10_000);
        // The pane counts every message, read or not.
        assertEquals("Mensagens: 1", text(R.id.messagesCount));
    }

    private static String devices(String... ids) {
        final StringBuilder records = new StringBuilder();
        for (String id : ids) {
            // Adds a comma before every record but the first. Each device gets model "M-" plus its
            // id, and none has hardware authentication.
            records.append(records.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"brand\":\"Marca\",\"model\":\"M-").append(id)
                    .append("\",\"macAddress\":\"001122334455\",\"insertion\":1700000000000,\"hasHardwareAuthentication\":false}");
        }
        // The answer allows three devices, so two ids give a count of "2 of 3".
        return "{\"status\":\"success\",\"data\":{\"maxDevices\":3},\"records\":[" + records + "]}";
    }

    @Test
    public void myDevicesListRemoveAndNewDeviceCode() throws Exception {
        app = new TestApp();
        app.startPlaying();
        // The device list, the activation hash and the channel list are all asked with no data.
        app.server.on(q -> q.equals("/v3/?"), q -> devices("device-1", "device-2"), true);
        menu(R.id.menuButtonMyDevices);
        TestApp.idleUntil(() -> text(R.id.myDevicesInfoDevicesCount).equals(app.activity.getString(R.string.devices_count, 2, 3)), 10_000);
        // With one of the three places still free, a new device can be added, but nothing is
        // selected yet for removal.
        assertTrue(view(R.id.menuButtonNewDevice).isEnabled());
        assertFalse(view(R.id.menuButtonRemoveDevice).isEnabled());
        // This device cannot be selected; the other one can.
        clickItem(R.id.myDevicesGrid, 0);
        assertFalse(view(R.id.menuButtonRemoveDevice).isEnabled());
        clickItem(R.id.myDevicesGrid, 1);
        assertTrue(view(R.id.menuButtonRemoveDevice).isEnabled());

        // The removal of device-2 is answered once, and the list that follows it holds only
        // device-1.
        app.server.once("deviceId=device-2", OK).on(q -> q.equals("/v3/?"), q -> devices("device-1"), true);
        view(R.id.menuButtonRemoveDevice).performClick();
        confirmDialog();
        TestApp.idleUntil(() -> text(R.id.myDevicesInfoDevicesCount).equals(app.activity.getString(R.string.devices_count, 1, 3)), 10_000);
        // Exactly one removal request went out for the confirmed device.
        assertEquals(1, app.server.count("deviceId=device-2"));

        // A new device: the QR code carries the activation hash until the server says it expired.
        app.server.on(q -> q.equals("/v3/?"), q -> "{\"status\":\"success\",\"code\":200,\"data\":{\"hash\":\"hash-42\"}}", true)
                .always("hash=hash-42", "{\"status\":\"success\",\"code\":400}");
        view(R.id.menuButtonNewDevice).performClick();
        assertEquals(View.VISIBLE, view(R.id.menuPaneNewDevice).getVisibility());
        final ImageView code = (ImageView) view(R.id.deviceActivationCode);
        // The image's tag carries the hash once the QR code is drawn.
        TestApp.idleUntil(() -> "hash-42".equals(code.getTag()), 10_000);
        final Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Decodes the bitmap's pixels with ZXing's QR reader, to check that the code shown encodes
        // the hash.
        assertEquals("hash-42", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        // Checking hash-42 answers code 400, which the screen shows as expired, then it clears the
        // tag and the bitmap.
        TestApp.idleUntil(() -> text(R.id.deviceActivationMessage).equals(app.activity.getString(R.string.code_expired)), 10_000);
        assertNull(code.getTag());
        assertNull(((BitmapDrawable) code.getDrawable()).getBitmap());
    }

    @Test
    public void myAccountPasswordChangeChecksAnswersAndLogout() throws Exception {
        app = new TestApp();
        app.startPlaying();
        menu(R.id.menuButtonMyAccount);
        assertEquals("Conta Teste", text(R.id.myAccountName));
        assertEquals("teste", text(R.id.myAccountUsername));
        assertTrue(view(R.id.menuButtonChangePassword).isEnabled());
        assertTrue(view(R.id.menuButtonLogout).isEnabled());

        view(R.id.menuButtonChangePassword).performClick();
        assertEquals(View.VISIBLE, view(R.id.menuPaneMyAccountChangePassword).getVisibility());
        // The local checks run in this order: missing current password, missing new one, new equal
        // to current, then confirmation not matching.
        assertPasswordMessage("", "", "", R.string.inform_current_password);
        assertPasswordMessage("velha", "", "", R.string.inform_new_password);
        assertPasswordMessage("velha", "velha", "velha", R.string.new_password_unchanged);
        assertPasswordMessage("velha", "nova", "outra", R.string.confirmation_invalid);
        // None of the local failures reached the server.
        assertEquals(0, app.server.count("newPassword="));
        app.server.once("newPassword=", "{\"status\":\"success\",\"code\":400}");
        // Server code 400 means a wrong current password, 300 means a new password that is too
        // short, and an error status gives the unknown-error message.
        assertPasswordMessage("velha", "nova", "nova", R.string.verify_current_password);
        app.server.once("newPassword=", "{\"status\":\"success\",\"code\":300}");
        assertPasswordMessage("velha", "nova", "nova", R.string.new_password_too_short);
        app.server.once("newPassword=", "{\"status\":\"error\"}");
        assertPasswordMessage("velha", "nova", "nova", R.string.error_unknown);
        // The request carries the new password before the current one, as plain query values.
        assertTrue(app.server.requests.contains("/v3/?newPassword=nova&password=velha"));
        app.server.once("newPassword=", "{\"status\":\"success\",\"code\":200}");
        fillPassword("velha", "nova", "nova");
        // Code 200 shows the changed message and returns to the account pane.
        TestApp.idleUntil(() -> text(R.id.menuMyAccountMessage).equals(app.activity.getString(R.string.password_changed)), 10_000);
        assertEquals(View.VISIBLE, view(R.id.menuPaneMyAccount).getVisibility());
        assertEquals(View.GONE, view(R.id.menuPaneMyAccountChangePassword).getVisibility());

        // Logout (asked with no data) ends the session: the device signs in again by its hardware.
        final int signIns = app.server.count("cpuSerialNumber=");
        // Logout is answered with the plain success, and step=1 keeps failing, so the device has
        // to sign in again by its hardware.
        app.server.on(q -> q.equals("/v3/?"), q -> OK, true).always("step=1", "{\"status\":\"error\",\"errorCode\":400}");
        view(R.id.menuButtonLogout).performClick();
        confirmDialog();
        TestApp.idleUntil(() -> app.server.count("cpuSerialNumber=") > signIns, 10_000);
    }

    private void fillPassword(String current, String changed, String confirmation) throws Exception {
        ((TextView) view(R.id.menuMyAccountCurrentPassword)).setText(current);
        ((TextView) view(R.id.menuMyAccountNewPassword)).setText(changed);
        ((TextView) view(R.id.menuMyAccountConfirmationPassword)).setText(confirmation);
        view(R.id.menuButtonChangePasswordConfirm).performClick();
    }

    private void assertPasswordMessage(String current, String changed, String confirmation, int message) throws Exception {
        ((TextView) view(R.id.menuMyAccountPasswordMessage)).setText("");
        fillPassword(current, changed, confirmation);
        TestApp.idleUntil(() -> text(R.id.menuMyAccountPasswordMessage).equals(app.activity.getString(message)), 10_000);
    }
}
