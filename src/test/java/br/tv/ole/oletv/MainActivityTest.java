/*
 * Drives MainActivity end to end on Robolectric against the TestServer that TestApp sets up. The
 * tests cover the sign-in paths (no licence, hardware, password, device limit, activation hash),
 * the idle pane and suspend, the update offer and the recommendations service. Each test scripts
 * server answers by predicates on the request query before or while the activity runs. It then
 * pumps the main looper with TestApp.idleUntil or the local run helper until the screen or the
 * authentication status reaches the expected state. Request counts and request order on the server
 * then show which calls the app made. TestApp's close destroys the activity and stops the server.
 */
package br.tv.ole.oletv;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.remote.Authentication;
import br.tv.ole.oletv.services.UpdateRecommendationsService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The password sign-in; the session kill also sends username and password, but no apiLevel. */
    private static final Predicate<String> PASSWORD = q -> q.contains("username=") && q.contains("apiLevel=");

    @Test
    public void withoutLicenceShowsSignInAndKeepsTrying() throws Exception {
        // Only Host.install is used here, with no TestApp, so no TestServer runs and no licence is
        // set up.
        Host.install();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Half a second of looper time is enough for the first status text; waiting longer would
        // not help, because the app keeps retrying and never settles.
        TestApp.idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInPane).getVisibility());
        assertEquals(activity.getString(R.string.status_connecting), ((TextView) activity.findViewById(R.id.signInStatus)).getText().toString());
        assertEquals("", Config.getServerURL());
        // Keeps trying is checked as neither ACTIVE nor STOPPED; any other status passes.
        assertNotEquals(Authentication.AuthenticationStatus.ACTIVE, activity.getAuthenticationStatus());
        assertNotEquals(Authentication.AuthenticationStatus.STOPPED, activity.getAuthenticationStatus());
        // Without a TestApp there is no close to tear the activity down, so the test does it here.
        controller.pause().stop().destroy();
    }

    @Test
    public void hardwareSessionHidesSignInAndLoadsChannels() throws Exception {
        // hardwareSession registers the cpuSerialNumber answer before start, so the first hardware
        // sign-in succeeds without any input.
        try (TestApp app = new TestApp().hardwareSession().start()) {
            // The sign-in pane turning GONE is the signal these tests use for a finished sign-in.
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, 10_000);
            assertEquals(Authentication.AuthenticationStatus.ACTIVE, app.activity.getAuthenticationStatus());
            // TestApp's channel answer holds four entries, one of them a radio, yet three are
            // expected in this list, and the first is not a radio.
            assertEquals(3, app.activity.getChannelLoader().getChannelList().size());
            assertFalse(app.activity.getChannelLoader().getChannelList().get(0).isRadio());
            // Conta Teste is the accountName in TestApp.session.
            assertEquals("Conta Teste", ((TextView) app.activity.findViewById(R.id.accountName)).getText().toString());
        }
    }

    @Test
    public void passwordSignInHidesSignInAndLoadsChannels() throws Exception {
        // waitingApp leaves the device pending approval, with the sign-in form on screen.
        try (TestApp app = waitingApp()) {
            // answer wraps the session in a success envelope with code 200, the shape the password
            // sign-in reads.
            final String active = answer(200, TestApp.session());
            app.server.on(PASSWORD, q -> active, false);
            signIn(app, "teste", "segredo");
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, 10_000);
            assertEquals(Authentication.AuthenticationStatus.ACTIVE, app.activity.getAuthenticationStatus());
            assertEquals(3, app.activity.getChannelLoader().getChannelList().size());
            // Exactly one password sign-in reached the server; this fragment matches the sign-in
            // query, where releaseId follows the password.
            assertEquals(1, app.server.count("password=segredo&releaseId"));
        }
    }

    @Test
    public void refusedPasswordSignInShowsItsErrorOrNoAnswer() throws Exception {
        try (TestApp app = waitingApp()) {
            // A success status with code 401 must show sign_in_error filled with that code.
            app.server.on(PASSWORD, q -> "{\"status\":\"success\",\"code\":401}", true);
            signIn(app, "teste", "errada");
            TestApp.idleUntil(() -> message(app).equals(app.activity.getString(R.string.sign_in_error, 401)), 10_000);
            // The second attempt gets a bare error status and must show sign_in_no_answer instead.
            app.server.on(PASSWORD, q -> "{\"status\":\"error\"}", true);
            signIn(app, "teste", "errada");
            TestApp.idleUntil(() -> message(app).equals(app.activity.getString(R.string.sign_in_no_answer)), 10_000);
            // After both refusals the form stays on screen and the status is back at WAITING, so
            // the user can try again.
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.signInPane).getVisibility());
            assertEquals(Authentication.AuthenticationStatus.WAITING, app.activity.getAuthenticationStatus());
        }
    }

    @Test
    public void maxDevicesListsDevicesAndEndsTheSelectedOneBeforeSigningInAgain() throws Exception {
        try (TestApp app = waitingApp()) {
            // box-1 is registered by hardware and phone-1 is not; the counts below depend on this.
            final JSONArray devices = new JSONArray().put(device("box-1", true)).put(device("phone-1", false));
            // Code 500 with device records must produce the max_devices message and fill the grid
            // with the records.
            final String full = new JSONObject().put("status", "success").put("code", 500).put("records", devices).toString();
            final String active = answer(200, TestApp.session());
            // The test relies on the device-limit answer, added last with the true flag, answering
            // the first sign-in and the active session answering the second.
            app.server.on(PASSWORD, q -> active, false).on(PASSWORD, q -> full, true);
            signIn(app, "teste", "segredo");
            final GridView grid = app.activity.findViewById(R.id.signInDevices);
            TestApp.idleUntil(() -> grid.getVisibility() == View.VISIBLE, 10_000);
            assertEquals(app.activity.getString(R.string.max_devices), message(app));
            assertEquals(2, grid.getAdapter().getCount());
            // The model text is built from the record's model field, and position 1 holds phone-1,
            // so the grid keeps the records' order.
            assertEquals("Modelo phone-1", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.myDeviceModel)).getText().toString());
            // the hardware-registered box cannot be ended
            for (int i = 0; i < 2; i++) {
                // Both items are clicked; the counts after the kill show that only phone-1 was
                // ended.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
            // The kill button ends the selected device, and the app then signs in again with the
            // same credentials.
            app.activity.findViewById(R.id.signInKill).performClick();
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, 10_000);
            // The kill query carries deviceId, password and username in that order.
            assertEquals(1, app.server.count("?deviceId=phone-1&password=segredo&username=teste"));
            assertEquals(0, app.server.count("deviceId=box-1"));
            // Two sign-ins: the one refused with the device limit and the one after the kill.
            assertEquals(2, app.server.count("password=segredo&releaseId"));
            // The kill must come before the last sign-in, which is the one that succeeds.
            assertTrue(app.server.requests.indexOf("/v3/?deviceId=phone-1&password=segredo&username=teste")
                    < lastIndexOf(app.server.requests, "password=segredo&releaseId"));
        }
    }

    @Test
    public void activationHashIntentRegistersTheDevice() throws Exception {
        // This test calls neither hardwareSession nor start, because the activity has to be built
        // with an activation hash extra.
        try (TestApp app = new TestApp()) {
            final String active = "{\"status\":\"success\",\"data\":" + TestApp.session() + "}";
            // refused-1 gets an error answer; hash-1 gets the session wrapped in data, without a
            // code.
            app.server.on(q -> q.contains("hash=refused-1&"), q -> "{\"status\":\"error\"}", false)
                    .on(q -> q.contains("hash=hash-1&"), q -> active, false);
            final Context context = RuntimeEnvironment.getApplication();
            // The controller and activity are stored on the TestApp so that its close tears them
            // down.
            app.controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(context, MainActivity.class).putExtra("activationHash", "refused-1")).setup();
            app.activity = app.controller.get();
            // A refused hash leaves the app on the sign-in pane showing activation_error.
            TestApp.idleUntil(() -> message(app).equals(app.activity.getString(R.string.activation_error)), 10_000);
            // the running app gets the next code as a new intent
            app.controller.newIntent(new Intent(context, MainActivity.class).putExtra("activationHash", "hash-1"));
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, 10_000);
            assertEquals(3, app.activity.getChannelLoader().getChannelList().size());
            assertEquals(1, app.server.count("hash=hash-1&"));
            // once signed in, a scanned code approves the other device's request
            app.controller.newIntent(new Intent(context, MainActivity.class).putExtra("activationHash", "request-9"));
            // Once the device is signed in, the scanned value is sent as a requestId, never as a
            // hash, which the next assertion checks.
            TestApp.idleUntil(() -> app.server.count("?requestId=request-9") == 1, 10_000);
            assertEquals(0, app.server.count("hash=request-9"));
        }
    }

    @Test
    public void idlePaneCountsDownAndSuspendsAndAKeyHidesIt() throws Exception {
        // This differs from TestApp.session only in showIdleMessage set to true and
        // suspendModeIdleTime set to 0.
        final String idle = answer(200, TestApp.session().put("showIdleMessage", true).put("suspendModeIdleTime", 0));
        try (TestApp app = new TestApp().hardwareSession()) {
            // every session check after sign-in finds the user idle
            app.server.on(q -> q.contains("apiLevel=") && !q.contains("macAddress="), q -> idle, false);
            app.start();
            // run is used instead of idleUntil because the count-down advances through delayed
            // posts.
            run(() -> app.activity.findViewById(R.id.idle_count_down) != null, 10_000);
            final TextView countDown = app.activity.findViewById(R.id.idle_count_down);
            // The count-down starts at 60.
            assertEquals(app.activity.getString(R.string.idle_count_down, 60), countDown.getText().toString());
            // Any change from the text for 60 shows that at least one tick ran within five
            // seconds.
            run(() -> !countDown.getText().toString().equals(app.activity.getString(R.string.idle_count_down, 60)), 5_000);
            // The centre key is taken and removes the idle pane, and the ACTIVE status is left as
            // it was.
            assertTrue(app.key(KeyEvent.KEYCODE_DPAD_CENTER));
            assertNull(app.activity.findViewById(R.id.idle_count_down));
            assertEquals(Authentication.AuthenticationStatus.ACTIVE, app.activity.getAuthenticationStatus());

            TestApp.idleFor(100);
            // The 75-second limit is above the 60 the count-down starts from.
            app.activity.checkIdle(0);
            run(() -> app.activity.getAuthenticationStatus() == Authentication.AuthenticationStatus.SUSPEND, 75_000);
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.VISIBLE, 10_000);
            // Once suspended, the sign-in pane shows status_stopped.
            assertEquals(app.activity.getString(R.string.status_stopped), ((TextView) app.activity.findViewById(R.id.signInStatus)).getText().toString());
            // A key is still taken while suspended, and no count-down view is left behind.
            assertTrue(app.key(KeyEvent.KEYCODE_DPAD_CENTER));
            assertNull(app.activity.findViewById(R.id.idle_count_down));
        }
    }

    @Test
    public void updateOfferDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        try (TestApp app = new TestApp().hardwareSession()) {
            // packageURL points at this test's own server, so the download is served by the
            // update.apk route registered below.
            final String offer = answer(200, TestApp.session().put("update", true).put("forceUpdate", false)
                    .put("packageURL", app.server.url() + "update.apk"));
            // the session check after sign-in offers the update
            app.server.on(q -> q.contains("apiLevel=") && !q.contains("macAddress="), q -> offer, false)
                    .on(q -> q.equals("/update.apk"), q -> "package", false);
            app.start();
            TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
            final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.idleUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 10_000);
            final Intent install = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            // The install intent carries a content URI of the app's own files authority, not a
            // file path.
            assertEquals("br.tv.ole.oletv.files", install.getData().getAuthority());
            // The saved update.apk must equal TestServer.encrypt of the served text, byte for
            // byte.
            assertArrayEquals(TestServer.encrypt("package"), Files.readAllBytes(new File(app.activity.getFilesDir(), "update.apk").toPath()));
            // UPDATING marks the hand-off to the installer.
            assertEquals(Authentication.AuthenticationStatus.UPDATING, app.activity.getAuthenticationStatus());
        }
    }

    @Test
    public void recommendationsServicePostsOneNotificationPerLastWatchedChannel() throws Exception {
        // startPlaying waits until the player holds a media, so the first channel counts as
        // played.
        try (TestApp app = new TestApp().startPlaying()) {
            // zapping from the channel played at start to 2 and 3 leaves two channels watched
            for (int i = 0; i < 2; i++) {
                app.key(KeyEvent.KEYCODE_CHANNEL_UP);
                // 400 ms of looper time lets each zap settle before the next press.
                TestApp.idleFor(400);
            }
            // The titles checked below are channels 1 and 2, not channel 3, which is still
            // playing.
            TestApp.idleUntil(() -> app.activity.getChannelLoader().getLastWatched().size() == 2, 10_000);
            // Pause and stop, without destroy, are what start UpdateRecommendationsService here.
            app.controller.pause().stop();
            final Intent service = shadowOf(app.activity).getNextStartedService();
            assertEquals(UpdateRecommendationsService.class.getName(), service.getComponent().getClassName());
            // Robolectric only records started services, so the service is built and started by
            // hand from the captured intent.
            Robolectric.buildService(UpdateRecommendationsService.class, service).create().startCommand(0, 1);
            final NotificationManager notificationManager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            TestApp.idleUntil(() -> shadowOf(notificationManager).size() == 2, 10_000);
            final List<String> titles = new ArrayList<>();
            for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
                titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
            }
            // Sorting removes any dependence on the order the notifications were posted in.
            titles.sort(null);
            assertEquals(List.of("Canal Dois", "Canal Um"), titles);
            // The activity is destroyed here and the controller cleared, so TestApp.close does not
            // pause and stop an already stopped activity.
            app.controller.destroy();
            app.controller = null;
        }
    }

    /** Starts the app on a device its hardware does not sign in: it waits for approval. */
    private static TestApp waitingApp() throws Exception {
        final TestApp app = new TestApp();
        // The test relies on the once error answering the first deviceModel request and the always
        // answer, carrying requestId request-1, answering every later one. That answer brings the
        // app to status_waiting.
        app.server.always("deviceModel=", "{\"status\":\"success\",\"data\":{\"requestId\":\"request-1\"}}")
                .once("deviceModel=", "{\"status\":\"error\"}");
        app.start();
        TestApp.idleUntil(() -> ((TextView) app.activity.findViewById(R.id.signInStatus)).getText().toString()
                .equals(app.activity.getString(R.string.status_waiting)), 10_000);
        return app;
    }

    private static String answer(int code, JSONObject data) throws Exception {
        // The success envelope with a code and data, which the password sign-in and the session
        // checks read.
        return new JSONObject().put("status", "success").put("code", code).put("data", data).toString();
    }

    private static JSONObject device(String id, boolean hardware) throws Exception {
        // The tests read back the id, the model text and hasHardwareAuthentication.
        return new JSONObject().put("id", id).put("brand", "Marca").put("model", "Modelo " + id).put("macAddress", "0011.2233.4455")
                .put("insertion", 1_700_000_000_000L).put("hasHardwareAuthentication", hardware);
    }

    private static void signIn(TestApp app, String username, String password) {
        ((EditText) app.activity.findViewById(R.id.signInUsername)).setText(username);
        ((EditText) app.activity.findViewById(R.id.signInPassword)).setText(password);
        // Both fields are filled before the click so a single request carries both credentials.
        app.activity.findViewById(R.id.signInButton).performClick();
    }

    private static String message(TestApp app) {
        return ((TextView) app.activity.findViewById(R.id.signInMessage)).getText().toString();
    }


    private static int lastIndexOf(List<String> requests, String part) {
        // Returns the index of the last request that contains part, or -1 if none does; the list's
        // own indexOf matches whole entries only.
        int index = -1;
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).contains(part)) {
                index = i;
            }
        }
        return index;
    }

    /** Like TestApp.idleUntil, but the main looper's clock follows the wall clock, so delayed posts run. */
    private static void run(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is tested first, so a condition that already holds returns without running
        // the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in " + timeoutMillis + " ms", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Each round moves the looper clock 50 ms after 50 ms of real sleep and runs what came
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
