package br.tv.ole.core_view.fragments;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.ReminderLoader;
import br.tv.ole.core.loaders.SynopsisLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.ChannelFavoritesAdapter;
import br.tv.ole.core_view.adapters.ChannelLastWatchedAdapter;
import br.tv.ole.core_view.adapters.ChannelPagerAdapter;
import br.tv.ole.core_view.adapters.RecordingAdapter;
import br.tv.ole.core_view.adapters.RecordingChannelAdapter;
import br.tv.ole.core_view.view.OnSwipeTouchListener;
import com.google.android.exoplayer2.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;

public class FragmentVideo extends FragmentVideoAbstract implements ViewPager.OnPageChangeListener, ChannelLoader.ChannelLoaderListener {
    private static final long KEY_DOWN_GRID_INTERVAL = 100L;
    private static final long KEY_DOWN_INTERVAL = 300L;
    public static final int RECORDING_LIST_COLUMNS = 3;

    private ViewGroup fragmentVideoRoot;
    private FrameLayout fragmentEpgContainer;
    private ViewGroup parentalControlContainer;
    private RelativeLayout channelPagerContainer;
    private RelativeLayout menuContainer;
    private ViewGroup recordingPane;
    private ProgressBar buffering;
    private TextView mediaMessage;
    private TextView channelDisplay;
    private TextView timeDisplay;
    private TextView infoMessage;
    private ImageView playerBack;
    private TextView infoAudio;
    private TextView infoSubtitle;
    private TextView infoPaneResolutionValue;
    private RelativeLayout bitratePane;
    private LinearLayout buttonsPane;
    private LinearLayout reminderContainer;
    private ViewGroup synopsisContainer;
    private View beforeSynopsis;
    private View lastFocusedView;
    private View menuButton;
    private String currentTime;
    private Toast favoriteFullToast;
    private Toast pauseNotAvailableToast;

    private Animation animationFadeIn;
    private Animation animationFadeOut;
    private Animation animationSlideInBottom;
    private Animation animationSlideOutBottom;
    private Animation animationSlideInUp;
    private Animation animationSlideOutUp;
    private Animation animationSlideInLeft;
    private Animation animationSlideOutLeft;

    private ChannelFavoritesAdapter channelFavoritesAdapter;
    private RecyclerView channelFavoritesGrid;
    private ChannelLastWatchedAdapter channelLastWatchedAdapter;
    private RecyclerView channelLastWatchedGrid;
    private ChannelPagerAdapter channelPagerAdapter;
    /**
     * Restored into the pager without animation when the view is created.
     */
    private int channelCurrentPage = 0;
    private ViewPager channelPager;
    private View currentMenuButton;
    private View focusedBeforeEPGContainer;
    private View visibleBeforeEPGContainer;
    private final List<TextView> headerClocks = new ArrayList<>();

    private Runnable parentalControlAction;
    private TextView parentalControlBlocked;
    private TextView parentalControlDigit1;
    private TextView parentalControlDigit2;
    private TextView parentalControlDigit3;
    private TextView parentalControlDigit4;
    private String parentalControlNewPassword;
    private LinearLayout parentalControlNumericPad;
    private Runnable parentalControlPreviousAction;

    private RecordingAdapter recordingAdapter;
    private Channel recordingChannel;
    private RecordingChannelAdapter recordingChannelAdapter;
    private SynopsisLoader synopsisLoader;
    private ReminderLoader reminderLoader;
    private RecyclerView recordingList;
    private RelativeLayout recordingListContainer;
    private RecyclerView recordingChannelList;
    private LinearLayoutManager recordingChannelListManager;
    private GridLayoutManager recordingListLayoutManager;

    /**
     * Each hider is one fixed Runnable instance, because Handler.removeCallbacks only cancels the
     * exact object that was posted.
     */
    private final Runnable channelPagerContainerHider = () -> hideChannelPagerContainer(false, true);
    private final Runnable channelDisplayHider = () -> hideChannelDisplay(true);
    private final Runnable infoMessageHider = this::hideInfoMessage;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    private boolean changingProgress = false;
    private boolean isFullScreen = false;
    private boolean viewPagerScrolledByUser = false;
    private boolean wasShowingChannelPager = false;
    private long keyDownLastTime = 0L;
    private int keyDownLastKey = 0;

