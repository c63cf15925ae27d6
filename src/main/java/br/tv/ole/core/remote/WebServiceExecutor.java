/*
 * Fetches data from the configured server as encrypted JSON and hands it back, either by blocking
 * the caller or by a listener callback. A WebService collects URL-encoded query parameters. It
 * builds a GET URL from them and sends license, device and token headers. The body is
 * AES-decrypted and parsed into a JSONObject. getResponse runs one request on a fresh thread and
 * joins it, while execute queues it on the shared pool. The result, HTTP code and error flag are
 * kept in fields on the WebService. A static failure counter, shared by every instance, escalates
 * to the authentication object after repeated errors.
 */
package br.tv.ole.core.remote;

import android.util.Log;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.util.Security;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceExecutor {

    /**
     * Static, so failures are counted across every executor and request. Any successful request
     * resets it to zero. While it stays above ERROR_MAX_TRIES, each request that finishes reports
     * a connection error to the authentication object.
     */
    private static final AtomicInteger errorCount = new AtomicInteger();
    private static final int ERROR_MAX_TRIES = 10;

    /**
     * The same constant sizes the pool, so at most ten execute() requests run at once. Later ones
     * wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(ERROR_MAX_TRIES);
    private final MainActivityAbstract mainActivity;

    public WebServiceExecutor(MainActivityAbstract mainActivity) {
        this.mainActivity = mainActivity;
    }

    public WebService getWebService(String service) {
        return new WebService(service);
    }

    /**
     * Holds one request. Add parameters first, then call getResponse or execute. The worker thread
     * writes response, responseCode and connectionError, which are read afterwards through the
     * getters.
     */
    public final class WebService {

        private final String service;
        /**
         * Kept sorted by key, so the query string lists parameters in key order, not insertion
         * order. Adding an existing key replaces its value.
         */
        private final TreeMap<String, String> data = new TreeMap<>();

        private JSONObject response = null;
        private boolean connectionError = false;
        /**
         * Stays -1 until the server returns a status code.
         */
        private int responseCode = -1;

        private WebService(String service) {
            this.service = service;
        }

        /**
         * A null identifier is ignored. A null value is stored as the empty string, so key "a"
         * with null becomes "a=". Only values are URL-encoded; keys are appended as given.
         */
        public WebService addData(String identifier, String data) {
            if (null != identifier) {
                try {
                    if (null == data) {
                        data = "";
                    }
                    this.data.put(identifier, URLEncoder.encode(data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        public WebService addData(String identifier, int data) {
            return addData(identifier, Integer.toString(data));
        }

        public WebService addData(String identifier, long data) {
            return addData(identifier, Long.toString(data));
        }

        /**
         * The caller blocks until the request finishes. If the join is interrupted, it returns
         * whatever response holds at that moment. A failed request or an empty body gives null.
         */
        public JSONObject getResponse() {
            Thread retriever = new Thread(new WebServiceRunnable());
            retriever.start();
            try {
                retriever.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return response;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public boolean getConnectionError() {
            return connectionError;
        }

        public void execute() {
            execute(null);
        }

        /**
         * Returns at once. A non-null listener is called on the pool thread; with execute() the
         * result is only stored in the fields.
         */
        public void execute(WebServiceListener listener) {
            executor.execute(new WebServiceRunnable(listener));
        }

        private class WebServiceRunnable implements Runnable {

            private final WebServiceListener listener;

            private WebServiceRunnable() {
                this(null);
            }

            private WebServiceRunnable(WebServiceListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // Example: service "list" with data {b=2, a=1} gives the server URL plus
                // "list?a=1&b=2". With no data, the URL ends in a bare "?".
                StringBuilder builder = new StringBuilder(Config.getServerURL());
                builder.append(service);
                builder.append('?');
                Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    builder.append(entry.getKey());
                    builder.append('=');
                    builder.append(entry.getValue());
                    if (iterator.hasNext()) {
                        builder.append('&');
                    }
                }
                // Any exception from fetching, decrypting or parsing sets connectionError. It
                // leaves response unchanged, which is null unless an earlier run on this
                // WebService set it.
                try {
                    response = getJSON(builder.toString());
                    errorCount.set(0);
                } catch (Exception e) {
                    connectionError = true;
                    errorCount.incrementAndGet();
                    e.printStackTrace();
                }
                if (errorCount.get() > ERROR_MAX_TRIES) {
                    mainActivity.getAuthentication().notifyConnectionError();
                }
                Log.i("WebService", "Retrieved data: " + response);
                // The listener is called after failures too, so it should check getConnectionError
                // before trusting the response.
                if (null != listener) {
                    listener.onWebServiceResponse(WebService.this, response);
                }
            }

            /**
             * An empty body returns null without decrypting and counts as a success. Otherwise the
             * bytes are decrypted with the server key and IV, decoded with the platform default
             * charset and parsed. A bad key, bad padding or invalid JSON throws and marks a
             * connection error.
             */
            private JSONObject getJSON(String url) throws JSONException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidAlgorithmParameterException, BadPaddingException, NoSuchPaddingException, InvalidKeyException, IOException {
                Log.i("WebService", "Retrieving data from: " + url);
                byte[] encrypted = WebService.this.getResponseFromUrl(url);

                if (encrypted.length == 0) {
                    return null;
                }
                byte[] decrypted = Security.decryptAES(encrypted, Config.getServerKey(), Config.getServerIV());
                return new JSONObject(new String(decrypted));
            }

            private byte[] getResponseFromUrla(String strUrl) throws IOException {
                final int BUFF_SIZE = 256 * 1024;
                ByteBuffer byteBuf = ByteBuffer.allocate(BUFF_SIZE);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                try {
                    URL url = new URL(strUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestProperty(Config.getWebServiceHeaderLicense(), Config.getLicenseId());
                    String device = mainActivity.getAuthentication().getDeviceId();
                    String token = mainActivity.getAuthentication().getToken();
                    if (null != device) {
                        con.setRequestProperty(Config.getWebServiceHeaderDevice(), device);
                    }
                    if (token != null) {
                        con.setRequestProperty(Config.getWebServiceHeaderToken(), token);
                    }
                    con.setConnectTimeout(Config.CONNECTION_TIMEOUT);
                    con.setReadTimeout(Config.READ_TIMEOUT);
                    responseCode = con.getResponseCode();
                    Log.i("WebService", "responseCode: " + responseCode + " - " + strUrl);
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        ReadableByteChannel readableByteChannel = Channels.newChannel(con.getInputStream());
                        byte[] data = new byte[BUFF_SIZE];
                        int count;
                        while ((count = readableByteChannel.read(byteBuf)) != -1) {
                            System.arraycopy(byteBuf.array(), 0, data, 0, count);
                            stream.write(data, 0, count);
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        Config.loadLicense();
                        throw new IOException();
                    } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new IOException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(e);
                }

                return stream.toByteArray();
            }
        }

        /**
         * The license header is always sent; device and token are sent only when non-null.
         * responseCode is stored before its status is checked. A 400 reloads the license and then
         * fails. Every other non-200 code fails too, and each exception is rethrown wrapped in an
         * IOException.
         */
        private byte[] getResponseFromUrl(String strUrl) throws IOException {
            final int BUFF_SIZE = 256 * 1024;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            HttpURLConnection conn = null;
            BufferedInputStream input = null;
            try {
                URL url = new URL(strUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty(Config.getWebServiceHeaderLicense(), Config.getLicenseId());
                String device = mainActivity.getAuthentication().getDeviceId();
                String token = mainActivity.getAuthentication().getToken();
                if (null != device) {
                    conn.setRequestProperty(Config.getWebServiceHeaderDevice(), device);
                }
                if (token != null) {
                    conn.setRequestProperty(Config.getWebServiceHeaderToken(), token);
                }
                conn.setConnectTimeout(Config.CONNECTION_TIMEOUT);
                conn.setReadTimeout(Config.READ_TIMEOUT);
                responseCode = conn.getResponseCode();
                Log.i("WebService", "responseCode: " + responseCode + " - " + strUrl);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    input = new BufferedInputStream(conn.getInputStream());
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Config.loadLicense();
                    throw new IOException();
                } else {
                    throw new IOException();
                }

                // The body is read in chunks of up to 256 KiB until the stream reports end of
                // data.
                byte[] data = new byte[BUFF_SIZE];
                int count;

                while ((count = input.read(data)) != -1) {
                    stream.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e);
            } finally {
                if (null != input) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            }
            // Closing a ByteArrayOutputStream has no effect, so its collected bytes are still
            // returned here.
            return stream.toByteArray();
        }
    }

    /**
     * Receives the result of execute(listener) on a pool thread, after responseCode and
     * connectionError are set.
     */
    public interface WebServiceListener {

        public void onWebServiceResponse(WebService webService, JSONObject response);

    }
}
