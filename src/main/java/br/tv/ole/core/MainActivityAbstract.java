/*
 * Base activity that creates the app's core services in onCreate and exposes them through final
 * getters used by the fragments. onStart applies immersive full-screen flags, loads parameters and
 * then starts authentication, and registers a receiver for time ticks. onStop suspends
 * authentication and unregisters the receiver, except while the loadingScanner flag is set, which
 * keeps both alive across a scanner launch until the next onResume clears it. A default
 * uncaught-exception handler sends a crash report to the error web service and then exits the
 * process. UI type changes are applied on the main thread and passed on to the subclass and the
 * registered video fragment.
 */
package br.tv.ole.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.MyDevice;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.MessageLoader;
import br.tv.ole.core.loaders.ParameterLoader;
import br.tv.ole.core.persistence.DatabaseHelper;
import br.tv.ole.core.player.ParentalControl;
import br.tv.ole.core.remote.Authentication;
import br.tv.ole.core.remote.WebServiceExecutor;
import br.tv.ole.core.util.GlideModuleConfig;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class MainActivityAbstract extends AppCompatActivity {
    private static final String TAG = "MainActivityAbstract";
    /**
     * Starts as ADVANCED, so a first report of ADVANCED from onUiChanged changes nothing and shows
     * no toast.
     */
    private final AtomicReference<Authentication.UiType> uiType = new AtomicReference<>(Authentication.UiType.ADVANCED);
    private final Handler handler = new Handler();
    private DatabaseHelper databaseHelper;
    private ParameterLoader parameterLoader;
    private WebServiceExecutor webServiceExecutor;
    private Authentication authentication;
    private MessageLoader messageLoader;
    private ChannelLoader channelLoader;
    private ParentalControl parentalControl;
    /**
     * Wall-clock milliseconds of the last onStop that was not a scanner launch; it stays 0 until
     * the first such stop.
     */
    private long lastActivityStop = 0;
    private FragmentVideoAbstract fragmentVideo;
    private FragmentVodAbstract fragmentVod;

    /**
     * Set by setLoadingScanner and cleared in onResume; while it is true, onStop skips its
     * teardown and onStart skips registering the receiver.
     */
    private boolean loadingScanner = false;

    private void handleUncaughtException(Throwable e) {
        e.printStackTrace();

        String versionName = "";
        int versionCode = 0;
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }

        // releaseId carries only the first three characters of the version name, e.g. "2.7.1"
        // gives "2.7".
        if (info != null) {
            versionName = info.versionName.substring(0, 3);
            versionCode = info.versionCode;
        }

        StringBuilder report = new StringBuilder();
        // Walks the cause chain. Each throwable adds a "class: message" line and its stack frames,
        // and "Caused by: " comes before the next header, e.g. a RuntimeException wrapping an
        // IOException gives the RuntimeException and its frames, then "Caused by:
        // java.io.IOException: ...".
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            report.append(cause.getClass().getCanonicalName()).append(": ").append(cause.getMessage()).append('\n');
            for (StackTraceElement element : cause.getStackTrace()) {
                report.append(element.toString()).append('\n');
            }
            if (cause.getCause() != null) {
                report.append("Caused by: ");
            }
        }

        final int apiLevel = Build.VERSION.SDK_INT;
        final String finalVersionName = versionName.substring(0, 3);

        webServiceExecutor.getWebService(Config.getWebServiceError())
                .addData("macAddress", authentication.macAddress)
                .addData("cpuSerialNumber", authentication.cpuSerialNumber)
                .addData("deviceBrand", authentication.deviceBrand)
                .addData("deviceModel", authentication.deviceModel)
                .addData("apiLevel", apiLevel)
                .addData("versionCode", versionCode)
                .addData("releaseId", finalVersionName)
                .addData("content", report.toString())
                .getResponse();
        // Exit status 2 ends the process right after the report is sent, so the normal crash
        // handling does not run.
        System.exit(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Smallest Width: " + getResources().getConfiguration().smallestScreenWidthDp);

        GlideModuleConfig.configureGlide(this);

        // Set up crash reports
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handleUncaughtException(ex));

        // The getters below return null until these are created, so fragments attached to this
        // activity may use them only after onCreate.
        databaseHelper = DatabaseHelper.createInstance(this);
        parameterLoader = new ParameterLoader(this);
        webServiceExecutor = new WebServiceExecutor(this);
        authentication = new Authentication(this);
        messageLoader = new MessageLoader(this);
        channelLoader = new ChannelLoader(this);
        parentalControl = new ParentalControl(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Hides the status and navigation bars and lays content out behind them; sticky immersive
        // mode lets a swipe show the bars for a moment.
        final int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(visibility);

        // Authentication starts only in the callback after parameters have loaded, so it sees the
        // stored settings.
        parameterLoader.load(() -> authentication.start());

        // Fires every minute and when the clock or time zone changes. Registration here is paired
        // with unregistration in onStop, or in onDestroy while a scanner launch kept it
        // registered; back from the scanner it is still registered.
        final IntentFilter tickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        tickFilter.addAction(Intent.ACTION_TIME_CHANGED);
        tickFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        if (!loadingScanner)
            registerReceiver(tickReceiver, tickFilter);
        // Runs once at once, so the subclass is up to date without waiting up to a minute for the
        // first tick.
        timeTickAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here limits it to one trip out to the scanner and back.
        loadingScanner = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A stop caused by the scanner launch is not counted: the timestamp stays, the receiver
        // stays registered and authentication keeps running.
        if (!loadingScanner) {
            lastActivityStop = System.currentTimeMillis();
            unregisterReceiver(tickReceiver);
            authentication.suspend();
        }
    }

    /**
     * Must be called before leaving for the scanner, or the following onStop tears down as for a
     * normal stop.
     */
    protected void setLoadingScanner() {
        loadingScanner = true;
    }

    protected boolean isLoadingScanner() {
        return loadingScanner;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clears the saved instance state
        outState.clear();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Life cycle: onDestroy()");
        super.onDestroy();

        // Removes the handler installed in onCreate, so later uncaught exceptions no longer go
        // through the crash report path.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Only after a scanner launch is the receiver still registered here; a normal onStop has
        // already unregistered it.
        if (loadingScanner)
            unregisterReceiver(tickReceiver);
        channelLoader.unload();
        authentication.stop();
        Glide.get(this).clearMemory();
        Config.unloadLicense();
    }

    public void continueWaiting(View view) {
        getAuthentication().start();
    }

    public final long getLastActivityStop() {
        return lastActivityStop;
    }

    /**
     * Runs the activity's tick action first, then the video fragment's, if one has registered
     * through setFragmentVideo.
     */
    private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            timeTickAction();
            final FragmentVideoAbstract fragmentVideo = getFragmentVideo();
            if (fragmentVideo != null) {
                fragmentVideo.timeTickAction();
            }
        }
    };

    public void onUiChanged(final Authentication.UiType newUiType) {
        // Posted to the handler created on the activity's thread, so callers on any thread can
        // report a change, while the toast and UI updates run on that looper.
        handler.post(() -> {
            synchronized (uiType) {
                // E.g. with ADVANCED stored, a new ADVANCED does nothing; any other type shows a
                // toast with its name, is stored, and is passed to updateUiType and then to the
                // video fragment.
                if (!newUiType.equals(uiType.get())) {
                    if (uiType.get() != null) {
                        final String message = getString(R.string.ui_type_changed, newUiType.name());
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                    uiType.set(newUiType);
                    updateUiType(uiType.get());
                    final FragmentVideoAbstract fragmentVideo = getFragmentVideo();
                    if (fragmentVideo != null) {
                        fragmentVideo.updateUiType(newUiType);
                    }
                }
            }
        });
    }

    public Authentication.UiType getUiType() {
        // Locks the same object as the update block in onUiChanged, so a read never happens during
        // a change.
        synchronized (uiType) {
            return uiType.get();
        }
    }

    public final DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public final ParameterLoader getParameterLoader() {
        return parameterLoader;
    }

    public final WebServiceExecutor getWebServiceExecutor() {
        return webServiceExecutor;
    }

    public final Authentication getAuthentication() {
        return authentication;
    }

    public final MessageLoader getMessageLoader() {
        return messageLoader;
    }

    public final ChannelLoader getChannelLoader() {
        return channelLoader;
    }

    public final ParentalControl getParentalControl() {
        return parentalControl;
    }

    public final FragmentVideoAbstract getFragmentVideo() {
        return fragmentVideo;
    }

    public boolean hasCameras() {
        int numberOfCameras = 0;
        // From Android 11 the count comes from CameraManager's id list; older releases ask the
        // Camera class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                numberOfCameras = cameraManager.getCameraIdList().length;
            } catch (Exception e) {
                // Camera service not reachable, treated as no cameras
            }
        } else {
            numberOfCameras = Camera.getNumberOfCameras();
        }
        return numberOfCameras > 0;
    }

    public abstract void fullScreenOn();

    public abstract void requestFullScreenOn();

    public abstract void requestFullScreenOff();

    public abstract boolean hasPartnerLogo();

    public abstract void updatePartnerTextColor();

    public abstract void updatePartnerLogo();

    public abstract boolean hasPartnerBackground();

    public abstract void updatePartnerBackground();

    public abstract void updateAccountName(final String accountName);

    public abstract void updateUiType(Authentication.UiType uiType);

    public abstract void updateUiOptions(String pinCode, boolean changeChannelParentalControl, boolean ratingParentalControl);

    public abstract void timeTickAction();

    public abstract void checkIdle(int idleTimeout);

    public abstract void resetUserData();

    public abstract void onAccountPasswordChange(int errorCode);

    public abstract void onLoadingProgress(int progress, int max);

    public abstract void onAuthenticationStatusChanged(Authentication.AuthenticationStatus authenticationStatus);

    public abstract void onMessagesUpdated();

    public abstract void deviceActivationMessage(int remainingTime);

    public abstract void deviceActivationHashActivated(String username);

    public abstract void deviceActivationHashUpdated(String hash);

    public abstract void deviceActivationHashExpired(String hash);

    public abstract void activate(View view);

    public abstract void onDeviceSessionMaxDevicesError(List<MyDevice> devices);

    public abstract void onDeviceSessionActivationRegisterError();

    public abstract void onDeviceSessionPasswordRegisterError(int errorCode);

    public abstract void onIdentityChanged();

    public abstract void onUpdateAvailable();

    public abstract void startUpdate();

    public abstract void closeVod();

    public abstract void loadVod();

    public abstract boolean hasVod();

    public abstract void updateVodContinueWatching();

    /**
     * Set by FragmentVideoAbstract.onAttach; the tick receiver and onUiChanged forward to whatever
     * fragment is stored here.
     */
    public void setFragmentVideo(FragmentVideoAbstract fragmentVideo) {
        this.fragmentVideo = fragmentVideo;
    }

    public FragmentVodAbstract getFragmentVod() {
        return fragmentVod;
    }

    /**
     * FragmentVodAbstract sets itself on attach and passes null when its view is destroyed.
     */
    public void setFragmentVod(FragmentVodAbstract fragmentVod) {
        this.fragmentVod = fragmentVod;
    }

    public abstract void addVodFragment(Class<? extends Fragment> fragmentVodClass, final Bundle bundle);

    public abstract void popVodFragments();

    public abstract void popVodFragment();

    public abstract Class<? extends Fragment> getCurrentVodFragmentClass();

    public abstract boolean isFullScreen();

    public abstract int getIntentChannelId();
}
