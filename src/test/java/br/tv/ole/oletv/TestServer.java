/*
 * Runs a one-thread HTTP server on a free loopback port for tests. Each request target is
 * URL-decoded and tried against the queued answers, newest first. The first match's body is
 * AES-encrypted with KEY and IV and sent with status 200, and no match gives 404. Every decoded
 * target is recorded in requests, so tests can check calls with count. license() writes a licence
 * pointing at url() into Config's private static field. close() stops the accept loop.
 */
package br.tv.ole.oletv;

import android.util.Base64;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.License;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * The app's server for the tests, on 127.0.0.1: answers each request with the first queued answer
 * that matches (the newest first), encrypted the way WebServiceExecutor decrypts it, and 404 when
 * none does. {@link #license()} puts a licence for it into Config's licence slot.
 */
public class TestServer implements AutoCloseable {
    /**
     * KEY and IV are shared by encrypt and by the licence from license(), which carries both
     * Base64-encoded so the client side can undo the encryption.
     */
    public static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    private final ServerSocket serverSocket;
    /**
     * The newest answer sits at index 0; copy-on-write lets tests add answers while the server
     * thread iterates.
     */
    private final List<Answer> answers = new CopyOnWriteArrayList<>();
    /**
     * Holds each decoded request target in arrival order; the server thread fills it and tests
     * read it.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private static final class Answer {
        final Predicate<String> match;
        final Function<String, String> body;
        /**
         * When true, the answer is removed at its first match.
         */
        final boolean once;

        Answer(Predicate<String> match, Function<String, String> body, boolean once) {
            this.match = match;
            this.body = body;
            this.once = once;
        }
    }

    public TestServer() throws Exception {
        // Port 0 lets the system pick a free port (backlog 50), bound only to loopback; url()
        // reads the chosen port.
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(this::serve, "TestServer");
        // Daemon, so a server a test forgets to close does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    /** Answers every request whose query contains match. */
    public TestServer always(String match, String json) {
        return on(query -> query.contains(match), query -> json, false);
    }

    /** Answers the next request whose query contains match, once. */
    public TestServer once(String match, String json) {
        return on(query -> query.contains(match), query -> json, true);
    }

    /** Answers the requests that match, with a body made from the query (null answers 404). */
    public TestServer on(Predicate<String> match, Function<String, String> body, boolean once) {
        // Inserting at the front makes the newest answer win: always("a", x) then once("a", y)
        // answers y once, then x again.
        answers.add(0, new Answer(match, body, once));
        return this;
    }

    /** Answers the next request that matches only once the gate opens, as a slow server does. */
    public TestServer held(Predicate<String> match, Function<String, String> body, CountDownLatch gate) {
        return on(match, query -> {
            try {
                // Only the single server thread waits here, so every other request queues behind
                // it; on timeout await returns false and the body is sent anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return body.apply(query);
        }, true);
    }

    /**
     * Counts recorded targets containing match as a substring, so a short match also counts longer
     * targets that include it.
     */
    public int count(String match) {
        int count = 0;
        for (String request : requests) {
            if (request.contains(match)) {
                count++;
            }
        }
        return count;
    }

    /** Puts a licence valid around now, pointing at this server, into Config. */
    public void license() throws Exception {
        // In seconds, so the two timestamps below lie one hour before and one hour after now,
        // followed by this server's url().
        final long now = System.currentTimeMillis() / 1000;
        final JSONArray data = new JSONArray().put("test-license").put(0).put(now - 3600).put(now + 3600).put(url())
                .put(Base64.encodeToString(IV, Base64.NO_WRAP)).put(Base64.encodeToString(KEY, Base64.NO_WRAP));
        // The licence slot is a private static field reached by reflection; field.get(null) works
        // only because it is static.
        final Field field = Config.class.getDeclaredField("license");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final AtomicReference<License> license = (AtomicReference<License>) field.get(null);
        license.set(new License(data));
    }

    public static byte[] encrypt(String text) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // PKCS5 padding makes the output a multiple of 16 bytes: a 5-byte body gives 16, a 16-byte
        // body gives 32.
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                final String requestLine = reader.readLine();
                String line;
                // Reads up to the blank line that ends the headers; any request body is left
                // unread.
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    // headers are not read
                }
                // For "GET /api?x=1 HTTP/1.1" the target is "/api?x=1"; a connection closed before
                // any line gives an empty target.
                final String target = requestLine == null ? "" : requestLine.split(" ")[1];
                final String query = java.net.URLDecoder.decode(target, "UTF-8");
                requests.add(query);
                String body = null;
                // Answers are tried in list order, newest first, and only the first match is used.
                for (Answer answer : new ArrayList<>(answers)) {
                    if (answer.match.test(query)) {
                        if (answer.once) {
                            // A one-shot answer is removed before its body runs, so it cannot
                            // match again.
                            answers.remove(answer);
                        }
                        body = answer.body.apply(query);
                        break;
                    }
                }
                final OutputStream output = socket.getOutputStream();
                // Also taken when the matching body function returns null.
                if (body == null) {
                    output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    final byte[] bytes = encrypt(body);
                    // Content-Length is the encrypted length; Connection: close matches the socket
                    // being closed after each reply.
                    output.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    output.write(bytes);
                }
                output.flush();
            } catch (Exception e) {
                // close() makes the pending accept throw; the trace is printed only for failures
                // while the server is still open.
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Makes the pending accept fail, so the serve loop sees the closed socket and ends.
        serverSocket.close();
    }
}