    // Shows the remaining parental control lockout and refreshes it every second until it ends.
    private final Runnable updateParentalControlBlockTime = new Runnable() {
        @Override
        public void run() {
            // The countdown view may not be bound yet. In that case nothing is shown and nothing
            // is rescheduled.
            if (parentalControlBlocked != null) {
                int blockedSeconds = getMainActivity().getParentalControl().getBlockedSeconds();
                if (blockedSeconds > 0) {
                    parentalControlBlocked.setText(String.format(getString(R.string.parental_control_blocked), blockedSeconds));
                    parentalControlBlocked.setVisibility(View.VISIBLE);
                    // Reposts itself on the same view every 1000 ms. The loop ends only when
                    // getBlockedSeconds() reports 0 or less.
                    parentalControlBlocked.postDelayed(this, 1000L);
                } else {
                    parentalControlBlocked.setVisibility(View.GONE);
                }
            }
        }
    };
    private final StringBuilder parentalControlPassword = new StringBuilder();
    private boolean parentalControlCheckPassword = true;
    // Runs the pending action once four digits were entered and, if required, the password matches.
    private final Runnable parentalControlPasswordCompleted = () -> {
        if (parentalControlPassword.length() == 4) {
            // When parentalControlCheckPassword is false, any four digits run the pending action
            // without checking the password.
            if (parentalControlCheckPassword
                    && !getMainActivity().getParentalControl().checkPassword(parentalControlPassword.toString())) {
                // A wrong password clears all four digit displays and starts the lockout
                // countdown.
                parentalControlDigit1.setText("");
                parentalControlDigit2.setText("");
                parentalControlDigit3.setText("");
                parentalControlDigit4.setText("");
                parentalControlBlocked.post(updateParentalControlBlockTime);
            } else if (parentalControlAction != null) {
                parentalControlAction.run();
            }
            parentalControlPassword.setLength(0);
        }
    };
    private boolean isBuffering = false;
    /**
     * No-op until recordingAdapter exists. It always hands over whatever recordingChannel holds at
     * run time, which may be null.
     */
    private final Runnable loadRecordingChannel = () -> {
        if (recordingAdapter != null) {
            recordingAdapter.setChannel(recordingChannel);
        }
    };
    private boolean hidingRecordingList = false;
    private boolean menuParentalControlBlocked = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FragmentVideo", "Life Cycle: onCreateView");

