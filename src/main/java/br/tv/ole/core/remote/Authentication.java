/*
 * Keeps an Android device registered and authorised with a remote service and reflects the result
 * in the activity's UI and channel loaders. A single background AuthenticationThread loops on the
 * shared status field: on INITIAL or ERROR it tries, in order, an update check, a session start, a
 * hardware register and an activation request; on WAITING it polls that request; on ACTIVE or
 * INACTIVE it re-checks the session; in every other state it sleeps until woken. Public entry
 * points and web-service callbacks change status through updateStatus and then call notify on the
 * authenticationThread reference, so the thread re-reads the status at once. A separate
 * DeviceActivationThread polls an activation hash on its own lock.
 */
package br.tv.ole.core.remote;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.R;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.MyDevice;
import br.tv.ole.core.loaders.ParameterLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class Authentication {

    public static final String TAG = "Authentication";
    public static final String SHARED_PREFERENCES_ID = "Authentication";

    /**
     * Hex strings of twelve digits that retrieveMacAddress treats as no address; values are
     * compared in upper case because they are built with %02X or upper-cased first.
     */
    public static final List<String> INVALID_MAC_ADDRESS = Arrays.asList("000000000000", "020000000000");

    private final MainActivityAbstract mainActivity;
    private final ParameterLoader parameterLoader;

    /**
     * Drives the AuthenticationThread switch: INITIAL and ERROR register, WAITING polls a request,
     * ACTIVE and INACTIVE re-check the session, and UPDATING, LOADING, STOPPED and SUSPEND park
     * the thread until notified.
     */
    public enum AuthenticationStatus {INITIAL, UPDATING, ERROR, WAITING, LOADING, ACTIVE, INACTIVE, STOPPED, SUSPEND}

    /**
     * Holds the running loop thread and is also the monitor for every wait, notify and status
     * change in this class, so status updates and wake-ups must happen while holding it.
     */
    private final AtomicReference<AuthenticationThread> authenticationThread = new AtomicReference<>();
    /**
     * Holds the activation polling thread; the reference object is the lock that makes
     * getDeviceActivationHash and stopDeviceActivationCheck mutually exclusive.
     */
    private final AtomicReference<DeviceActivationThread> deviceActivationThread = new AtomicReference<>();

    /**
     * First three characters of the package versionName, sent with every registration and update
     * request.
     */
    private final String releaseId;
    private final long versionCode;
    private final String versionName;
    public final String deviceBrand;
    public final String deviceModel;
    public final String cpuSerialNumber;
    public final String macAddress;
    final String signatureHash;

    /**
     * Package URL taken from the last update offer; startUpdate does nothing while it is null.
     */
    private String updateUrl;
    /**
     * Set by serviceDeviceSessionRequest and polled by serviceDeviceSessionRequestCheck while the
     * status is WAITING.
     */
    private String requestId;
    /**
     * Both come from updateSession and are handed to the channel and message loaders whenever
     * updateStatus is called with ACTIVE, so they must be set before that call.
     */
    private String channelsHash;
    private int messageLogId;

    private boolean showAccountInfo;
    private boolean hasVod;
    private String accountName;
    private String username;
    private boolean hasHardwareAuthentication;

    public enum VendorIdentity {DEFAULT, VENDOR}
    private VendorIdentity identity = VendorIdentity.DEFAULT;

    public enum UiType {BASIC, ADVANCED}
    private UiType uiType = UiType.ADVANCED;

    /**
     * Time in milliseconds of the last update offer the user put off; -1 means never, which lets
     * the next update offer through without the interval check.
     */
    private long lastUpdateNotification = -1;
    private boolean forceUpdate;

    /**
     * Null until start() runs; read by the loop thread on every iteration and written only through
     * updateStatus.
     */
    private AuthenticationStatus status;

    /**
     * Gathers fixed device and package facts once: version data from PackageManager, brand and
     * model from Build, the CPU serial from /proc/cpuinfo, a MAC address and a signing-certificate
     * hash. If the package lookup fails, releaseId becomes "" and versionCode 0.
     */
    public Authentication(MainActivityAbstract mainActivity) {
        this.mainActivity = mainActivity;
        this.parameterLoader = mainActivity.getParameterLoader();
        String versionNameTmp = "";
        long versionCodeTmp = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        if (packageInfo != null) {
            // Assumes versionName has at least three characters; for example "2.5.1" gives
            // releaseId "2.5".
            this.releaseId = packageInfo.versionName.substring(0, 3);
            // getLongVersionCode exists only from API 28; older releases read the int versionCode
            // field, which is widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                versionCodeTmp = packageInfo.getLongVersionCode();
            else
                versionCodeTmp = packageInfo.versionCode;
            this.versionCode = versionCodeTmp;
            versionNameTmp = packageInfo.versionName;
        } else {
            this.releaseId = "";
            this.versionCode = 0L;
        }
        this.versionName = versionNameTmp;
        this.deviceBrand = Build.BRAND;
        this.deviceModel = Build.MODEL;
        this.cpuSerialNumber = getCPUSerialNumber();
        this.macAddress = retrieveMacAddress();
        this.signatureHash = buildSignatureHash();
        Log.i(TAG, "deviceBrand = " + deviceBrand);
        Log.i(TAG, "deviceModel = " + deviceModel);
        Log.i(TAG, "cpuSerialNumber = " + cpuSerialNumber);
        Log.i(TAG, "macAddress = " + macAddress);
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    /**
     * Safe to call repeatedly: the first call creates and starts the loop thread, later calls only
     * wake it. A null, STOPPED or SUSPEND status is reset to INITIAL first, so the thread's switch
     * never sees null and a parked thread resumes registering.
     */
    public void start() {
        Log.i(TAG, "start()");
        Log.i(TAG, "deviceId = " + getDeviceId());
        synchronized (authenticationThread) {
            if (status == null || AuthenticationStatus.STOPPED.equals(status) || AuthenticationStatus.SUSPEND.equals(status))
                updateStatus(AuthenticationStatus.INITIAL);
            if (authenticationThread.get() == null) {
                authenticationThread.set(new AuthenticationThread(this));
                authenticationThread.get().start();
            } else
                authenticationThread.notify();
        }
    }

    /**
     * The thread sees active false only when it next tests the loop condition, so it finishes any
     * web call in progress before exiting; clearing the reference lets a later start() create a
     * fresh thread.
     */
    public void stop() {
        Log.i(TAG, "stop()");
        synchronized (authenticationThread) {
            if (authenticationThread.get() != null) {
                authenticationThread.get().active = false;
                authenticationThread.notify();
                authenticationThread.set(null);
            }
        }
    }

    /**
     * Returns true only when the status was SUSPEND, in which case start() turns it into INITIAL
     * and wakes the thread; any other status is left untouched.
     */
    public boolean wakeup() {
        synchronized (authenticationThread) {
            if (AuthenticationStatus.SUSPEND.equals(status)) {
                Log.i(TAG, "wakeup()");
                start();
                return true;
            } else
                return false;
        }
    }

    /**
     * SUSPEND makes the loop thread wait with no timeout; only wakeup() or start() brings it back.
     */
    public void suspend() {
        Log.i(TAG, "suspend()");
        synchronized (authenticationThread) {
            updateStatus(AuthenticationStatus.SUSPEND);
            authenticationThread.notify();
        }
    }

    /**
     * Central state transition that also drives the channel and message loaders and tells the
     * activity. Passing null or the current status fires no change callback, although ACTIVE still
     * refreshes the loaders.
     */
    private void updateStatus(AuthenticationStatus status) {
        // ACTIVE is accepted only from ACTIVE or LOADING; from any other state it becomes LOADING
        // first. For example INACTIVE then ACTIVE yields LOADING, a full channel reload with true,
        // and ACTIVE only after notifyLoaded().
        if (AuthenticationStatus.ACTIVE.equals(status) && !AuthenticationStatus.ACTIVE.equals(this.status) && !AuthenticationStatus.LOADING.equals(this.status))
            status = AuthenticationStatus.LOADING;
        // Runs on every ACTIVE call, including repeats while already ACTIVE, so each successful
        // session check refreshes channels with the non-forced flag and messages from
        // messageLogId.
        if (AuthenticationStatus.ACTIVE.equals(status)) {
            mainActivity.getChannelLoader().update(channelsHash, false);
            mainActivity.getMessageLoader().update(messageLogId);
        }
        // The program updater runs only while ACTIVE and is stopped on any other status change;
        // the activity callback fires once per real change.
        if (status != null && !status.equals(this.status)) {
            this.status = status;
            if (status.equals(AuthenticationStatus.ACTIVE))
                mainActivity.getChannelLoader().startProgramUpdater();
            else
                mainActivity.getChannelLoader().stopProgramUpdater();
            mainActivity.onAuthenticationStatusChanged(status);
            // Entering LOADING starts the channel load with the flag true; its completion is
            // expected to arrive through notifyLoaded().
            if (AuthenticationStatus.LOADING.equals(status))
                mainActivity.getChannelLoader().update(channelsHash, true);
        }
    }

    /**
     * Completes the LOADING to ACTIVE step; ignored when the thread is stopped or the status has
     * already moved on, so a late load result cannot reactivate a stopped session.
     */
    public void notifyLoaded() {
        synchronized (authenticationThread) {
            if (authenticationThread.get() != null && AuthenticationStatus.LOADING.equals(status)) {
                updateStatus(AuthenticationStatus.ACTIVE);
                authenticationThread.notify();
            }
        }
    }

    /**
     * Read from the parameter store under SHARED_PREFERENCES_ID, so it survives restarts;
     * serviceDeviceSessionStart1 treats null as not registered.
     */
    public String getDeviceId() {
        return parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "deviceId");
    }

    private void setDeviceId(String deviceId) {
        Log.i(TAG, "setDeviceId(" + deviceId + ")");
        parameterLoader.setValue(SHARED_PREFERENCES_ID, "deviceId", deviceId);
    }

    boolean sim = false;
    public String getToken() {
        if (sim) {
            return parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "token");
        } else {
            sim = true;
            return "abc";
        }
    }

    /**
     * Compares the server's logo hash with the stored one and acts only on a change. An empty hash
     * removes the logo file synchronously; a non-empty one downloads on a new thread.
     */
    private void setPartnerLogoHash(String hash) {
        if (mainActivity.hasPartnerLogo()) {
            // The JSON text "null" is treated the same as a missing value.
            if (hash == null || hash.equals("null"))
                hash = "";
            // The stored hash is updated only after a successful download or delete, so a failed
            // download is retried on the next session update because the hashes still differ.
            if (!hash.equals(parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "partnerLogoHash"))) {
                final File partnerLogoFile = new File(mainActivity.getFilesDir(), Config.PARTNER_LOGO_NAME);
                if (hash.isEmpty()) {
                    // The stored hash is cleared only when the file is gone afterwards; if
                    // delete() fails nothing changes and the next update tries again.
                    if (!partnerLogoFile.exists() || partnerLogoFile.delete()) {
                        parameterLoader.setValue(SHARED_PREFERENCES_ID, "partnerLogoHash", "");
                        mainActivity.updatePartnerLogo();
                    }
                } else {
                    final String finalHash = hash;
                    new Thread(() -> getPartnerLogo(finalHash, partnerLogoFile), "PartnerLogoThread").start();
                }
            }
        }
    }

    /**
     * Runs on its own thread. It authenticates with the license id, device id and token headers
     * and writes the body over the logo file only on HTTP 200; any other code or an IOException
     * leaves the stored hash and the UI unchanged.
     */
    private void getPartnerLogo(String hash, File file) {
        HttpURLConnection httpURLConnection;
        try {
            URL url = new URL(Config.getServerURL()+Config.getWebServicePartnerGetLogo());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty(Config.getWebServiceHeaderLicense(), Config.getLicenseId());
            httpURLConnection.setRequestProperty(Config.getWebServiceHeaderDevice(), getDeviceId());
            httpURLConnection.setRequestProperty(Config.getWebServiceHeaderToken(), getToken());
            httpURLConnection.setConnectTimeout(Config.CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(Config.READ_TIMEOUT);
            Log.i(TAG, "getPartnerLogo(" + hash + ") " + url + " " + httpURLConnection.getResponseCode());
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpURLConnection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // Copies the body in 8 KB chunks; read returns -1 at end of stream.
                byte[] buff = new byte[8 * 1024];
                int len;
                while ((len = inputStream.read(buff, 0, buff.length)) != -1)
                    fileOutputStream.write(buff, 0, len);
                inputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
                // Stored only after the file is fully written and closed, then the activity
                // reloads the logo.
                parameterLoader.setValue(SHARED_PREFERENCES_ID, "partnerLogoHash", hash);
                mainActivity.updatePartnerLogo();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as setPartnerLogoHash for the background image, except that an empty string is
     * also normalised here.
     */
    private void setPartnerBackgroundHash(String hash) {
        if (mainActivity.hasPartnerBackground()) {
            if (hash == null || hash.isEmpty() || hash.equals("null"))
                hash = "";
            if (!hash.equals(parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "partnerBackgroundHash"))) {
                final File partnerBackgroundFile = new File(mainActivity.getFilesDir(), Config.PARTNER_BACKGROUND_NAME);
                if (hash.isEmpty()) {
                    if (!partnerBackgroundFile.exists() || partnerBackgroundFile.delete()) {
                        parameterLoader.setValue(SHARED_PREFERENCES_ID, "partnerBackgroundHash", "");
                        mainActivity.updatePartnerBackground();
                    }
                } else {
                    final String finalHash = hash;
                    new Thread(() -> getPartnerBackground(finalHash, partnerBackgroundFile), "PartnerBackgroundThread").start();
                }
            }
        }
    }

    /**
     * Unlike the logo download, this catches any Exception, removes a partial file and always asks
     * the activity to refresh the background, even after a non-200 reply.
     */
    private void getPartnerBackground(String hash, File file) {
        HttpURLConnection httpURLConnection;
        try {
            URL url = new URL(Config.getServerURL()+"partner_get_background");
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty(Config.getWebServiceHeaderLicense(), Config.getLicenseId());
            httpURLConnection.setRequestProperty(Config.getWebServiceHeaderDevice(), getDeviceId());
            httpURLConnection.setRequestProperty(Config.getWebServiceHeaderToken(), getToken());
            httpURLConnection.setConnectTimeout(Config.CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(Config.READ_TIMEOUT);
            Log.i(TAG, "getPartnerBackground(" + hash + ") " + url + " " + httpURLConnection.getResponseCode());
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpURLConnection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] buff = new byte[8 * 1024];
                int len;
                while ((len = inputStream.read(buff, 0, buff.length)) != -1)
                    fileOutputStream.write(buff, 0, len);
                inputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
                parameterLoader.setValue(SHARED_PREFERENCES_ID, "partnerBackgroundHash", hash);
            }
        } catch (Exception e) {
            // Deleting the partially written file means the refresh below shows no background
            // rather than a truncated image.
            file.delete();
            e.printStackTrace();
        }
        mainActivity.updatePartnerBackground();
    }

    public String getPartnerTextColor() {
        return parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "partnerTextColor", "");
    }

    /**
     * Null or "null" becomes "", and the activity is told only when the stored value actually
     * changes.
     */
    private void setPartnerTextColor(String textColor) {
        if (textColor == null || textColor.equals("null"))
            textColor = "";
        if (!textColor.equals(parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "partnerTextColor"))) {
            parameterLoader.setValue(SHARED_PREFERENCES_ID, "partnerTextColor", textColor);
            mainActivity.updatePartnerTextColor();
        }
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * macAddress is either null or exactly twelve hex digits from retrieveMacAddress, so the three
     * substrings cannot go out of range; "001122334455" becomes "0011.2233.4455".
     */
    public String getMacAddress() { //eg: 0011.2233.4455
        if (macAddress != null)
            return macAddress.substring(0, 4) + "." + macAddress.substring(4, 8) + "." + macAddress.substring(8, 12);
        else
            return "";
    }

    public boolean hasHardwareAuthentication() {
        return hasHardwareAuthentication;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * A null or "null" value keeps the previous name, but the activity is updated either way.
     */
    private void setAccountName(String accountName) {
        if (accountName != null && !accountName.equals("null"))
            this.accountName = accountName;
        mainActivity.updateAccountName(this.accountName);
    }

    public boolean hasVod() {
        return hasVod;
    }

    public boolean hasVendorIdentity() {
        return identity == VendorIdentity.VENDOR;
    }

    public boolean isAdvancedUi() {
        return uiType == UiType.ADVANCED;
    }

    /**
     * Both conditions are needed: the server flag showAccountInfo and the ADVANCED UI.
     */
    public boolean showMessages() {
        return showAccountInfo && uiType == Authentication.UiType.ADVANCED;
    }

    public boolean getShowAccountInfo() {
        return showAccountInfo;
    }

    public boolean hasUsername() {
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Ignores null, "null" and empty values, so once a username is set it is never cleared by
     * later sessions.
     */
    private void setUsername(String username) {
        if (username != null && !username.equals("null") && !username.isEmpty())
            this.username = username;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Sets UPDATING under the lock so the loop thread parks indefinitely before the activity
     * begins the download.
     */
    public void startUpdate() {
        if (updateUrl != null) {
            synchronized (authenticationThread) {
                updateStatus(AuthenticationStatus.UPDATING);
                authenticationThread.notify();
            }
            mainActivity.startUpdate();
        }
    }

    /**
     * Records the refusal time and returns to INITIAL; serviceCheckUpdate and updateSession then
     * skip non-forced offers until Config.UPDATE_NOTIFICATION_INTERVAL has passed since this
     * moment.
     */
    public void updateLater() {
        lastUpdateNotification = System.currentTimeMillis();
        synchronized (authenticationThread) {
            updateStatus(AuthenticationStatus.INITIAL);
            authenticationThread.notify();
        }
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    /**
     * Returns true only when an update was started, which ends the INITIAL chain for this
     * iteration. Connection failures, a null reply and malformed JSON all become
     * ConnectionErrorException so the loop waits 3 seconds and retries.
     */
    private boolean serviceCheckUpdate() throws ConnectionErrorException {
        Log.i(TAG, "serviceCheckUpdate");
        WebServiceExecutor.WebService webService = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceCheckUpdate())
                .addData("releaseId", releaseId)
                .addData("versionCode", versionCode)
                .addData("macAddress", macAddress);
        JSONObject data = webService.getResponse();
        if (webService.getConnectionError())
            throw new ConnectionErrorException();
        else if (data == null)
            throw new ConnectionErrorException("Web service response is null");
        try {
            if ("success".equals(data.getString("status"))) {
                data = data.getJSONObject("data");
                Log.i(TAG, "BuildConfig.DEBUG: false");
                // A forced update always passes; a non-forced one passes when no refusal is
                // recorded or the interval has elapsed. For example with the refusal at time T, an
                // optional offer before T plus the interval is ignored and the chain moves on to
                // session start.
                if (data.getBoolean("update") && (data.getBoolean("forceUpdate") || lastUpdateNotification == -1 || System.currentTimeMillis() - lastUpdateNotification > Config.UPDATE_NOTIFICATION_INTERVAL)) {
                    forceUpdate = data.getBoolean("forceUpdate");
                    updateUrl = data.getString("packageURL");
                    startUpdate();
                    return true;
                }
            }
        } catch (JSONException e) {
            throw new ConnectionErrorException(e.getMessage());
        }
        return false;
    }

    /**
     * Step 2 runs only when step 1 obtained a token; false from either sends the caller on to
     * hardware registration.
     */
    private boolean serviceDeviceSessionStart() throws ConnectionErrorException {
        return serviceDeviceSessionStart1() && serviceDeviceSessionStart2();
    }

    /**
     * Returns false when there is no stored device id, on HTTP 401 or on server errorCode 400;
     * success stores the new token.
     */
    private boolean serviceDeviceSessionStart1() throws ConnectionErrorException {
        if (getDeviceId() == null)
            return false;
        WebServiceExecutor.WebService webService = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionStart())
                .addData("step", 1)
                .addData("token", getToken());
        JSONObject data = webService.getResponse();
        // The 401 check comes before the connection-error check, so an unauthorised reply is not
        // treated as a connection failure.
        if (webService.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
            return false;
        if (webService.getConnectionError())
            throw new ConnectionErrorException();
        if (data != null)
            try {
                if ("success".equals(data.getString("status"))) {
                    parameterLoader.setValue(SHARED_PREFERENCES_ID, "token", data.getJSONObject("data").getString("token"));
                    return true;
                } else if ("error".equals(data.getString("status")))
                    if (data.getInt("errorCode") == 300) {
                        // errorCode 300 makes it wait up to 5 seconds on the shared lock, so any
                        // notify ends the wait early, then retry step 1 recursively with no retry
                        // limit.
                        synchronized (authenticationThread) {
                            try {
                                authenticationThread.wait(5000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        return serviceDeviceSessionStart1();
                    } else if (data.getInt("errorCode") == 400)
                        return false;
            } catch (JSONException e) {
                throw new ConnectionErrorException(e.getMessage());
            }
        // Reached for a null body, an unknown status or any other errorCode, which the loop treats
        // as a connection failure.
        throw new ConnectionErrorException();
    }

    /**
     * Sends the token from step 1 with version data; a success reply is applied through
     * updateSession, which sets ACTIVE or INACTIVE.
     */
    private boolean serviceDeviceSessionStart2() throws ConnectionErrorException {
        WebServiceExecutor.WebService webService = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionStart())
                .addData("step", 2)
                .addData("token", getToken())
                .addData("releaseId", releaseId)
                .addData("versionCode", versionCode)
                .addData("apiLevel", Build.VERSION.SDK_INT);
        JSONObject data = webService.getResponse();
        if (webService.getConnectionError())
            throw new ConnectionErrorException();
        try {
            if (data != null && "success".equals(data.getString("status"))) {
                updateSession(data.getJSONObject("data"));
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ConnectionErrorException(e.getMessage());
        }
        return false;
    }

    /**
     * Applies a session payload from any successful registration or check. Every field read with
     * getString, getInt or getBoolean is required, and a missing one throws JSONException before
     * the status update at the end; identity and ui must name exact enum constants.
     */
    private void updateSession(JSONObject data) throws JSONException {
        if (data.has("deviceId"))
            setDeviceId(data.getString("deviceId"));
        if (data.has("token"))
            parameterLoader.setValue(SHARED_PREFERENCES_ID, "token", data.getString("token"));
        // Same gating as serviceCheckUpdate, but optBoolean makes the update key optional here.
        if (data.optBoolean("update") && (data.getBoolean("forceUpdate") || lastUpdateNotification == -1 || System.currentTimeMillis() - lastUpdateNotification > Config.UPDATE_NOTIFICATION_INTERVAL)) {
            forceUpdate = data.getBoolean("forceUpdate");
            updateUrl = data.getString("packageURL");
            // Outside ACTIVE, or when forced, the update starts immediately; while ACTIVE an
            // optional update only asks the activity, and the notification time is stamped so it
            // is not repeated within the interval.
            if (forceUpdate || !AuthenticationStatus.ACTIVE.equals(status))
                startUpdate();
            else if (lastUpdateNotification == -1 || System.currentTimeMillis() - lastUpdateNotification > Config.UPDATE_NOTIFICATION_INTERVAL) {
                lastUpdateNotification = System.currentTimeMillis();
                mainActivity.onUpdateAvailable();
            }
        }
        setPartnerLogoHash(data.getString("partnerLogoHash"));
        setPartnerBackgroundHash(data.getString("partnerBackgroundHash"));
        setPartnerTextColor(data.getString("partnerTextColor"));
        setAccountName(data.getString("accountName"));
        setUsername(data.getString("username"));
        hasVod = data.optBoolean("hasVod", false);
        // Set before the status update below, because updateStatus(ACTIVE) passes these values to
        // the loaders.
        channelsHash = data.getString("channelsHash");
        messageLogId = data.getInt("messageLogId");
        showAccountInfo = data.getBoolean("showAccountInfo");
        hasHardwareAuthentication = data.getBoolean("hasHardwareAuthentication");
        identity = VendorIdentity.valueOf(data.getString("identity"));
        uiType = UiType.valueOf(data.getString("ui"));
        mainActivity.onIdentityChanged();
        mainActivity.onUiChanged(uiType);
        mainActivity.updateUiOptions(accountName, showAccountInfo, hasVod);
        // accountStatus chooses ACTIVE or INACTIVE; ACTIVE from a non-active state first passes
        // through LOADING.
        synchronized (authenticationThread) {
            if (data.getBoolean("accountStatus"))
                updateStatus(AuthenticationStatus.ACTIVE);
            else
                updateStatus(AuthenticationStatus.INACTIVE);
            authenticationThread.notify();
        }
        // suspendModeIdleTime is read only when showIdleMessage is true.
        if (data.getBoolean("showIdleMessage"))
            mainActivity.checkIdle(data.getInt("suspendModeIdleTime"));
    }

    /**
     * Returns true only for code 200, which makes the loop thread sleep up to 15 minutes. Any
     * other code in a success reply drops the registration and returns to INITIAL so the thread
     * starts registering again.
     */
    private boolean serviceDeviceSessionCheck() throws ConnectionErrorException {
        WebServiceExecutor.WebService webService = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionCheck())
                .addData("releaseId", releaseId)
                .addData("versionCode", versionCode)
                .addData("apiLevel", Build.VERSION.SDK_INT);
        JSONObject data = webService.getResponse();
        if (webService.getConnectionError())
            throw new ConnectionErrorException();
        else if (data == null)
            throw new ConnectionErrorException("Web service response is null");
        try {
            if ("success".equals(data.getString("status")))
                if (data.getInt("code") == 200) {
                    data = data.getJSONObject("data");
                    updateSession(data);
                    return true;
                } else {
                    // Clearing the device id makes the next serviceDeviceSessionStart1 return
                    // false at once, and the empty logo hash deletes the stored logo.
                    setDeviceId(null);
                    setPartnerLogoHash("");
                    synchronized (authenticationThread) {
                        updateStatus(AuthenticationStatus.INITIAL);
                        authenticationThread.notify();
                    }
                }
        } catch (JSONException e) {
            throw new ConnectionErrorException(e.getMessage());
        }
        return false;
    }

    /**
     * Needs a MAC address; without one it returns false and the loop falls through to
     * serviceDeviceSessionRequest.
     */
    private boolean serviceDeviceSessionHardwareRegister() throws ConnectionErrorException {
        if (macAddress == null)
            return false;
        WebServiceExecutor.WebService webService = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionHardwareRegister())
                .addData("releaseId", releaseId)
                .addData("versionCode", versionCode)
                .addData("apiLevel", Build.VERSION.SDK_INT)
                .addData("macAddress", macAddress)
                .addData("cpuSerialNumber", cpuSerialNumber)
                .addData("deviceBrand", deviceBrand)
                .addData("deviceModel", deviceModel);
        JSONObject data = webService.getResponse();
        if (webService.getConnectionError())
            throw new ConnectionErrorException();
        else if (data == null)
            throw new ConnectionErrorException("Web service response is null");
        try {
            if ("success".equals(data.getString("status"))) {
                // User data is reset before the new session is applied, so nothing from a previous
                // account carries over.
                mainActivity.resetUserData();
                data = data.getJSONObject("data");
                updateSession(data);
                return true;
            }
        } catch (JSONException e) {
            throw new ConnectionErrorException(e.getMessage());
        }
        return false;
    }

    /**
     * While ACTIVE, the hash is sent as a requestId with no reply handling; otherwise this device
     * is registered against the hash and the reply arrives asynchronously in the callback below.
     */
    public void serviceDeviceSessionActivationRegister(String hash) {
        Log.i(TAG, "serviceDeviceSessionActivationRegister: " + status);
        if (AuthenticationStatus.ACTIVE.equals(status)) {
            mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionRequestActivate())
                    .addData("requestId", hash)
                    .execute();
        } else {
            mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionActivationRegister())
                    .addData("hash", hash)
                    .addData("releaseId", releaseId)
                    .addData("versionCode", versionCode)
                    .addData("apiLevel", Build.VERSION.SDK_INT)
                    .addData("macAddress", macAddress)
                    .addData("cpuSerialNumber", cpuSerialNumber)
                    .addData("deviceBrand", deviceBrand)
                    .addData("deviceModel", deviceModel)
                    .execute(this::serviceDeviceSessionActivationRegister);
        }
    }

    /**
     * A null body, a non-success status or bad JSON each reports
     * onDeviceSessionActivationRegisterError; success resets user data and applies the session.
     */
    private void serviceDeviceSessionActivationRegister(WebServiceExecutor.WebService webService, JSONObject data) {
        if (data != null) {
            try {
                if ("success".equals(data.getString("status"))) {
                    mainActivity.resetUserData();
                    data = data.getJSONObject("data");
                    updateSession(data);
                } else
                    mainActivity.onDeviceSessionActivationRegisterError();
            } catch (JSONException e) {
                e.printStackTrace();
                mainActivity.onDeviceSessionActivationRegisterError();
            }
        } else
            mainActivity.onDeviceSessionActivationRegisterError();
    }

    /**
     * Sends the credentials with the device facts; the reply is handled asynchronously by the
     * overload below.
     */
    public void serviceDeviceSessionPasswordRegister(String username, String password) {
        mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionPasswordRegister())
                .addData("releaseId", releaseId)
                .addData("versionCode", versionCode)
                .addData("apiLevel", Build.VERSION.SDK_INT)
                .addData("macAddress", macAddress)
                .addData("cpuSerialNumber", cpuSerialNumber)
                .addData("deviceBrand", deviceBrand)
                .addData("deviceModel", deviceModel)
                .addData("username", username)
                .addData("password", password)
                .execute(this::serviceDeviceSessionPasswordRegister);
    }

    /**
     * Dispatches on the reply code: 200 applies a new session, 500 builds a device list for the
     * activity, any other code is passed on as is, and a failed or unparsable reply reports code
     * 0.
     */
    private void serviceDeviceSessionPasswordRegister(WebServiceExecutor.WebService webService, JSONObject data) {
        try {
            if (data != null && "success".equals(data.getString("status")))
                switch (data.getInt("code")) {
                    case 200:
                        mainActivity.resetUserData();
                        data = data.getJSONObject("data");
                        updateSession(data);
                        break;
                    case 500:
                        List<MyDevice> myDevices = new ArrayList<>();
                        // The records array is read from the top-level reply, not from its data
                        // object.
                        JSONArray jsonDevices = data.getJSONArray("records");
                        for (int i = 0; i < jsonDevices.length(); i++) {
                            JSONObject jsonDevice = jsonDevices.getJSONObject(i);
                            myDevices.add(new MyDevice(jsonDevice.getString("id"),
                                    jsonDevice.getString("brand"),
                                    jsonDevice.getString("model"),
                                    jsonDevice.getString("macAddress"),
                                    new Date(jsonDevice.getLong("insertion")),
                                    jsonDevice.getBoolean("hasHardwareAuthentication")));
                        }
                        mainActivity.onDeviceSessionMaxDevicesError(myDevices);
                        break;
                    default:
                        mainActivity.onDeviceSessionPasswordRegisterError(data.getInt("code"));
                }
            else
                mainActivity.onDeviceSessionPasswordRegisterError(0);
        } catch (JSONException e) {
            e.printStackTrace();
            mainActivity.onDeviceSessionPasswordRegisterError(0);
        }
    }

    public void serviceAccountPasswordChange(String oldPassword, String newPassword) {
        mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceAccountPasswordChange())
                .addData("password", oldPassword)
                .addData("newPassword", newPassword)
                .execute(this::serviceAccountPasswordChange);
    }

    /**
     * Passes the server code on success and 0 for a null body, a non-success status or bad JSON,
     * so 0 always means the call itself failed.
     */
    private void serviceAccountPasswordChange(WebServiceExecutor.WebService webService, JSONObject data) {
        if (data != null) {
            try {
                if ("success".equals(data.getString("status")))
                    mainActivity.onAccountPasswordChange(data.getInt("code"));
                else
                    mainActivity.onAccountPasswordChange(0);
            } catch (JSONException e) {
                e.printStackTrace();
                mainActivity.onAccountPasswordChange(0);
            }
        } else
            mainActivity.onAccountPasswordChange(0);
    }

    public void serviceDeviceSessionLogout() {
        mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionLogout())
                .execute(this::serviceDeviceSessionLogout);
    }

    /**
     * Only a success reply resets user data and sends the loop back to INITIAL; failures are
     * ignored.
     */
    private void serviceDeviceSessionLogout(WebServiceExecutor.WebService webService, JSONObject data) {
        try {
            if (data != null && "success".equals(data.getString("status"))) {
                mainActivity.resetUserData();
                synchronized (authenticationThread) {
                    updateStatus(AuthenticationStatus.INITIAL);
                    authenticationThread.notify();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a pending registration request. On success it keeps requestId and switches to
     * WAITING; a non-success reply leaves the status as it was.
     */
    private void serviceDeviceSessionRequest() throws ConnectionErrorException {
        WebServiceExecutor.WebService webService = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionRequest())
                .addData("releaseId", releaseId)
                .addData("versionCode", versionCode)
                .addData("apiLevel", Build.VERSION.SDK_INT)
                .addData("macAddress", macAddress)
                .addData("cpuSerialNumber", cpuSerialNumber)
                .addData("deviceBrand", deviceBrand)
                .addData("deviceModel", deviceModel);
        JSONObject data = webService.getResponse();
        if (data == null)
            throw new ConnectionErrorException("Web service response is null");
        try {
            if ("success".equals(data.getString("status"))) {
                requestId = data.getJSONObject("data").getString("requestId");
                synchronized (authenticationThread) {
                    updateStatus(AuthenticationStatus.WAITING);
                    authenticationThread.notify();
                }
            }
        } catch (JSONException e) {
            throw new ConnectionErrorException(e.getMessage());
        }
    }

    /**
     * Polled every 10 seconds from WAITING. Code 200 resets user data and applies the session; 401
     * sets STOPPED, which parks the thread until start(); any other code or bad JSON keeps
     * WAITING.
     */
    private void serviceDeviceSessionRequestCheck() {
        Log.i(TAG, "serviceDeviceSessionRequestCheck");
        JSONObject data = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionRequestCheck())
                .addData("requestId", requestId)
                .getResponse();
        if (data != null)
            try {
                if ("success".equals(data.getString("status")))
                    if (data.getInt("code") == 200) {
                        mainActivity.resetUserData();
                        data = data.getJSONObject("data");
                        updateSession(data);
                    } else if (data.getInt("code") == 401) {
                        synchronized (authenticationThread) {
                            updateStatus(AuthenticationStatus.STOPPED);
                            authenticationThread.notify();
                        }
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Sends the kill request with credentials and discards the reply.
     */
    public void deviceSessionKill(String deviceId, String username, String password) {
        mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionKill())
                .addData("username", username)
                .addData("password", password)
                .addData("deviceId", deviceId)
                .getResponse();
    }

    /**
     * Returns true only for a reply whose status is "success"; null bodies and bad JSON give
     * false.
     */
    public boolean deviceSessionKill(String deviceId) {
        JSONObject data = mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionKill())
                .addData("deviceId", deviceId)
                .getResponse();
        if (data != null)
            try {
                return "success".equals(data.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        else
            return false;
    }

    /**
     * Fetches an activation hash, hands it to the activity, then polls its state every 3 seconds
     * until it is activated, expired or the thread is stopped.
     */
    private static class DeviceActivationThread extends Thread {

        private final Authentication authentication;
        /**
         * Cleared by stopDeviceActivationCheck or by a final reply; it is tested after each wait,
         * so a stop takes effect before the next poll.
         */
        private boolean active = true;
        private String hash;

        private DeviceActivationThread(Authentication authentication) {
            this.authentication = authentication;
        }

        @Override
        public void run() {
            // Only code 200 in a success reply yields a hash; other codes show
            // no_devices_available, and a null, failed or unparsable reply shows loading_error,
            // ending the thread before polling starts.
            JSONObject data = authentication.mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionActivationRequest()).getResponse();
            if (data != null) {
                try {
                    if ("success".equals(data.getString("status")))
                        if (data.getInt("code") == 200) {
                            hash = data.getJSONObject("data").getString("hash");
                            authentication.mainActivity.deviceActivationHashUpdated(hash);
                        } else {
                            authentication.mainActivity.deviceActivationMessage(R.string.no_devices_available);
                            return;
                        }
                    else {
                        authentication.mainActivity.deviceActivationMessage(R.string.loading_error);
                        return;
                    }
                } catch (JSONException e) {
                    authentication.mainActivity.deviceActivationMessage(R.string.loading_error);
                    return;
                }
                // The wait is on this thread object, the same monitor stopDeviceActivationCheck
                // notifies, so stopping ends the 3-second wait at once.
                do {
                    try {
                        synchronized (this) {
                            wait(3000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Code 300 reports the hash as activated and 400 as expired; either ends the
                    // loop. Other codes, null replies and bad JSON keep polling.
                    if (active) {
                        data = authentication.mainActivity.getWebServiceExecutor().getWebService(Config.getWebServiceDeviceSessionActivationCheck())
                                .addData("hash", hash)
                                .getResponse();
                        if (data != null)
                            try {
                                if ("success".equals(data.getString("status")))
                                    if (data.getInt("code") == 300) {
                                        active = false;
                                        authentication.mainActivity.deviceActivationHashActivated(hash);
                                    } else if (data.getInt("code") == 400) {
                                        active = false;
                                        authentication.mainActivity.deviceActivationHashExpired(hash);
                                    }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                } while (active);
            } else
                authentication.mainActivity.deviceActivationMessage(R.string.loading_error);
        }

    }

    /**
     * Starts polling only when no thread is held. A thread that ended on its own stays referenced
     * until stopDeviceActivationCheck clears it, so stop must be called before a new hash can be
     * fetched.
     */
    public void getDeviceActivationHash() {
        synchronized (deviceActivationThread) {
            if (deviceActivationThread.get() == null) {
                deviceActivationThread.set(new DeviceActivationThread(this));
                deviceActivationThread.get().start();
            }
        }
    }

    public void stopDeviceActivationCheck() {
        synchronized (deviceActivationThread) {
            if (deviceActivationThread.get() != null) {
                deviceActivationThread.get().active = false;
                // notify needs the thread object's own monitor, which is why it is locked
                // separately inside the outer lock.
                synchronized (deviceActivationThread.get()) {
                    deviceActivationThread.get().notify();
                }
                deviceActivationThread.set(null);
            }
        }
    }

    /**
     * Checked failure the loop thread catches to wait 3 seconds and retry the same state.
     */
    private static class ConnectionErrorException extends Exception {

        private ConnectionErrorException() {
        }

        private ConnectionErrorException(String message) {
            super(message);
        }

    }

    /**
     * Only on API 28 and later, and only when the APK has exactly one signer, the certificate
     * bytes are hashed with SHA and Base64-encoded; every other case returns "".
     */
    private String buildSignatureHash() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo.signingInfo.getApkContentsSigners().length == 1) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(packageInfo.signingInfo.getApkContentsSigners()[0].toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.DEFAULT);
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | NoSuchFieldError e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the value of the first /proc/cpuinfo line of the form "serial : value", ignoring
     * case and surrounding blanks, for example "Serial : 12ab34cd" gives "12ab34cd"; a missing
     * file or no such line gives "".
     */
    private String getCPUSerialNumber() {
        String serialNumber = "";
        try {
            Pattern serialPattern = Pattern.compile("^\\s*serial\\s*:\\s*(\\S+)\\s*$", Pattern.CASE_INSENSITIVE);
            try (Scanner scanner = new Scanner(new File("/proc/cpuinfo"))) {
                while (scanner.hasNextLine()) {
                    Matcher matcher = serialPattern.matcher(scanner.nextLine());
                    if (matcher.find()) {
                        serialNumber = matcher.group(1);
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return serialNumber;
    }

    /**
     * Prefers the eth0 interface, then wlan0, then the Wi-Fi service; returns null when none
     * yields twelve valid hex digits or any exception occurs.
     */
    private String retrieveMacAddress() {
        String macAddress = null;
        try {
            NetworkInterface network = NetworkInterface.getByName("eth0");
            if (network == null)
                network = NetworkInterface.getByName("wlan0");
            byte[] raw = network != null ? network.getHardwareAddress() : null;
            if (raw != null) {
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two upper-case hex digits, so a six-byte address gives twelve
                // characters.
                for (byte b : raw)
                    sb.append(String.format("%02X", b));
                macAddress = sb.toString();
                // Lengths other than twelve and listed values are rejected, which sends control to
                // the Wi-Fi fallback.
                if (macAddress.length() != 12 || INVALID_MAC_ADDRESS.contains(macAddress))
                    macAddress = null;
            }
            if (macAddress == null) {
                WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                //noinspection deprecation
                String mac = wifiManager.getConnectionInfo().getMacAddress();
                if (mac != null) {
                    // Separators are stripped before the checks, for example "aa:bb:cc:dd:ee:ff"
                    // becomes "aabbccddeeff" and then "AABBCCDDEEFF".
                    mac = mac.replaceAll("[^0-9a-fA-F]", "");
                    if (mac.length() == 12 && !INVALID_MAC_ADDRESS.contains(mac))
                        macAddress = mac.toUpperCase(Locale.ROOT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    /**
     * Sends the loop back to full registration from INITIAL.
     */
    public void notifyAccountNotFound() {
        Log.i(TAG, "notifyAccountNotFound");
        synchronized (authenticationThread) {
            updateStatus(AuthenticationStatus.INITIAL);
            authenticationThread.notify();
        }
    }

    /**
     * INACTIVE keeps the thread re-checking the session through the ACTIVE/INACTIVE branch.
     */
    public void notifyAccountInactive() {
        Log.i(TAG, "notifyAccountInactive");
        synchronized (authenticationThread) {
            updateStatus(AuthenticationStatus.INACTIVE);
            authenticationThread.notify();
        }
    }

    /**
     * Wakes the thread without changing status; in ACTIVE this cuts the 15-minute wait short and
     * re-checks the session at once.
     */
    public void notifyChannelListChanged() {
        synchronized (authenticationThread) {
            authenticationThread.notify();
        }
    }

    /**
     * ERROR is handled like INITIAL, so the thread restarts the registration chain.
     */
    void notifyConnectionError() {
        Log.i(TAG, "notifyConnectionError");
        synchronized (authenticationThread) {
            updateStatus(AuthenticationStatus.ERROR);
            authenticationThread.notify();
        }
    }

    /**
     * Reads authentication.status on each iteration and picks an action; after each action it
     * loops at once unless the action waited on the shared lock.
     */
    private static class AuthenticationThread extends Thread {

        private final Authentication authentication;
        /**
         * Cleared only by stop(); the while condition is its only test outside the WAITING branch.
         */
        private boolean active = true;

        private AuthenticationThread(Authentication authentication) {
            super("AuthenticationThread");
            this.authentication = authentication;
        }

        @Override
        public void run() {
            Log.i(TAG, "AuthenticationThread started");
            while (active)
                switch (authentication.status) {
                    case INITIAL:
                    case ERROR:
                        // Short-circuit order: a started update stops the chain, then session
                        // start, then hardware register; only when all return false is a new
                        // activation request made.
                        try {
                            if (!authentication.serviceCheckUpdate() &&
                                    !authentication.serviceDeviceSessionStart() &&
                                    !authentication.serviceDeviceSessionHardwareRegister())
                                authentication.serviceDeviceSessionRequest();
                        } catch (ConnectionErrorException e) {
                            e.printStackTrace();
                            // Any connection failure waits 3 seconds before the status is read
                            // again; a notify ends the wait early.
                            synchronized (authentication.authenticationThread) {
                                try {
                                    authentication.authenticationThread.wait(3000);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        }
                        break;
                    // Sleeps up to 10 seconds between request polls, then skips the poll if stop()
                    // was called during the wait.
                    case WAITING:
                        synchronized (authentication.authenticationThread) {
                            try {
                                authentication.authenticationThread.wait(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (active)
                            authentication.serviceDeviceSessionRequestCheck();
                        break;
                    // A successful check sleeps up to 15 minutes (900000 ms); a false return loops
                    // again without waiting.
                    case ACTIVE:
                    case INACTIVE:
                        try {
                            if (authentication.serviceDeviceSessionCheck())
                                synchronized (authentication.authenticationThread) {
                                    try {
                                        authentication.authenticationThread.wait(900000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                        } catch (ConnectionErrorException e) {
                            e.printStackTrace();
                            synchronized (authentication.authenticationThread) {
                                try {
                                    authentication.authenticationThread.wait(3000);
                                } catch (InterruptedException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        }
                        break;
                    // These states need an outside event, so the thread waits with no timeout
                    // until a notify from start, stop, notifyLoaded or another status change.
                    case UPDATING:
                    case LOADING:
                    case STOPPED:
                    case SUSPEND:
                        synchronized (authentication.authenticationThread) {
                            try {
                                authentication.authenticationThread.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            Log.i(TAG, "AuthenticationThread stopped");
        }

    }

}
