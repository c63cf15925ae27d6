package br.tv.ole.oletv;

import android.view.View;
import android.widget.TextView;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.remote.Authentication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutLicenceShowsSignInAndKeepsTrying() throws Exception {
        Host.install();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        TestApp.idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInPane).getVisibility());
        assertEquals(activity.getString(R.string.status_connecting), ((TextView) activity.findViewById(R.id.signInStatus)).getText().toString());
        assertEquals("", Config.getServerURL());
        assertNotEquals(Authentication.AuthenticationStatus.ACTIVE, activity.getAuthenticationStatus());
        assertNotEquals(Authentication.AuthenticationStatus.STOPPED, activity.getAuthenticationStatus());
        controller.pause().stop().destroy();
    }

    @Test
    public void hardwareSessionHidesSignInAndLoadsChannels() throws Exception {
        try (TestApp app = new TestApp().hardwareSession().start()) {
            TestApp.idleUntil(() -> app.activity.findViewById(R.id.signInPane).getVisibility() == View.GONE, 10_000);
            assertEquals(Authentication.AuthenticationStatus.ACTIVE, app.activity.getAuthenticationStatus());
            assertEquals(3, app.activity.getChannelLoader().getChannelList().size());
            assertFalse(app.activity.getChannelLoader().getChannelList().get(0).isRadio());
        }
    }
}
