/*
 * Binds the sign-in, video and VOD containers in onCreate, then reacts to authentication callbacks
 * by showing either the sign-in pane or the player fragment, which is created on the first ACTIVE
 * status. Most callbacks post to the activity's handler, so they may come from other threads and
 * still touch views on the main thread. The video view moves between the main root, where it fills
 * the window, and the VOD screen's slot, and the fullScreen flag records which one holds it. Key
 * events go to the VOD screen first when it holds the video, otherwise to the player. Updates are
 * downloaded on a worker thread and handed to the package installer.
 */
package br.tv.ole.oletv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import br.tv.ole.core.FragmentVodAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.MyDevice;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.MessageLoader;
import br.tv.ole.core.persistence.DatabaseHelper;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core.persistence.entities.Message;
import br.tv.ole.core.persistence.entities.Reminder;
import br.tv.ole.core.remote.Authentication;
import br.tv.ole.core_view.MainActivityAbstractAppNGT;
import br.tv.ole.core_view.fragments.FragmentVideo;
import br.tv.ole.core_view.fragments.FragmentVod;
import br.tv.ole.oletv.adapters.MyDevicesGridAdapter;
import br.tv.ole.oletv.services.UpdateRecommendationsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * The app's start: hosts the player fragment and the VOD screens, and shows the sign-in screen
 * while the authentication is not ACTIVE.
 */
public class MainActivity extends MainActivityAbstractAppNGT {
    /**
     * The download always writes to this name in the app's files directory, replacing any earlier
     * file.
     */
    private static final String UPDATE_FILE_NAME = "update.apk";

    /**
     * Created with the activity on the main thread, so everything posted to it runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Starts at construction so idle time is counted from launch; both touch interaction and every
     * key event move it forward.
     */
    private long lastUserInteraction = System.currentTimeMillis();
    /**
     * 0 means the intent named no channel; handleIntent overwrites it for each intent.
     */
    private int intentChannelId = 0;
    /** An activation code that came before the authentication started, registered once it has. */
    private String pendingActivationHash;
    /**
     * True while the video sits in the main root over the whole window; fullScreenOn sets it and
     * requestFullScreenOff clears it.
     */
    private boolean fullScreen = false;

    private ViewGroup mainRoot;
    private FrameLayout videoContainer;
    private FrameLayout vodContainer;
    private View signInPane;
    private TextView signInStatus;
    private TextView signInMessage;
    private ProgressBar signInProgress;
    private EditText signInUsername;
    private EditText signInPassword;
    private GridView signInDevices;
    private View signInKill;
    private TextView accountName;
    private ImageView partnerLogo;
    private MyDevicesGridAdapter myDevicesGridAdapter;
    /**
     * Null until the first ACTIVE status, then kept for the activity's life.
     */
    private FragmentVideo fragmentVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainRoot = findViewById(R.id.mainRoot);
        videoContainer = findViewById(R.id.videoContainer);
        vodContainer = findViewById(R.id.vodContainer);
        signInPane = findViewById(R.id.signInPane);
        signInStatus = findViewById(R.id.signInStatus);
        signInMessage = findViewById(R.id.signInMessage);
        signInProgress = findViewById(R.id.signInProgress);
        signInUsername = findViewById(R.id.signInUsername);
        signInPassword = findViewById(R.id.signInPassword);
        signInDevices = findViewById(R.id.signInDevices);
        signInKill = findViewById(R.id.signInKill);
        accountName = findViewById(R.id.accountName);
        partnerLogo = findViewById(R.id.partnerLogo);

        findViewById(R.id.signInButton).setOnClickListener(v -> signIn());
        signInKill.setOnClickListener(v -> killSelectedDevices());
        // The grid gets its adapter only after a max-devices error, which creates
        // myDevicesGridAdapter before the grid is made visible.
        signInDevices.setOnItemClickListener((parent, view, position, id) ->
                myDevicesGridAdapter.toggleSelection(myDevicesGridAdapter.getItem(position)));