        animationFadeIn = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in);
        animationFadeOut = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out);

        animationSlideInBottom = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom);
        animationSlideOutBottom = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom);
        animationSlideInUp = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up);
        animationSlideOutUp = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_up);
        animationSlideInLeft = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_left);
        animationSlideOutLeft = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_left);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        fragmentVideoRoot = (ViewGroup) inflater.inflate(R.layout.fragment_video, container, false);
        playerBack = fragmentVideoRoot.findViewById(R.id.playerBack);
        mediaMessage = fragmentVideoRoot.findViewById(R.id.mediaMessage);
        timeDisplay = fragmentVideoRoot.findViewById(R.id.timeDisplay);
        channelDisplay = fragmentVideoRoot.findViewById(R.id.channelDisplay);
        infoMessage = fragmentVideoRoot.findViewById(R.id.infoMessage);
        buffering = fragmentVideoRoot.findViewById(R.id.buffering);
        channelPagerContainer = fragmentVideoRoot.findViewById(R.id.channelPagerContainer);
        channelPager = fragmentVideoRoot.findViewById(R.id.channelPager);
        recordingPane = fragmentVideoRoot.findViewById(R.id.recordingPane);
        infoAudio = fragmentVideoRoot.findViewById(R.id.infoAudio);
        infoSubtitle = fragmentVideoRoot.findViewById(R.id.infoSubtitle);

        playerBack.setOnClickListener(v -> getMainActivity().requestFullScreenOff());

        fragmentEpgContainer = fragmentVideoRoot.findViewById(R.id.fragmentEpgContainer);
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction childTransaction = childFragmentManager.beginTransaction();
        childTransaction.add(
                R.id.fragmentEpgContainer,
                childFragmentManager.getFragmentFactory().instantiate(requireActivity().getClassLoader(), FragmentEpg.class.getName())
        );
        // commitAllowingStateLoss does not throw if the activity state was already saved, but the
        // transaction may then be lost on restore.
        childTransaction.commitAllowingStateLoss();

        channelLastWatchedGrid = fragmentVideoRoot.findViewById(R.id.channelLastWatchedGrid);
        channelLastWatchedAdapter = new ChannelLastWatchedAdapter(this,
                (TextView) fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelName),
                (TextView) fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelMessage));
        // Ten items per row, scrolling vertically. The favorites grid uses the same layout.
        channelLastWatchedGrid.setLayoutManager(new GridLayoutManager(getContext(), 10, GridLayoutManager.VERTICAL, false));
        channelLastWatchedGrid.setAdapter(channelLastWatchedAdapter);
        // Unless a long click is in progress, any touch on the grid hides the buttons pane and is
        // consumed, so grid items get no touch input. Returning false lets the long-click
        // interaction continue.
        channelLastWatchedGrid.setOnTouchListener((view, motionEvent) -> {
            if (!channelLastWatchedAdapter.getLongClicked()) {
                hideButtonsPane();
                return true;
            }
            return false;
        });

        channelFavoritesGrid = fragmentVideoRoot.findViewById(R.id.channelFavoritesGrid);
        channelFavoritesAdapter = new ChannelFavoritesAdapter(this,
                (TextView) fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelName),
                (TextView) fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelMessage));
        channelFavoritesGrid.setLayoutManager(new GridLayoutManager(getContext(), 10, GridLayoutManager.VERTICAL, false));
        channelFavoritesGrid.setAdapter(channelFavoritesAdapter);
        channelFavoritesGrid.setOnTouchListener((view, motionEvent) -> {
            if (!channelFavoritesAdapter.getLongClicked()) {
                hideButtonsPane();
                return true;
            }
            return false;
        });

        buttonsPane = fragmentVideoRoot.findViewById(R.id.buttonsPane);
        buttonsPane.findViewById(R.id.buttonsPaneVod).setOnClickListener(v -> getMainActivity().loadVod());
        // Every pane button shares menuButtonOnKey, so key handling is the same for all of them.
        buttonsPane.findViewById(R.id.buttonsPaneVod).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneBack).setOnClickListener(v -> hideButtonsPane());
        buttonsPane.findViewById(R.id.buttonsPaneBack).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneSynopsis).setOnClickListener(v -> showInfo());
        buttonsPane.findViewById(R.id.buttonsPaneSynopsis).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneGuide).setOnClickListener(v -> showEPGContainer());
        buttonsPane.findViewById(R.id.buttonsPaneGuide).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneAudio).setOnClickListener(v -> audioSelector());
        buttonsPane.findViewById(R.id.buttonsPaneAudio).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneSubtitle).setOnClickListener(v -> subtitleSelector());
        buttonsPane.findViewById(R.id.buttonsPaneSubtitle).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneStartOver).setOnClickListener(v -> startOver());
        buttonsPane.findViewById(R.id.buttonsPaneStartOver).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneRecordings).setOnClickListener(v -> showRecordingList());
        buttonsPane.findViewById(R.id.buttonsPaneRecordings).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneFavorites).setOnClickListener(v -> toggleFavorite());
        buttonsPane.findViewById(R.id.buttonsPaneFavorites).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneMessages).setOnClickListener(this::showMessageMenu);
        buttonsPane.findViewById(R.id.buttonsPaneMessages).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));
        buttonsPane.findViewById(R.id.buttonsPaneMenu).setOnClickListener(this::showMenu);
        buttonsPane.findViewById(R.id.buttonsPaneMenu).setOnKeyListener((v, keyCode, event) -> menuButtonOnKey(event));

        fragmentVideoRoot.findViewById(R.id.channelPagerAudioPane).setOnClickListener(v -> audioSelector());
        fragmentVideoRoot.findViewById(R.id.channelPagerSubtitlePane).setOnClickListener(v -> subtitleSelector());

        channelPagerAdapter = new ChannelPagerAdapter(this);
        channelPager.setAdapter(channelPagerAdapter);
        channelPager.addOnPageChangeListener(this);
        // Jumps straight to the stored page with no scroll animation.
        channelPager.setCurrentItem(channelCurrentPage, false);

        fragmentVideoRoot.findViewById(R.id.showButtonsPane).setOnClickListener(v -> showButtonsPane());

        fragmentVideoRoot.findViewById(R.id.recordPause).setOnClickListener(v -> {
            resetChannelPagerContainerHider();
            getMediaPlayer().togglePause();
        });
        fragmentVideoRoot.findViewById(R.id.recordStepBackward).setOnClickListener(v -> {
            resetChannelPagerContainerHider();
            // Step-backward restarts the current item once its position is past 1000 (in
            // getPosition units). At or below that it moves to the previous item instead.
            if (getMediaPlayer().getPosition() > 1000) {
                getMediaPlayer().restart();
            } else {
                getMediaPlayer().playPrevious();
            }
        });
        fragmentVideoRoot.findViewById(R.id.recordNext).setOnClickListener(v -> {
            resetChannelPagerContainerHider();
            getMediaPlayer().playNext();
        });
        fragmentVideoRoot.findViewById(R.id.recordRewind).setOnClickListener(v -> {
            resetChannelPagerContainerHider();
            getMediaPlayer().rewind();
        });
        fragmentVideoRoot.findViewById(R.id.recordForward).setOnClickListener(v -> {
            resetChannelPagerContainerHider();
            getMediaPlayer().forward();
        });
        SeekBar seekBar = recordingPane.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last reported progress so onStopTrackingTouch seeks once, to where the
            // drag ended, rather than on every intermediate change.
            private int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags restart the auto-hide timer. Programmatic progress updates leave
                // it running.
                if (fromUser) resetChannelPagerContainerHider();
                this.progress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // True only between the start and stop of a touch drag on the seek bar.
                changingProgress = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // SeekBar progress runs 0 to 100 unless a different max is set, so it maps to a
                // 0.0 to 1.0 fraction. For example, progress 37 seeks to 0.37 of the item.
                getMediaPlayer().setRelativePosition(progress / 100f);
                changingProgress = false;
            }
        });

        final PlayerView videoSurface = fragmentVideoRoot.findViewById(R.id.videoSurface);
        // Must run before any getMediaPlayer() call below, including the one inside the listeners
        // and the recording check.
        createMediaPlayer(videoSurface);
        View videoSurfaceView = videoSurface.getVideoSurfaceView();
        // PlayerView may have no surface view. Without one, the swipe and tap handlers are never
        // installed.
        if (videoSurfaceView != null) {
            videoSurfaceView.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
                @Override
                public boolean onSwipeUp() {
                    // The channel change comes from a swipe, not from the pager, so the
                    // user-scroll flag is cleared before switching.
                    viewPagerScrolledByUser = false;
                    getMediaPlayer().playNext();
                    return true;
                }

                @Override
                public boolean onSwipeDown() {
                    viewPagerScrolledByUser = false;
                    getMediaPlayer().playPrevious();
                    return true;
                }

                // Horizontal swipes step within the stream; vertical swipes change channel.
                @Override
                public boolean onSwipeRight() {
                    getMediaPlayer().stepBackward();
                    return true;
                }

                @Override
                public boolean onSwipeLeft() {
                    getMediaPlayer().stepForward();
                    return true;
                }
            });
            videoSurfaceView.setOnClickListener(v -> {
                // Taps cycle the overlays. With everything hidden, a tap shows the pager in full
                // screen or requests full screen otherwise. With the pager up it opens the buttons
                // pane, and with the pane up it closes it.
                if (isAllHidden()) {
                    if (isFullScreen) {
                        showChannelPagerContainer(true);
                    } else {
                        getMainActivity().requestFullScreenOn();
                    }
                } else if (channelPagerContainer.getVisibility() == View.VISIBLE) {
                    showButtonsPane();
                } else if (buttonsPane.getVisibility() == View.VISIBLE) {
                    hideButtonsPane();
                }
            });
        }
        // Keeps the video surface out of key focus so D-pad focus stays on the overlay controls.
        videoSurface.setFocusable(false);
        // Exactly one of the recording pane (seek controls) and the channel pager is visible,
        // depending on whether a recording is playing.
        if (getMediaPlayer().isPlayingRecording()) {
            recordingPane.setVisibility(View.VISIBLE);
            channelPager.setVisibility(View.GONE);
        } else {
            recordingPane.setVisibility(View.GONE);
            channelPager.setVisibility(View.VISIBLE);
        }

        // Paired with removeListener in onDestroyView. Registering here without removing it would
        // keep this destroyed fragment receiving callbacks.
        getMainActivity().getChannelLoader().addListener(this);
        onMessagesUpdated();

        synopsisLoader = new SynopsisLoader(this);
        reminderLoader = new ReminderLoader(this);

        // Runs last so every view looked up above already exists.
        updateUiType(getMainActivity().getUiType());

        return fragmentVideoRoot;
    }

    @Override
    public void onDestroyView() {
        Log.i("FragmentVideo", "Life Cycle: onDestroyView");
        // Pending toasts are cancelled so they do not stay on screen after the view is gone.
        if (pauseNotAvailableToast != null) {
            pauseNotAvailableToast.cancel();
        }
        if (favoriteFullToast != null) {
            favoriteFullToast.cancel();
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction childTransaction = childFragmentManager.beginTransaction();
        // The EPG fragment may be absent or already detached. It is detached only when present and
        // attached, but the empty transaction is still committed.
        FragmentEpg fragmentEpg = (FragmentEpg) childFragmentManager.findFragmentById(R.id.fragmentEpgContainer);
        if (fragmentEpg != null && !fragmentEpg.isDetached()) {
            childTransaction.detach(fragmentEpg);
        }
        childTransaction.commitAllowingStateLoss();

        getMainActivity().getChannelLoader().removeListener(this);

        fixInputMethod(getContext());
        releaseMediaPlayer();

        // Both loaders are unloaded and nulled, so any code that may run after this point must
        // handle them being null.
        synopsisLoader.unload();
        synopsisLoader = null;
        reminderLoader.unload();
        reminderLoader = null;

        channelPager.removeOnPageChangeListener(this);
        channelLastWatchedAdapter.unload();
        channelPagerAdapter.unload();
        // The clocks are TextViews of the destroyed hierarchy. Clearing the list drops those
        // references before a new view is created.
        headerClocks.clear();

        // The superclass teardown runs last, after this fragment's own listeners and player are
        // released.
        super.onDestroyView();
    }
}
