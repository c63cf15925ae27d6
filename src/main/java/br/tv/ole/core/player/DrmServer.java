/*
 * Runs a local HTTP endpoint on port 8000 that hands media keys to the player. Each "GET /name"
 * request becomes an HTTPS fetch of Config.getServerURL() + "key/" + name, sent with license,
 * device and token headers, and the fetched bytes come back as the response body. start() and
 * stop() share one static AtomicReference and lock on it, so at most one server thread is
 * registered at a time. Requests are served one at a time on that thread, and isKeyUrl vets each
 * built URL before anything is fetched.
 */
package br.tv.ole.core.player;

import android.util.Log;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class DrmServer
{
    private static final String TAG = "DrmServer";
    /**
     * Holds the registered server thread, or null when stopped; every check-then-set of it happens
     * inside synchronized(drmServerThread), so start, stop and run see one consistent slot.
     */
    private static final AtomicReference<DrmServerThread> drmServerThread = new AtomicReference<>();

    public static void start(MainActivityAbstract mainActivity)
    {
        synchronized (drmServerThread)
        {
            // A second start() while a thread is registered does nothing, even when given a
            // different activity.
            if (drmServerThread.get() == null)
            {
                drmServerThread.set(new DrmServerThread(mainActivity));
                drmServerThread.get().start();
            }
        }
    }

    public static void stop()
    {
        synchronized (drmServerThread)
        {
            if (drmServerThread.get() != null)
            {
                // If run() has not bound its socket yet, there is nothing to close here; clearing
                // the slot below is what lets run() notice the stop after it binds.
                if (drmServerThread.get().serverSocket != null)
                {
                    try
                    {
                        drmServerThread.get().serverSocket.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }

                drmServerThread.set(null);
            }
        }
    }

    private static class DrmServerThread extends Thread
    {
        private ServerSocket serverSocket;
        private MainActivityAbstract mainActivity;

        private DrmServerThread(MainActivityAbstract mainActivity)
        {
            this.mainActivity = mainActivity;
        }

        @Override
        public void run()
        {
            // The match is case-insensitive, but the equals check below serves only an upper-case
            // GET, so "get" falls to the 404 branch; the path group takes everything after the
            // first slash up to the next space, so "GET /abc HTTP/1.1" gives keyName "abc".
            Pattern pattern = Pattern.compile("^(GET) /([^ ]+) HTTP/(.*)$", Pattern.CASE_INSENSITIVE);

            // Binds port 8000 with a backlog of 10 on the address getLocalHost() resolves to; a
            // bind failure lands in the outer catch and the thread ends.
            try
            {
                // Start Web Server
                serverSocket = new ServerSocket(8000, 10, InetAddress.getLocalHost());

                // A stop() that came before the socket was set could not close it.
                synchronized (drmServerThread)
                {
                    if (drmServerThread.get() != this)
                        serverSocket.close();
                }

                // isBound stays true after close, so the loop actually ends when accept() throws
                // on the closed socket and the outer catch returns.
                while (serverSocket.isBound())
                {
                    Log.i(TAG, "Listening...");
                    Socket client = serverSocket.accept();
                    Log.i(TAG, "Connection accepted");
                    try
                    {
                        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        OutputStream response = client.getOutputStream();

                        String requestLine = request.readLine();
                        Log.i(TAG, "request: " + requestLine);
                        // A connection closed before sending a request line is answered as not found
                        Matcher matcher = pattern.matcher(requestLine == null ? "" : requestLine);

                        if (matcher.find() && "GET".equals(matcher.group(1)))
                        {
                            String keyName = matcher.group(2);
                            byte[] keyContent = null;

                            if (keyName != null)
                                keyContent = getKey(keyName);

                            // Every failure in getKey, whether a URL refused by isKeyUrl, a
                            // non-200 upstream status or an I/O error, arrives here as null and is
                            // answered with a 404.
                            if (keyContent == null)
                            {
                                Log.i(TAG, "404 Not found");
                                response.write("HTTP/1.1 404 Not found\r\n".getBytes());
                                response.write("\r\n".getBytes());
                            }
                            else
                            {
                                Log.i(TAG, "keyName: " + keyName);
                                Log.i(TAG, "keyContent: " + keyContent.length);
                                Log.i(TAG, "200 OK");

                                // Return Response
                                response.write("HTTP/1.1 200 OK\r\n".getBytes());
                                response.write("Content-Type: application/octet-stream\r\n".getBytes());
                                // The length comes straight from the fetched array so the client
                                // knows where the body ends; no Connection header is sent and the
                                // socket is closed after each reply.
                                response.write(("Content-Length: " + keyContent.length + "\r\n").getBytes());
                                response.write("\r\n".getBytes());
                                response.write(keyContent);
                            }
                        }
                        else
                        {
                            Log.i(TAG, "404 Not found");
                            response.write("HTTP/1.1 404 Not found\r\n".getBytes());
                            response.write("\r\n".getBytes());
                        }

                        response.flush();
                        request.close();
                        response.close();
                    }
                    catch (IOException e)
                    {
                        // A dropped connection ends only its own request; the server goes on
                        // listening.
                        e.printStackTrace();
                    }
                    finally
                    {
                        client.close();
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Reads the whole upstream body in 16-byte chunks until read returns -1. Returns null for
         * a refused URL, any non-200 status or an IOException, and disconnects the connection in
         * every case.
         */
        public byte[] getKey(String keyName)
        {
            byte[] result = null;
            HttpsURLConnection connection = null;

            try
            {
                String url = Config.getServerURL() + "key/" + keyName;

                if (!isKeyUrl(url))
                    return null;

                connection = (HttpsURLConnection) (new URL(url).openConnection());
                connection.setRequestProperty(Config.getWebServiceHeaderLicense(), Config.getLicenseId());
                // Device id and token are read from the activity's authentication on each request,
                // so their current values are sent each time.
                connection.setRequestProperty(Config.getWebServiceHeaderDevice(), (mainActivity.getAuthentication().getDeviceId()));
                connection.setRequestProperty(Config.getWebServiceHeaderToken(), (mainActivity.getAuthentication().getToken()));
                connection.setConnectTimeout(Config.CONNECTION_TIMEOUT);
                connection.setReadTimeout(Config.READ_TIMEOUT);
                connection.connect();

                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int nRead;
                    byte[] data = new byte[16];
                    InputStream inputStream = connection.getInputStream();

                    while ((nRead = inputStream.read(data, 0, data.length)) >= 0)
                    {
                        baos.write(data, 0, nRead);
                    }

                    inputStream.close();
                    baos.flush();
                    baos.close();
                    result = baos.toByteArray();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }

            return result;
        }

        /**
         * Accepts a URL only if, after normalize() folds dot segments, it keeps the scheme and raw
         * authority of the key base and its raw path still starts with the base's. For keyName
         * "../x", ".../key/../x" normalizes to ".../x", loses the "key/" prefix and is refused.
         */
        private static boolean isKeyUrl(String url)
        {
            try
            {
                URI base = new URI(Config.getServerURL() + "key/").normalize();
                URI target = new URI(url).normalize();
                String path = target.getPath();

                if (base.getRawPath() == null || target.getRawPath() == null || path == null
                    || !Objects.equals(base.getScheme(), target.getScheme())
                    || !Objects.equals(base.getRawAuthority(), target.getRawAuthority())
                    || !target.getRawPath().startsWith(base.getRawPath()))
                    return false;

                // The split runs on the decoded path, so an encoded "%2E%2E" that normalize()
                // leaves alone in the raw path still appears here as ".." and is refused.
                for (String segment : path.split("/"))
                {
                    if ("..".equals(segment) || ".".equals(segment))
                        return false;
                }

                return true;
            }
            catch (URISyntaxException e)
            {
                return false;
            }
        }
    }
}
