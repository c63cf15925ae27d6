/*
 * Checks the player's key proxy on local port 8000 from outside, through raw sockets. With the
 * licence cleared, the proxy must answer key requests with 404 and keep serving after a client
 * resets mid-request. A stop right after a start must leave the port closed. Both tests see the
 * proxy only through keyStatus, which treats any connection or read failure as not listening.
 */
package br.tv.ole.core.player;

import br.tv.ole.core.config.Config;
import br.tv.ole.oletv.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class DrmServerTest {

    @Test
    public void keyIsNotFoundWhileTheLicenceRefuses() throws Exception {
        try (TestApp app = new TestApp().hardwareSession().start()) {
            TestApp.idleUntil(() -> app.activity.getFragmentVideo() != null, 10_000);
            final Field field = Config.class.getDeclaredField("license");
            // The licence holder is a private static AtomicReference on Config, so reflection is
            // needed to clear it. The proxy is polled afterwards because it may not be listening
            // yet.
            field.setAccessible(true);
            ((AtomicReference<?>) field.get(null)).set(null);
            // A one-element array lets the lambda keep the last status it read, since a lambda
            // cannot assign a local variable.
            final String[] status = new String[1];
            TestApp.idleUntil(() -> (status[0] = keyStatus()) != null, 10_000);
            assertEquals("HTTP/1.1 404 Not found", status[0]);
            assertEquals("", Config.getServerURL());

            // a player connection reset in the middle of its request leaves the proxy serving
            try (Socket socket = new Socket(InetAddress.getLocalHost(), 8000)) {
                socket.getOutputStream().write("GET /canal-1".getBytes(StandardCharsets.US_ASCII));
                // A zero linger time makes close send a TCP reset instead of a normal shutdown,
                // while the request line is still unfinished.
                socket.setSoLinger(true, 0);
            }
            assertEquals("HTTP/1.1 404 Not found", keyStatus());
        }
    }

    @Test
    public void stopRightAfterStartLeavesNothingListening() throws Exception {
        DrmServer.start(null);
        DrmServer.stop();
        // Gives the stop time to take effect before the port is probed.
        Thread.sleep(1000);
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLocalHost(), 8000).close());
    }

    /** The status line the player's key proxy gives for a key, or null while it does not listen. */
    private static String keyStatus() {
        try (Socket socket = new Socket(InetAddress.getLocalHost(), 8000)) {
            // Bounds the wait for the status line, so a proxy that accepts but never answers also
            // yields null, after 5 s.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET /canal-1.key HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        } catch (Exception e) {
            return null;
        }
    }
}