        // Branding comes from files already on disk; each call posts to the handler, so it runs
        // after onCreate returns.
        updatePartnerLogo();
        updatePartnerBackground();
        updatePartnerTextColor();
        // The launching intent is handled here and later ones in onNewIntent, so a channel id or
        // activation code is read either way.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent on the newest intent, and handleIntent strips the activation
        // extra from it so the same code is not registered a second time.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A missing extra resets the channel id to 0.
        intentChannelId = intent.getIntExtra("channelId", 0);
        final String activationHash = intent.getStringExtra("activationHash");
        if (activationHash != null) {
            intent.removeExtra("activationHash");
            // Before the settings have loaded the authentication has not started, and a session
            // applied then would stay LOADING.
            if (getAuthentication().getStatus() == null) {
                pendingActivationHash = activationHash;
            } else {
                getAuthentication().serviceDeviceSessionActivationRegister(activationHash);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // activate marks the scanner trip, so leaving for the scanner does not start the
        // recommendations service.
        if (!isLoadingScanner()) {
            startService(new Intent(this, UpdateRecommendationsService.class));
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastUserInteraction = System.currentTimeMillis();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys count as interaction too; when hideIdleMessage returns true the key is consumed and
        // goes no further.
        lastUserInteraction = System.currentTimeMillis();
        if (hideIdleMessage()) {
            return true;
        }
        // While the sign-in pane is shown keys go to normal handling so the form fields get them.
        // Otherwise a VOD screen that holds the video gets the key first, with the activity as
        // fallback; in full screen or without VOD the player gets it first.
        if (signInPane.getVisibility() != View.VISIBLE) {
            final FragmentVodAbstract fragmentVod = getFragmentVod();
            if (fragmentVod != null && !fullScreen) {
                return fragmentVod.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
            }
            if (fragmentVideo.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public Authentication.AuthenticationStatus getAuthenticationStatus() {
        return getAuthentication().getStatus();
    }

    @Override
    public long getLastUserInteraction() {
        return lastUserInteraction;
    }

    @Override
    public ViewGroup getMainRoot() {
        return mainRoot;
    }

    @Override
    public ViewGroup getVideoContainerSelector() {
        return videoContainer;
    }

    @Override
    public int getIntentChannelId() {
        return intentChannelId;
    }

    // Sign-in screen ------------------------------------------------------------------------------
    @Override
    public void onAuthenticationStatusChanged(Authentication.AuthenticationStatus status) {
        handler.post(() -> {
            // Posted work can run after destruction, when the views it touches are no longer in
            // use, so it stops here.
            if (isDestroyed()) {
                return;
            }
            // Any status at all means the authentication has started, so a code held back by
            // handleIntent is registered now and then cleared.
            if (pendingActivationHash != null) {
                getAuthentication().serviceDeviceSessionActivationRegister(pendingActivationHash);
                pendingActivationHash = null;
            }
            if (Authentication.AuthenticationStatus.ACTIVE.equals(status)) {
                signInPane.setVisibility(View.GONE);
                // The player joins the channel loader once the channels are loaded: the loader
                // tells its listeners nothing during loading.
                if (fragmentVideo == null) {
                    fragmentVideo = new FragmentVideo();
                    // commitNow adds the fragment at once, so it is attached before fullScreenOn
                    // below calls into it.
                    getSupportFragmentManager().beginTransaction().add(R.id.videoContainer, fragmentVideo).commitNow();
                }
                videoContainer.requestFocus();
                // With no VOD screen the video fills the window; an open VOD screen keeps the
                // video in its slot.
                if (getFragmentVod() == null && !fullScreen) {
                    fullScreenOn();
                }
                return;
            }
            signInPane.setVisibility(View.VISIBLE);
            // The progress bar shows only for LOADING; onLoadingProgress sets its value.
            signInProgress.setVisibility(Authentication.AuthenticationStatus.LOADING.equals(status) ? View.VISIBLE : View.GONE);
            switch (status) {
                case WAITING:
                    signInStatus.setText(R.string.status_waiting);
                    break;
                case INACTIVE:
                    signInStatus.setText(R.string.status_inactive);
                    break;
                case LOADING:
                    signInStatus.setText(R.string.status_loading);
                    break;
                case UPDATING:
                    signInStatus.setText(R.string.status_updating);
                    break;
                case STOPPED:
                // STOPPED and SUSPEND share one text, and any status not listed shows the
                // connecting text.
                case SUSPEND:
                    signInStatus.setText(R.string.status_stopped);
                    break;
                default:
                    signInStatus.setText(R.string.status_connecting);
            }
        });
    }

    @Override
    public void onLoadingProgress(int progress, int max) {
        handler.post(() -> {
            // Max is set before progress so the value is not clamped to the old range: with an old
            // max of 100, a new max of 500 and progress 300, setting progress first would stop at
            // 100.
            signInProgress.setMax(max);
            signInProgress.setProgress(progress);
        });
    }

    private void signIn() {
        signInMessage.setText(R.string.signing_in);
        // The fields are sent as typed, empty included; the outcome arrives through a status
        // change or one of the register error callbacks.
        getAuthentication().serviceDeviceSessionPasswordRegister(signInUsername.getText().toString(), signInPassword.getText().toString());
    }

    @Override
    public void activate(View view) {
        // Scanning needs a camera; setLoadingScanner marks the trip so onStop skips the
        // recommendations service.
        if (hasCameras()) {
            setLoadingScanner();
            startActivity(new Intent(this, ScannerActivity.class));
        } else {
            signInMessage.setText(R.string.no_camera);
        }
    }

    @Override
    public void onDeviceSessionPasswordRegisterError(int errorCode) {
        handler.post(() -> {
            // Code 0 gets the no-answer text, any other code is shown inside the error text.
            if (errorCode == 0) {
                signInMessage.setText(R.string.sign_in_no_answer);
            } else {
                signInMessage.setText(getString(R.string.sign_in_error, errorCode));
            }
        });
    }

    @Override
    public void onDeviceSessionActivationRegisterError() {
        handler.post(() -> signInMessage.setText(R.string.activation_error));
    }

    @Override
    public void onDeviceSessionMaxDevicesError(List<MyDevice> devices) {
        handler.post(() -> {
            signInMessage.setText(R.string.max_devices);
            // A new adapter each time drops selections from an earlier error; the kill button
            // appears together with the grid.
            myDevicesGridAdapter = new MyDevicesGridAdapter(this, devices);
            signInDevices.setAdapter(myDevicesGridAdapter);
            signInDevices.setVisibility(View.VISIBLE);
            signInKill.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Ends the selected sessions with the typed credentials, then signs in again.
     */
    private void killSelectedDevices() {
        final String username = signInUsername.getText().toString();
        final String password = signInPassword.getText().toString();
        // Fields and selection are read on the main thread before the worker starts, since views
        // must not be read from another thread.
        final List<MyDevice> selected = myDevicesGridAdapter.getSelected();
        signInDevices.setVisibility(View.GONE);
        signInKill.setVisibility(View.GONE);
        // Sessions are ended one after another on a worker thread, then signIn is posted back
        // because it writes to a view; an empty selection just signs in again.
        new Thread(() -> {
            for (MyDevice myDevice : selected) {
                getAuthentication().deviceSessionKill(myDevice.getId(), username, password);
            }
            handler.post(this::signIn);
        }).start();
    }

    // Account and partner --------------------------------------------------------------------------
    @Override
    public void updateAccountName(String name) {
        handler.post(() -> accountName.setText(name));
    }

    @Override
    public void updatePartnerLogo() {
        // createFromPath gives null when the file is missing or cannot be decoded, which leaves
        // the logo empty.
        handler.post(() -> partnerLogo.setImageDrawable(Drawable.createFromPath(new File(getFilesDir(), Config.PARTNER_LOGO_NAME).getPath())));
    }

    @Override
    public void updatePartnerBackground() {
        handler.post(() -> {
            final Drawable background = Drawable.createFromPath(new File(getFilesDir(), Config.PARTNER_BACKGROUND_NAME).getPath());
            // Without a partner background the pane falls back to black.
            signInPane.setBackground(background != null ? background : new ColorDrawable(Color.BLACK));
        });
    }

    @Override
    public void updatePartnerTextColor() {
        handler.post(() -> {
            final String color = getAuthentication().getPartnerTextColor();
            // An empty value means white; any other value must be a colour string parseColor
            // accepts, such as #RRGGBB, or it throws.
            final int textColor = color.isEmpty() ? Color.WHITE : Color.parseColor(color);
            signInStatus.setTextColor(textColor);
            signInMessage.setTextColor(textColor);
            accountName.setTextColor(textColor);
        });
    }

    @Override
    public void onIdentityChanged() {
        // The window title names the vendor when there is a vendor identity, otherwise the app.
        handler.post(() -> setTitle(getAuthentication().hasVendorIdentity() ? R.string.app_name_vendor : R.string.app_name));
    }

    /**
     * Clears what belonged to the previous account; the cleared hashes make the loaders fetch
     * everything again. Authentication calls it from its web service threads.
     */
    @Override
    public void resetUserData() {
        final DatabaseHelper databaseHelper = getDatabaseHelper();
        databaseHelper.runInTransaction(() -> {
            // Rows are deleted one by one from each table: channels, channel genres, messages,
            // then reminders.
            for (Channel channel : databaseHelper.getChannelDAO().getList()) {
                databaseHelper.getChannelDAO().delete(channel);
            }
            for (ChannelGenre channelGenre : databaseHelper.getChannelGenreDAO().getList()) {
                databaseHelper.getChannelGenreDAO().delete(channelGenre);
            }
            for (Message message : databaseHelper.getMessageDAO().getList()) {
                databaseHelper.getMessageDAO().delete(message);
            }
            for (Reminder reminder : databaseHelper.getReminderDAO().getList()) {
                databaseHelper.getReminderDAO().delete(reminder);
            }
        });
        // Both values live in each loader's own preferences, named by its SHARED_PREFERENCES_ID;
        // the message log id returns to 0.
        getParameterLoader().setValue(ChannelLoader.SHARED_PREFERENCES_ID, "channelsHash", (String) null);
        getParameterLoader().setValue(MessageLoader.SHARED_PREFERENCES_ID, "messageLogId", 0);
    }

    // Update ----------------------------------------------------------------------------------------
    @Override
    public void onUpdateAvailable() {
        // The buttons hand the choice back to the authentication: now calls its startUpdate, later
        // calls updateLater.
        handler.post(() -> new AlertDialog.Builder(this)
                .setMessage(R.string.update_available)
                .setPositiveButton(R.string.update_now, (dialog, which) -> getAuthentication().startUpdate())
                .setNegativeButton(R.string.update_later, (dialog, which) -> getAuthentication().updateLater())
                .show());
    }

    @Override
    public void startUpdate() {
        // The URL is read on the calling thread; the download and file writes run on a worker
        // thread.
        final String updateUrl = getAuthentication().getUpdateUrl();
        new Thread(() -> {
            final File file = new File(getFilesDir(), UPDATE_FILE_NAME);
            try (InputStream input = new URL(updateUrl).openStream(); OutputStream output = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read returns -1 at end of stream; try-with-resources
                // closes both streams on every path.
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                getAuthentication().updateLater();
                return;
            }
            // The file is shared through a FileProvider whose authority is the package name plus
            // .files; the read grant lets the installer open that content URI.
            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity is posted back to the main thread.
            handler.post(() -> startActivity(intent));
        }).start();
    }

    // Player screen ---------------------------------------------------------------------------------
    // The base class hands ticks and UI type changes on to the player fragment; this screen has
    // nothing of its own to update.
    @Override
    public void timeTickAction() {
    }

    @Override
    public void updateUiType(Authentication.UiType uiType) {
    }

    @Override
    public void updateUiOptions(String pinCode, boolean changeChannelParentalControl, boolean ratingParentalControl) {
        // Both screens get the same options; either may be absent, so each is checked.
        handler.post(() -> {
            if (fragmentVideo != null) {
                fragmentVideo.updateUiOptions(pinCode, changeChannelParentalControl, ratingParentalControl);
            }
            final FragmentVodAbstract fragmentVod = getFragmentVod();
            if (fragmentVod != null) {
                fragmentVod.updateUiOptions(pinCode, changeChannelParentalControl, ratingParentalControl);
            }
        });
    }

    @Override
    public void onMessagesUpdated() {
        handler.post(() -> {
            if (fragmentVideo != null) {
                fragmentVideo.onMessagesUpdated();
            }
        });
    }

    @Override
    public void onAccountPasswordChange(int errorCode) {
        // These five pass straight to the player, so they rely on fragmentVideo existing, which
        // holds only after the first ACTIVE status.
        fragmentVideo.onAccountPasswordChange(errorCode);
    }

    @Override
    public void deviceActivationMessage(int remainingTime) {
        fragmentVideo.deviceActivationMessage(remainingTime);
    }

    @Override
    public void deviceActivationHashActivated(String username) {
        fragmentVideo.deviceActivationHashActivated(username);
    }

    @Override
    public void deviceActivationHashUpdated(String hash) {
        fragmentVideo.deviceActivationHashUpdated(hash);
    }

    @Override
    public void deviceActivationHashExpired(String hash) {
        fragmentVideo.deviceActivationHashExpired(hash);
    }

    @Override
    public void fullScreenOn() {
        // Only sets the flag and tells the player; moving the video view is left to
        // requestFullScreenOn.
        fullScreen = true;
        fragmentVideo.onFullScreenOn();
    }

    /**
     * Moves the video out of the VOD screen over the whole window.
     */
    @Override
    public void requestFullScreenOn() {
        final FragmentVodAbstract fragmentVod = getFragmentVod();
        if (fragmentVod != null && !fullScreen) {
            // Index 0 puts the video first among the root's children, so the others draw above it.
            mainRoot.addView(fragmentVod.removeVideoContainer(), 0);
            vodContainer.setVisibility(View.GONE);
            videoContainer.requestFocus();
            fullScreenOn();
        }
    }

    /**
     * Hands the video back to the VOD screen, when one is shown.
     */
    @Override
    public void requestFullScreenOff() {
        final FragmentVodAbstract fragmentVod = getFragmentVod();
        if (fragmentVod != null && fullScreen) {
            // The reverse of requestFullScreenOn: the flag is cleared and the player told before
            // the view moves back into the VOD slot.
            fullScreen = false;
            fragmentVideo.onFullScreenOff();
            mainRoot.removeView(videoContainer);
            vodContainer.setVisibility(View.VISIBLE);
            fragmentVod.addVideoContainer(videoContainer);
        }
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    // VOD -------------------------------------------------------------------------------------------
    @Override
    public void loadVod() {
        if (getFragmentVod() == null) {
            addVodFragment(FragmentVod.class, null);
            // executePendingTransactions attaches the new screen at once, so requestFullScreenOff
            // finds it and can hand it the video.
            getSupportFragmentManager().executePendingTransactions();
            requestFullScreenOff();
        }
    }

    @Override
    public void closeVod() {
        // The video is taken back to full screen while the VOD screen still holds it, before its
        // fragments are popped.
        requestFullScreenOn();
        popVodFragments();
    }

    @Override
    public boolean hasVod() {
        return getAuthentication().hasVod();
    }

    @Override
    public void updateVodContinueWatching() {
        final FragmentVodAbstract fragmentVod = getFragmentVod();
        if (fragmentVod != null) {
            fragmentVod.updateContinueWatching();
        }
    }

    @Override
    public void addVodFragment(Class<? extends Fragment> fragmentVodClass, Bundle bundle) {
        vodContainer.setVisibility(View.VISIBLE);
        // Each screen is pushed under its class name, so back returns to the previous VOD screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.vodContainer, fragmentVodClass, bundle)
                .addToBackStack(fragmentVodClass.getName())
                .commit();
    }

    @Override
    public void popVodFragments() {
        // A null name with INCLUSIVE pops every entry, leaving no VOD screen.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        vodContainer.setVisibility(View.GONE);
    }

    /**
     * Goes back one VOD screen; leaving the first one closes VOD.
     */
    @Override
    public void popVodFragment() {
        // With two screens pushed the count is 2 and one pop returns to the first; with only one,
        // closeVod runs instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            closeVod();
        }
    }

    @Override
    public Class<? extends Fragment> getCurrentVodFragmentClass() {
        // Null when no VOD screen is in the container.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vodContainer);
        return fragment == null ? null : fragment.getClass();
    }
}
