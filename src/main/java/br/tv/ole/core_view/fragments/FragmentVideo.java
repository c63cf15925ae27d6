/*
 * Runs the full-screen TV player screen. It builds the video surface, the channel pager, the
 * buttons pane and an EPG child fragment, and it inflates overlays (synopsis, reminders, recording
 * list, options menu, parental PIN pad, info pane) only when they are needed. It keeps a
 * consistent set of these on screen. Remote keys enter through dispatchKeyEvent, which drops fast
 * repeats and sends each key to a handler whose effect depends on what is visible, as judged by
 * isAllHidden and isAllHiddenOrPageContainerVisible. Media player, loader and account callbacks
 * are re-posted to one Handler, which also runs the delayed hiders for the pager, the typed
 * channel number and the info message. Overlays save the view that was showing and focused before
 * them so closing can restore it, and one digit buffer plus one action Runnable serve both the
 * full-screen PIN overlay and the menu's PIN prompts. onCreateView must run before anything else,
 * and onDestroyView clears callbacks, listeners and loaders.
 */
package br.tv.ole.core_view.fragments;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.MyDevice;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.entities.Synopsis;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.ReminderLoader;
import br.tv.ole.core.loaders.SynopsisLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core.persistence.entities.Message;
import br.tv.ole.core.persistence.entities.Reminder;
import br.tv.ole.core.player.Media;
import br.tv.ole.core.player.MediaPlayerInterface;
import br.tv.ole.core.player.TrackSelectionHelper;
import br.tv.ole.core.remote.Authentication;
import br.tv.ole.core.util.Formatter;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.ChannelFavoritesAdapter;
import br.tv.ole.core_view.adapters.ChannelLastWatchedAdapter;
import br.tv.ole.core_view.adapters.ChannelPagerAdapter;
import br.tv.ole.core_view.adapters.MessagesGridAdapter;
import br.tv.ole.core_view.adapters.MyDevicesGridAdapter;
import br.tv.ole.core_view.adapters.RecordingAdapter;
import br.tv.ole.core_view.adapters.RecordingChannelAdapter;
import br.tv.ole.core_view.view.FocusableGridLayoutManager;
import br.tv.ole.core_view.view.OnSwipeTouchListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Video screen fragment that switches between overlays (buttons pane, EPG, synopsis, channel
 * pager, parental control). Before an overlay covers another it records what was visible and
 * focused, so that state can be restored when the overlay closes.
 *
 * Full-screen player fragment. It maps remote-control keys to panes and player actions, and reacts
 * to media player callbacks. Each key handler returns true when it consumed the key and false to
 * leave it unhandled.
 *
 * Video screen fragment. It also listens to ViewPager page changes and ChannelLoader results, and
 * it builds the options menu on demand.
 */
public class FragmentVideo extends FragmentVideoAbstract implements ViewPager.OnPageChangeListener, ChannelLoader.ChannelLoaderListener {
    /**
     * Minimum gap in milliseconds between two accepted ACTION_DOWN events of the same key while
     * the EPG is visible or the recording list exists. dispatchKeyEvent drops any repeat that
     * arrives sooner, so key auto-repeat cannot race through those grids.
     */
    private static final long KEY_DOWN_GRID_INTERVAL = 100L;
    /**
     * Minimum gap in milliseconds between accepted repeats of the same non-digit key in the plain
     * player view, the synopsis or the recording list. Example: repeats arriving every 50 ms are
     * accepted at 0, 300 and 600 ms, because the stored timestamp is refreshed only by events that
     * pass the check.
     */
    private static final long KEY_DOWN_INTERVAL = 300L;
    /**
     * Column count handed to the recording grid's FocusableGridLayoutManager in showRecordingList.
     */
    public static final int RECORDING_LIST_COLUMNS = 3;

    /**
     * Root of the inflated layout. Lazily built overlays are added to it and removed from it, so
     * their drawing order depends on the index given to addView (index 1 for the PIN overlay and
     * info pane, the end for the others).
     */
    private ViewGroup fragmentVideoRoot;
    /**
     * Hosts the FragmentEpg child added in onCreateView. The visibility of this container alone
     * decides whether the guide counts as open for the key handlers.
     */
    private FrameLayout fragmentEpgContainer;
    /**
     * Full-screen PIN overlay. It is non-null from showParentalControlPassword until
     * hideParentalPasswordControl, and while other overlays cover it, it is only hidden and not
     * removed.
     */
    private ViewGroup parentalControlContainer;
    private RelativeLayout channelPagerContainer;
    /**
     * Options menu root. It is non-null from showMenu until the removal posted after its slide-out
     * ends, and many handlers test it for null rather than checking its visibility.
     */
    private RelativeLayout menuContainer;
    /**
     * Playback controls for a Recording. They take the place of channelPager inside the pager
     * container, and the two are always toggled as a pair.
     */
    private ViewGroup recordingPane;
    /**
     * Spinner driven by the buffering and media-change callbacks. It stays hidden for radio and
     * while a media error message is shown.
     */
    private ProgressBar buffering;
    /**
     * Error text shown for media address errors. Media changes and buffering state changes hide
     * it.
     */
    private TextView mediaMessage;
    /**
     * Typed channel number. Its text is both what the user sees and the input buffer that
     * showChannelDisplay reads back on the next digit.
     */
    private TextView channelDisplay;
    private TextView timeDisplay;
    /**
     * Short-lived message label shown by showInfoMessage and hidden by infoMessageHider 3 s after
     * the last message.
     */
    private TextView infoMessage;
    private ImageView playerBack;
    private TextView infoAudio;
    private TextView infoSubtitle;
    /**
     * Resolution label inside bitratePane. It is null whenever the pane is absent, which
     * onMediaPlayerVideoSizeChanged checks before writing to it.
     */
    private TextView infoPaneResolutionValue;
    /**
     * Info pane built on a long OK press. A non-null value means it is shown, and Back removes it
     * before doing anything else.
     */
    private RelativeLayout bitratePane;
    private LinearLayout buttonsPane;
    private LinearLayout reminderContainer;
    private ViewGroup synopsisContainer;
    /**
     * Overlay hidden when the synopsis first opened (recording list, EPG or buttons pane, in that
     * priority). hideSynopsis(true) fades it back in, and hideSynopsis always clears it.
     */
    private View beforeSynopsis;
    /**
     * Focus owner captured when the synopsis first opened. It is refocused when the synopsis is
     * closed with restore.
     */
    private View lastFocusedView;
    /**
     * View that opened the menu, or null when the Menu key opened it. hideMenu brings the buttons
     * pane back only when this is set.
     */
    private View menuButton;
    /**
     * Last formatted clock string. Overlays created between ticks copy it into their header clock
     * so they don't start blank.
     */
    private String currentTime;
    /**
     * Both toasts are kept so that a new one cancels the previous one instead of queueing behind
     * it, and so onDestroyView can cancel whatever is still pending.
     */
    private Toast favoriteFullToast;
    private Toast pauseNotAvailableToast;

    /**
     * Shared animation instances loaded once in onCreateView. Overlays that need an end listener
     * (synopsis, reminders, recording list, menu) load their own copy, so a listener is never
     * attached to one of these shared objects.
     */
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
     * Pager item last reported by onPageSelected. It is used to read the channel under the pager,
     * and onPageScrolled compares it to spot a scroll that has settled.
     */
    private int channelCurrentPage = 0;
    private ViewPager channelPager;
    /**
     * Menu button last clicked. D-pad right on the menu's close button returns focus here.
     */
    private View currentMenuButton;
    /**
     * This field and the next are filled by showEPGContainer only when the buttons pane was up.
     * hideEPGContainer restores them and then clears both.
     */
    private View focusedBeforeEPGContainer;
    private View visibleBeforeEPGContainer;
    /**
     * Clock TextViews of the open overlays. Every tick writes the time into each one, all access
     * is synchronized on the list, and each overlay removes its clock when it hides.
     */
    private final List<TextView> headerClocks = new ArrayList<>();

    /**
     * Runnable run when a complete PIN is accepted. While it is non-null, digit keys feed the PIN
     * instead of starting a channel number.
     */
    private Runnable parentalControlAction;
    private TextView parentalControlBlocked;
    private TextView parentalControlDigit1;
    private TextView parentalControlDigit2;
    private TextView parentalControlDigit3;
    private TextView parentalControlDigit4;
    /**
     * First entry of the menu's PIN change. The confirmation prompt compares its own entry against
     * it.
     */
    private String parentalControlNewPassword;
    /**
     * On-screen digit pad of the full-screen PIN overlay. It is shown only while the buttons pane
     * is up, and hideMenu points it back at the overlay's pad.
     */
    private LinearLayout parentalControlNumericPad;
    /**
     * Overlay action parked while the menu uses parentalControlAction for its own prompts.
     * hideMenu puts it back.
     */
    private Runnable parentalControlPreviousAction;

    private RecordingAdapter recordingAdapter;
    /**
     * Channel whose recordings the list shows. A null value shows the continue-watching header
     * instead of a channel.
     */
    private Channel recordingChannel;
    private RecordingChannelAdapter recordingChannelAdapter;
    /**
     * Both loaders are created in onCreateView and unloaded and nulled in onDestroyView.
     */
    private SynopsisLoader synopsisLoader;
    private ReminderLoader reminderLoader;
    private RecyclerView recordingList;
    private RelativeLayout recordingListContainer;
    private RecyclerView recordingChannelList;
    private LinearLayoutManager recordingChannelListManager;
    private GridLayoutManager recordingListLayoutManager;

    /**
     * Posted 5 s after the last pager interaction by resetChannelPagerContainerHider. It is not
     * forced, so it hides the pager only while the player is playing.
     */
    private final Runnable channelPagerContainerHider = () -> hideChannelPagerContainer(false, true);
    /**
     * Posted 3 s after the last typed digit. Hiding with go=true tunes to whatever number is
     * shown.
     */
    private final Runnable channelDisplayHider = () -> hideChannelDisplay(true);
    private final Runnable infoMessageHider = this::hideInfoMessage;
    /**
     * Handler bound to the looper of the thread that built the fragment. Player and loader
     * callbacks are re-posted here, every delayed hider runs here, and onDestroyView empties it.
     */
    private final Handler handler = new Handler();
    /**
     * True while the user drags the seek bar. During that time onMediaPlayerPositionChanged leaves
     * the thumb and labels alone.
     */
    private boolean changingProgress = false;
    /**
     * Set by onFullScreenOn and onFullScreenOff. Most overlays restore earlier panes or auto-show
     * the pager only when it is true.
     */
    private boolean isFullScreen = false;
    /**
     * True once the user browses the pager by dragging or with left/right keys. While it is set,
     * showChannelPagerContainer(true) does not snap the pager back to the playing channel. Tuning,
     * swiping to change channel, and hiding the pager all reset it.
     */
    private boolean viewPagerScrolledByUser = false;
    /**
     * Set by showSynopsis when the pager was on a channel other than the playing one.
     * hideSynopsis(true) then reopens the pager instead of restoring beforeSynopsis.
     */
    private boolean wasShowingChannelPager = false;
    /**
     * Time and key code of the last accepted ACTION_DOWN. Any ACTION_UP sets both to zero, and the
     * debounce in dispatchKeyEvent compares against them.
     */
    private long keyDownLastTime = 0L;
    private int keyDownLastKey = 0;

    // Shows the remaining parental control lockout and refreshes it every second until it ends.
    private final Runnable updateParentalControlBlockTime = new Runnable() {
        @Override
        public void run() {
            // parentalControlBlocked is repointed by showMenu and hideMenu, so each run updates
            // whichever lockout label, overlay or menu, is current at that moment.
            if (parentalControlBlocked != null) {
                int blockedSeconds = getMainActivity().getParentalControl().getBlockedSeconds();
                if (blockedSeconds > 0) {
                    parentalControlBlocked.setText(String.format(getString(R.string.parental_control_blocked), blockedSeconds));
                    parentalControlBlocked.setVisibility(View.VISIBLE);
                    // Re-schedules itself on the same view each second, so the label counts down
                    // (for example 30, 29, …). The loop ends at the first run that reads 0 or
                    // less, which hides the label.
                    parentalControlBlocked.postDelayed(this, 1000L);
                } else {
                    parentalControlBlocked.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Digits typed so far, never more than four. The overlay and the menu prompts share it, and it
     * is emptied whenever a prompt opens, the overlay goes, or a check finishes.
     */
    private final StringBuilder parentalControlPassword = new StringBuilder();
    /**
     * When false, a four-digit entry runs the action without checking it against the stored PIN,
     * as the menu's new-PIN and confirmation prompts require. hideMenu sets it back to true.
     */
    private boolean parentalControlCheckPassword = true;
    // Runs the pending action once four digits were entered and, if required, the password matches.
    private final Runnable parentalControlPasswordCompleted = () -> {
        // The length test matters because this runs 500 ms after the fourth digit: a backspace in
        // that window leaves three digits, and then nothing happens.
        if (parentalControlPassword.length() == 4) {
            if (parentalControlCheckPassword
                    && !getMainActivity().getParentalControl().checkPassword(parentalControlPassword.toString())) {
                // A wrong PIN blanks the four masks and restarts the lockout label. That label
                // becomes visible only if getBlockedSeconds now returns a positive count.
                parentalControlDigit1.setText("");
                parentalControlDigit2.setText("");
                parentalControlDigit3.setText("");
                parentalControlDigit4.setText("");
                parentalControlBlocked.post(updateParentalControlBlockTime);
            } else if (parentalControlAction != null) {
                parentalControlAction.run();
            }
            // The buffer is cleared after either outcome, so the next entry starts empty. The
            // action runs first and may still read the digits, as the menu's PIN change prompts
            // do.
            parentalControlPassword.setLength(0);
        }
    };
    /**
     * Last buffering state seen. Repeated callbacks with the same value change nothing.
     */
    private boolean isBuffering = false;
    /**
     * Posted 1 s after a channel change inside the recording list, and re-posted on each further
     * change, so moving quickly through channels loads recordings only for the channel where the
     * user stops.
     */
    private final Runnable loadRecordingChannel = () -> {
        if (recordingAdapter != null) {
            recordingAdapter.setChannel(recordingChannel);
        }
    };
    /**
     * True from the start of hideRecordingList until its views are dropped. The delayed focus
     * callbacks check it so they don't act on a list that is being removed.
     */
    private boolean hidingRecordingList = false;
    /**
     * Set back to true each time the menu opens, so the parental options pane asks for the PIN
     * once per menu session.
     */
    private boolean menuParentalControlBlocked = true;
    private final static String TAG = "FragmentVideo";

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "Life Cycle: onCreateView");

        // The shared animations must exist before any show or hide helper runs, including
        // updateUiType at the end of this method.
        animationFadeIn = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in);
        animationFadeOut = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out);

        animationSlideInBottom = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom);
        animationSlideOutBottom = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom);
        animationSlideInUp = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_up);
        animationSlideOutUp = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_up);
        animationSlideInLeft = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_left);
        animationSlideOutLeft = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_left);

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
        // The EPG fragment is created through the child FragmentManager's factory and added into
        // its container; onDestroyView detaches it. commitAllowingStateLoss lets the commit go
        // through even if state has already been saved.
        childTransaction.add(
                R.id.fragmentEpgContainer,
                childFragmentManager.getFragmentFactory().instantiate(requireActivity().getClassLoader(), FragmentEpg.class.getName())
        );
        childTransaction.commitAllowingStateLoss();

        channelLastWatchedGrid = fragmentVideoRoot.findViewById(R.id.channelLastWatchedGrid);
        channelLastWatchedAdapter = new ChannelLastWatchedAdapter(this,
                fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelName),
                fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelMessage));
        // Ten columns of last-watched channels. The adapter also receives the pane's channel name
        // and message labels, so it can write into them.
        channelLastWatchedGrid.setLayoutManager(new GridLayoutManager(getContext(), 10, GridLayoutManager.VERTICAL, false));
        channelLastWatchedGrid.setAdapter(channelLastWatchedAdapter);
        // A touch on the grid closes the buttons pane and consumes the event, unless the adapter
        // reports a long click. In that case the touch is passed on to the items. The favorites
        // grid below follows the same rule.
        channelLastWatchedGrid.setOnTouchListener((view, motionEvent) -> {
            if (!channelLastWatchedAdapter.getLongClicked()) {
                hideButtonsPane();
                return true;
            }
            return false;
        });

        channelFavoritesGrid = fragmentVideoRoot.findViewById(R.id.channelFavoritesGrid);
        channelFavoritesAdapter = new ChannelFavoritesAdapter(this,
                fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelName),
                fragmentVideoRoot.findViewById(R.id.buttonsPaneChannelMessage));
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
        // Every button of the pane gets the same key listener, menuButtonOnKey. Up and down
        // therefore move between the button row and the channel grids, while left and right use
        // the focus links set in updateUiType, showButtonsPane and the message icon helpers.
        buttonsPane.findViewById(R.id.buttonsPaneVod).setOnClickListener(v -> getMainActivity().loadVod());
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

        // The pager starts on channelCurrentPage. That field lives on the fragment instance, so a
        // recreated view resumes on the page that was last selected.
        channelPagerAdapter = new ChannelPagerAdapter(this);
        channelPager.setAdapter(channelPagerAdapter);
        channelPager.addOnPageChangeListener(this);
        channelPager.setCurrentItem(channelCurrentPage, false);

        fragmentVideoRoot.findViewById(R.id.showButtonsPane).setOnClickListener(v -> showButtonsPane());

        // Each recording control re-arms the 5 s pager hider before acting, so the controls stay
        // up while they are being used.
        fragmentVideoRoot.findViewById(R.id.recordPause).setOnClickListener(v -> {
            resetChannelPagerContainerHider();
            getMediaPlayer().togglePause();
        });
        fragmentVideoRoot.findViewById(R.id.recordStepBackward).setOnClickListener(v -> {
            resetChannelPagerContainerHider();
            // When getPosition() is past 1000 the first press restarts the current recording; near
            // its start the same press moves to the previous item instead.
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
        // The seek bar is read as a percentage: releasing the thumb at 37 seeks to 0.37 of the
        // media. changingProgress brackets the drag so that position callbacks don't move the
        // thumb under the finger.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) resetChannelPagerContainerHider();
                this.progress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                changingProgress = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getMediaPlayer().setRelativePosition(progress / 100f);
                changingProgress = false;
            }
        });

        final PlayerView videoSurface = fragmentVideoRoot.findViewById(R.id.videoSurface);
        // createMediaPlayer must run before any getMediaPlayer call below, including the recording
        // check and the swipe handlers.
        createMediaPlayer(videoSurface);
        View videoSurfaceView = videoSurface.getVideoSurfaceView();
        if (videoSurfaceView != null) {
            // Swipes on the video map to channel changes (up plays next, down plays previous) and
            // to stepping (right steps backward, left steps forward). Channel swipes clear
            // viewPagerScrolledByUser so the pager follows the new channel.
            videoSurfaceView.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
                @Override
                public boolean onSwipeUp() {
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
            // A tap cycles the on-screen controls. With nothing shown it opens the pager in full
            // screen, or asks for full screen otherwise; with the pager shown it opens the buttons
            // pane; with the buttons pane shown it closes it. When another overlay is open and
            // neither is visible, the tap does nothing.
            videoSurfaceView.setOnClickListener(v -> {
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
        videoSurface.setFocusable(false);
        // The pager area starts on the recording controls or on the channel pager, depending on
        // what the player is playing when the view is built.
        if (getMediaPlayer().isPlayingRecording()) {
            recordingPane.setVisibility(View.VISIBLE);
            channelPager.setVisibility(View.GONE);
        } else {
            recordingPane.setVisibility(View.GONE);
            channelPager.setVisibility(View.VISIBLE);
        }

        // Registers for channel list callbacks, which onDestroyView removes again.
        // onMessagesUpdated then sets the messages icon from the current counts.
        getMainActivity().getChannelLoader().addListener(this);
        onMessagesUpdated();

        synopsisLoader = new SynopsisLoader(this);
        reminderLoader = new ReminderLoader(this);

        // BASIC/ADVANCED layout rules are applied last, once buttonsPane and every view they touch
        // exist.
        updateUiType(getMainActivity().getUiType());

        return fragmentVideoRoot;
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "Life Cycle: onDestroyView");
        // Pending toasts outlive the view, so both are cancelled here.
        if (pauseNotAvailableToast != null) {
            pauseNotAvailableToast.cancel();
        }
        if (favoriteFullToast != null) {
            favoriteFullToast.cancel();
        }

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction childTransaction = childFragmentManager.beginTransaction();
        // The EPG child is detached only if it is found and still attached. The transaction is
        // committed even when it is empty.
        FragmentEpg fragmentEpg = (FragmentEpg) childFragmentManager.findFragmentById(R.id.fragmentEpgContainer);
        if (fragmentEpg != null && !fragmentEpg.isDetached()) {
            childTransaction.detach(fragmentEpg);
        }
        childTransaction.commitAllowingStateLoss();

        getMainActivity().getChannelLoader().removeListener(this);

        // References held by the input method manager to this screen's views are cleared before
        // the views and player go.
        fixInputMethod(getContext());
        // Pending hiders would otherwise run on the released player.
        handler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();

        // Both loaders are unloaded and nulled here. Nothing that uses them may run after this
        // point, which is why the handler queue was emptied first.
        synopsisLoader.unload();
        synopsisLoader = null;
        reminderLoader.unload();
        reminderLoader = null;

        // The page listener and the adapters are released, and the clock list is emptied so no
        // tick writes into views that are gone.
        channelPager.removeOnPageChangeListener(this);
        channelLastWatchedAdapter.unload();
        channelPagerAdapter.unload();
        headerClocks.clear();

        super.onDestroyView();
    }

    // Clears InputMethodManager fields that still reference views of the given context
    public void fixInputMethod(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager;
        // A failure to look up the service is logged and treated like a missing service, so the
        // method returns without doing anything.
        try {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Throwable e) {
            e.printStackTrace();
            inputMethodManager = null;
        }
        if (inputMethodManager == null) {
            return;
        }
        // Reflection walks every declared field of the manager's runtime class and opens private
        // ones. A field is nulled only when it holds a View whose context is this same context
        // instance, compared by identity.
        for (Field field : inputMethodManager.getClass().getDeclaredFields()) {
            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object value = field.get(inputMethodManager);
                if (value instanceof View && ((View) value).getContext() == context) {
                    field.set(inputMethodManager, null);
                }
            } catch (Throwable e) {
                // An error on one field is logged, and the loop goes on to the next field.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "Life Cycle: onStart");
        super.onStart();
        // Clocks are refreshed right away instead of waiting for the next tick, and then playback
        // starts. onStop is the counterpart: it stops playback and locks parental control again.
        timeTickAction();
        getMediaPlayer().play();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "Life Cycle: onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "Life Cycle: onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "Life Cycle: onStop");
        super.onStop();
        getMediaPlayer().stop(false);
        getMainActivity().getParentalControl().lock();
    }

    public SynopsisLoader getSynopsisLoader() {
        return synopsisLoader;
    }

    public void showInfoPane() {
        if (bitratePane == null) {
            // Built on the first call and inserted at child index 1, so overlays appended later
            // draw above it. Later calls do nothing while it exists, and the resolution label is
            // set once here and afterwards by onMediaPlayerVideoSizeChanged.
            bitratePane = (RelativeLayout) getLayoutInflater().inflate(R.layout.bitrate_pane, fragmentVideoRoot, false);
            fragmentVideoRoot.addView(bitratePane, 1);
            infoPaneResolutionValue = bitratePane.findViewById(R.id.bitratePaneResolutionValue);
            infoPaneResolutionValue.setText(getMediaPlayer().getVideoSize());
        }
    }

    /**
     * Removing the pane and nulling both fields lets showInfoPane build a fresh one next time, and
     * it stops video size callbacks from writing to a detached label.
     */
    private void hideInfoPane() {
        if (bitratePane != null) {
            fragmentVideoRoot.removeView(bitratePane);
            infoPaneResolutionValue = null;
            bitratePane = null;
        }
    }

    public void onFullScreenOn() {
        isFullScreen = true;
        // A player that is not playing gets the pager right away. The reminder loader runs only
        // between full-screen on and off.
        if (!getMediaPlayer().isPlaying()) {
            showChannelPagerContainer(true);
        }
        reminderLoader.start();
    }

    public void onFullScreenOff() {
        isFullScreen = false;
        reminderLoader.stop();
        // Every overlay is closed without restoring anything. isFullScreen is already false, so
        // none of the hide helpers brings back an earlier pane or the pager.
        hideChannelPagerContainer(true, true);
        hideButtonsPane();
        hideRecordingList(false);
        hideEPGContainer(false);
        hideSynopsis(false);
        hideReminder();
        hideMenu();
        hideInfoPane();
    }

    @Override
    public void timeTickAction() {
        // The time is formatted once and written into the main clock and every registered header
        // clock, under the same lock that the overlays use when they add or remove their clocks.
        currentTime = Formatter.timeFormat.format(new Date());
        if (timeDisplay != null) {
            timeDisplay.setText(currentTime);
        }
        synchronized (headerClocks) {
            for (TextView headerClock : headerClocks) {
                headerClock.setText(currentTime);
            }
        }
        // Pager rows are refreshed on each tick through updateChannelPrograms.
        if (channelPagerAdapter != null) {
            channelPagerAdapter.updateChannelPrograms();
        }
        // An open synopsis gets its progress bar and its main button re-evaluated, so a program
        // that starts while it is shown switches from the reminder button to Watch.
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE) {
            Synopsis synopsis = (Synopsis) synopsisContainer.getTag();
            if (synopsis != null) {
                ProgressBar synopsisProgressBar = synopsisContainer.findViewById(R.id.synopsisProgressBar);
                synopsisProgressBar.setProgress(synopsis.getProgram().getProgress());
                updateSynopsisButton(synopsis);
            }
        }
        // The player re-evaluates parental control on every tick. The null check allows ticks that
        // arrive when no player exists.
        MediaPlayerInterface mediaPlayer = getMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.checkParentalControl();
        }
    }

    /**
     * True only when no full overlay, no pager and no buttons pane is visible. The null checks
     * cover overlays that were never inflated.
     */
    private boolean isAllHidden() {
        return (isAllHiddenOrPageContainerVisible() && (channelPagerContainer == null || channelPagerContainer.getVisibility() != View.VISIBLE) && buttonsPane.getVisibility() != View.VISIBLE);
    }

    /**
     * True when no full overlay (EPG, synopsis, reminders, recording list, menu) is visible; the
     * pager and buttons pane may still be up. Most remote handlers use this to decide whether
     * plain-player keys apply.
     */
    private boolean isAllHiddenOrPageContainerVisible() {
        return (fragmentEpgContainer.getVisibility() != View.VISIBLE && (synopsisContainer == null || synopsisContainer.getVisibility() != View.VISIBLE)
                && (reminderContainer == null || reminderContainer.getVisibility() != View.VISIBLE) && (recordingListContainer == null || recordingListContainer.getVisibility() != View.VISIBLE)
                && (menuContainer == null || menuContainer.getVisibility() != View.VISIBLE));
    }

    private void showChannelDisplay(char number) {
        // A digit first clears every other overlay, so the number is shown alone.
        hideChannelPagerContainer(true, true);
        hideButtonsPane();
        hideRecordingList(false);
        hideEPGContainer(false);
        hideSynopsis(false);
        hideReminder();
        StringBuilder channelNumber;
        // Continues the number already displayed. The regex drops leading zeros and fails on all
        // zeros, so "057" resumes as "57" and "000" restarts from empty.
        if (channelDisplay.getVisibility() == View.VISIBLE) {
            String prevNumber = channelDisplay.getText().toString();
            Matcher matcher = Pattern.compile("^0*([1-9][0-9]*)$").matcher(prevNumber);
            String foundNumber = matcher.find() ? matcher.group(1) : null;
            channelNumber = foundNumber != null ? new StringBuilder(foundNumber) : new StringBuilder();
        } else {
            channelNumber = new StringBuilder();
        }

        // Three digits is the limit. Reaching it tunes at once and hides the display, so the next
        // digit starts a new number.
        if (channelNumber.length() < 3) {
            channelNumber.append(number);
        }

        // Example: typing 5, 7, 3 shows 005, then 057, then 573 and tunes. Typing 5, 7 and then
        // waiting 3 s shows 057, and the hider tunes to it.
        boolean goNow = channelNumber.length() == 3;

        while (channelNumber.length() < 3) {
            channelNumber.insert(0, "0");
        }
        channelDisplay.setText(channelNumber.toString());
        channelDisplay.setVisibility(View.VISIBLE);

        // Each digit restarts the 3 s timer, so the number is committed 3 s after the last key.
        handler.removeCallbacks(channelDisplayHider);
        handler.postDelayed(channelDisplayHider, 3000);

        if (goNow) {
            channelDisplayGo();
        }
    }

    /**
     * go=true tunes through channelDisplayGo, which calls back here with go=false. go=false fades
     * the number out and cancels its timer without tuning.
     */
    private void hideChannelDisplay(boolean go) {
        if (channelDisplay.getVisibility() == View.VISIBLE) {
            if (go) {
                channelDisplayGo();
            } else {
                channelDisplay.startAnimation(animationFadeOut);
                channelDisplay.setVisibility(View.GONE);
                handler.removeCallbacks(channelDisplayHider);
                // If nothing is playing, or a radio is playing, once the number is gone the EPG
                // opens.
                if (getMediaPlayer().getCurrentMedia() == null || getMediaPlayer().isPlayingRadio()) {
                    showEPGContainer();
                }
            }
        }
    }

    /**
     * The lookup uses the zero-padded three-digit text, for example "057". What happens for a
     * number with no channel depends on getChannelByNumber and play.
     */
    private void channelDisplayGo() {
        getMediaPlayer().play(getMainActivity().getChannelLoader().getChannelByNumber(channelDisplay.getText().toString()));
        hideChannelDisplay(false);
    }

    @Override
    public void showInfoMessage(String message) {
        infoMessage.setText(message);
        if (infoMessage.getVisibility() != View.VISIBLE) {
            infoMessage.startAnimation(animationFadeIn);
            infoMessage.setVisibility(View.VISIBLE);
        }

        // A new message replaces the text and restarts the 3 s timer; the fade-in runs only if the
        // label was hidden.
        handler.removeCallbacks(infoMessageHider);
        handler.postDelayed(infoMessageHider, 3000);
    }

    private void hideInfoMessage() {
        if (infoMessage.getVisibility() != View.GONE) {
            infoMessage.startAnimation(animationFadeOut);
            infoMessage.setVisibility(View.GONE);
        }
        handler.removeCallbacks(infoMessageHider);
    }

    /**
     * Shows or refreshes the bottom pager for the current media. changePage=true snaps it to the
     * playing channel unless the user is browsing. The pause, unpause and end callbacks pass false
     * so they don't move it.
     */
    private void showChannelPagerContainer(boolean changePage) {
        Log.i(TAG, "showChannelPagerContainer");

        Media currentMedia = getMediaPlayer().getCurrentMedia();

        // Nothing is shown for radio or when nothing plays. Outside full screen the pager page is
        // only synced to the playing channel and stays hidden.
        if (currentMedia != null && !currentMedia.isRadio()) {
            if (!isFullScreen) {
                if (currentMedia instanceof Channel) {
                    updateChannelPagerPage((Channel) currentMedia);
                }
            } else if (isAllHiddenOrPageContainerVisible()) {
                // In full screen the pager appears only when no full overlay is open, and it
                // replaces the buttons pane. The audio and subtitle labels are refreshed from the
                // player each time.
                hideButtonsPane();

                infoAudio.setText(getMediaPlayer().getAudioTrackName());
                infoSubtitle.setText(getMediaPlayer().getSubtitleTrackName());

                if (currentMedia instanceof Channel) {
                    if (changePage && !viewPagerScrolledByUser) {
                        updateChannelPagerPage((Channel) currentMedia);
                    }
                    recordingPane.setVisibility(View.GONE);
                    channelPager.setVisibility(View.VISIBLE);
                } else if (currentMedia instanceof Recording) {
                    // For a recording the pager area switches to the recording controls, filled
                    // from the player: channel logo or default icon, a title masked when parental
                    // control denies it, the rating icon, position, duration, play/pause icon, and
                    // a seek bar at getRelativePosition × 100.
                    ImageView recordChannelLogo = recordingPane.findViewById(R.id.channelLogo);
                    ImageView recordRating = recordingPane.findViewById(R.id.programAge);
                    TextView recordTitle = recordingPane.findViewById(R.id.programTitle);
                    TextView recordTimeStart = recordingPane.findViewById(R.id.progressStart);
                    TextView recordTimeEnd = recordingPane.findViewById(R.id.progressEnd);
                    Recording recording = (Recording) currentMedia;
                    String iconPath = recording.getChannel().getIconUrl();
                    if (iconPath != null) {
                        Glide.with(getContext())
                                .load(iconPath)
                                .into(recordChannelLogo);
                    } else {
                        Bitmap defaultLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_channel);
                        recordChannelLogo.setImageBitmap(defaultLogo);
                    }
                    recordTitle.setText(getMainActivity().getParentalControl().hasPermission(currentMedia) ? recording.getTitle() : getString(R.string.program_restricted));
                    // The rating icon is found by name; for example, rating "14" looks up the
                    // drawable icon_rating_14.
                    int resId = this.getResources().getIdentifier("icon_rating_" + recording.getRating().toLowerCase(), "drawable",
                            requireContext().getPackageName());

                    recordRating.setImageResource(resId);
                    recordTimeStart.setText(getMediaPlayer().getCurrentPosition());
                    recordTimeEnd.setText(getMediaPlayer().getDuration());

                    ImageView pausePlayRecBtn = recordingPane.findViewById(R.id.recordPause);
                    SeekBar seekBar = recordingPane.findViewById(R.id.seekBar);

                    pausePlayRecBtn.setImageResource(getMediaPlayer().isPlaying() ?
                            R.drawable.icon_player_pause :
                            R.drawable.icon_player_play);
                    seekBar.setProgress((int) (getMediaPlayer().getRelativePosition() * 100));

                    // Focus moves to the controls' show-buttons button only when the pager or the
                    // recording pane was not yet visible, so a refresh while it is on screen keeps
                    // the user's focus.
                    if (channelPagerContainer.getVisibility() != View.VISIBLE
                            || recordingPane.getVisibility() != View.VISIBLE) {
                        recordingPane.findViewById(R.id.showButtonsPane).requestFocus();

                    }
                    channelPager.setVisibility(View.GONE);
                    recordingPane.setVisibility(View.VISIBLE);
                }

                // The pager slides in only from GONE; a visible pager just has its hide timer
                // re-armed below.
                if (isAllHidden() && channelPagerContainer.getVisibility() == View.GONE) {
                    channelPagerContainer.startAnimation(animationSlideInBottom);
                    channelPagerContainer.setVisibility(View.VISIBLE);
                }
                resetChannelPagerContainerHider();
            }
        }
    }

    /**
     * Maps a channel to its pager item and, at the wrap points, picks the edge item next to the
     * current one. Example with getCount() 12: on item 1 a target of 10 becomes 0, and on item 10
     * a target of 1 becomes 11. Other targets are used as they are, and the jump is immediate,
     * with no smooth scroll.
     */
    private void updateChannelPagerPage(Channel channel) {
        int targetItem = channelPagerAdapter.getChannelPosition(channel);

        if (channelPager.getCurrentItem() == 1 && targetItem == channelPagerAdapter.getCount() - 2) {
            targetItem = 0;
        } else if (channelPager.getCurrentItem() == channelPagerAdapter.getCount() - 2 && targetItem == 1) {
            targetItem = channelPagerAdapter.getCount() - 1;
        }

        channelPager.setCurrentItem(targetItem, false);
    }

    /**
     * With force the pager hides whatever the player state. Without it the pager stays while the
     * player is paused or stopped, which is how the 5 s hider leaves it up when nothing plays.
     * Either way the timer is cancelled and user browsing is reset.
     */
    private void hideChannelPagerContainer(boolean force, boolean resetChannel) {
        if (channelPagerContainer != null && channelPagerContainer.getVisibility() == View.VISIBLE) {
            viewPagerScrolledByUser = false;
            handler.removeCallbacks(channelPagerContainerHider);
            if (force || getMediaPlayer().isPlaying()) {
                channelPagerContainer.startAnimation(animationSlideOutBottom);
                channelPagerContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Acts once a scroll has fully settled on the selected page. If that page is the first or
        // the last item, the adapter is told its data changed.
        if (positionOffset == 0 && position == channelCurrentPage && channelPager.getAdapter() != null) {
            int lastPosition = channelPager.getAdapter().getCount();

            // The pre-decrement turns the count into the last index, for example 12 becomes 11,
            // before the comparison.
            if (position == 0 || position == --lastPosition) {
                channelPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "Page selected: " + position);
        // Any page change, by the user or by code, keeps the pager on screen for another 5 s.
        resetChannelPagerContainerHider();
        channelCurrentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A touch drag marks the pager as browsed by the user. The left/right key handlers set the
        // same flag themselves.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            viewPagerScrolledByUser = true;
        }
    }

    /**
     * The remove-then-post pair is synchronized on the runnable, so a second caller cannot
     * interleave between the two calls. The net effect is always a single hider due 5 s from the
     * latest call.
     */
    private void resetChannelPagerContainerHider() {
        synchronized (channelPagerContainerHider) {
            handler.removeCallbacks(channelPagerContainerHider);
            handler.postDelayed(channelPagerContainerHider, 5000);
        }
    }

    @Override
    public void updateUiType(Authentication.UiType type) {
        // BASIC hides the message icon, the last-watched grid and the extra button group, links
        // the VOD and subtitle buttons to each other for left/right focus, and closes the
        // recording list and menu. ADVANCED shows them again, links VOD back to the menu button
        // and clears the subtitle button's right link.
        switch (type) {
            case BASIC:
                hideNewMessageIcon();
                fragmentVideoRoot.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.GONE);
                fragmentVideoRoot.findViewById(R.id.buttonsPaneUi).setVisibility(View.GONE);
                fragmentVideoRoot.findViewById(R.id.buttonsPaneVod).setNextFocusLeftId(R.id.buttonsPaneSubtitle);
                fragmentVideoRoot.findViewById(R.id.buttonsPaneSubtitle).setNextFocusRightId(R.id.buttonsPaneVod);

                hideRecordingList(true);
                hideMenu();
                break;
            case ADVANCED:
                showNewMessagesIcon();
                fragmentVideoRoot.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.VISIBLE);
                fragmentVideoRoot.findViewById(R.id.buttonsPaneUi).setVisibility(View.VISIBLE);
                fragmentVideoRoot.findViewById(R.id.buttonsPaneVod).setNextFocusLeftId(R.id.buttonsPaneMenu);
                fragmentVideoRoot.findViewById(R.id.buttonsPaneSubtitle).setNextFocusRightId(View.NO_ID);
                break;
        }
    }

    private void showNewMessagesIcon() {
        // The messages button appears, with its count, only when the account allows messages and
        // at least one is new. It is spliced into the focus chain between favorites and menu. With
        // 0 new messages nothing changes here; callers hide the icon separately.
        if (getMainActivity().getAuthentication().showMessages()) {
            int newMessages = getMainActivity().getMessageLoader().getNewMessages();
            if (newMessages > 0) {
                TextView newMessageCountView = buttonsPane.findViewById(R.id.newMessageCount);
                newMessageCountView.setText(String.format("%d", newMessages));

                buttonsPane.findViewById(R.id.buttonsPaneMessages).setVisibility(View.VISIBLE);
                buttonsPane.findViewById(R.id.buttonsPaneFavorites).setNextFocusRightId(R.id.buttonsPaneMessages);
                buttonsPane.findViewById(R.id.buttonsPaneMenu).setNextFocusLeftId(R.id.buttonsPaneMessages);

            }
        }
    }

    /**
     * Removes the messages button and reconnects favorites and menu directly, so left/right focus
     * skips the missing view.
     */
    private void hideNewMessageIcon() {
        buttonsPane.findViewById(R.id.buttonsPaneMessages).setVisibility(View.GONE);
        buttonsPane.findViewById(R.id.buttonsPaneFavorites).setNextFocusRightId(R.id.buttonsPaneMenu);
        buttonsPane.findViewById(R.id.buttonsPaneMenu).setNextFocusLeftId(R.id.buttonsPaneFavorites);
    }

    /**
     * Posted to the handler. It refreshes the open menu's messages grid, then shows or hides the
     * icon according to the current new-message count.
     */
    public void onMessagesUpdated() {
        handler.post(() -> {
            if (menuContainer != null) {
                GridView messagesGrid = menuContainer.findViewById(R.id.messagesGrid);
                MessagesGridAdapter messagesGridAdapter = (MessagesGridAdapter) messagesGrid.getAdapter();
                messagesGridAdapter.update();
            }

            if (getMainActivity().getMessageLoader().getNewMessages() > 0) {
                showNewMessagesIcon();
            } else {
                hideNewMessageIcon();
            }
        });
    }

    /**
     * Rebuilds the buttons pane for the current media each time it opens, hiding the pager first.
     */
    private void showButtonsPane() {

        //Ocultar o seletor de canais
        hideChannelPagerContainer(true, false);

        //Verificar se o usuário possui Vod
        if(this.getMainActivity().hasVod()) {
            // Whether the VOD button shows depends on hasVod, and the menu button's right
            // neighbour follows it, so focus moves from menu to VOD or straight to Back.
            buttonsPane.findViewById(R.id.buttonsPaneVod).setVisibility(View.VISIBLE);
            buttonsPane.findViewById(R.id.buttonsPaneMenu).setNextFocusRightId(R.id.buttonsPaneVod);
        }
        else {
            buttonsPane.findViewById(R.id.buttonsPaneVod).setVisibility(View.GONE);
            buttonsPane.findViewById(R.id.buttonsPaneMenu).setNextFocusRightId(R.id.buttonsPaneBack);
        }

        Media media = getMediaPlayer().getCurrentMedia();

        // The favorite, start-over and recordings entries are set up from the playing Channel. The
        // favorite icon reflects its current state, and start-over appears when the channel has
        // either start-over or catch-up.
        if(media instanceof Channel) {
            buttonsPane.findViewById(R.id.buttonsPaneFavorites).setVisibility(View.VISIBLE);
            Channel channel = (Channel) media;
            if(channel.isFavorite())
                ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites_on);
            else
                ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites);

            // Opções de Catchup e StartOver
            if((channel.isHasStartOver() || channel.isHasCatchUp())) {
                buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.VISIBLE);
            }
            else
                buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.GONE);

            // Opção de gravação
            ChannelLoader channelLoader = getMainActivity().getChannelLoader();
            if(channelLoader.hasRecordingChannels())
                buttonsPane.findViewById(R.id.buttonsPaneRecordings).setVisibility(View.VISIBLE);
            else
                buttonsPane.findViewById(R.id.buttonsPaneRecordings).setVisibility(View.GONE);

        } else {
            buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.GONE);
            buttonsPane.findViewById(R.id.buttonsPaneFavorites).setVisibility(View.GONE);
        }

        // Se o teclado do controle parental existir, mostra-o e esconde a opção "Canais".
        if(parentalControlNumericPad != null) {
            showParentalPasswordNumericPad();
            buttonsPane.findViewById(R.id.buttonsPaneChannelsContainer).setVisibility(View.GONE);
        }
        else
            buttonsPane.findViewById(R.id.buttonsPaneChannelsContainer).setVisibility(View.VISIBLE);

        buttonsPane.startAnimation(animationSlideInBottom);
        buttonsPane.setVisibility(View.VISIBLE);

        // Focus always lands on Back, not on the last button used.
        buttonsPane.findViewById(R.id.buttonsPaneBack).requestFocus();
    }

    public void hideButtonsPane() {

        // Hiding the pane also hides the PIN pad. In full screen with the player not playing, the
        // pager is shown in its place.
        if(buttonsPane.getVisibility() == View.VISIBLE) {
            hideParentalPasswordNumericPad();
            buttonsPane.startAnimation(animationSlideOutBottom);
            buttonsPane.setVisibility(View.GONE);
            if(isFullScreen && !this.getMediaPlayer().isPlaying())
                showChannelPagerContainer(true);
        }
    }

    private void showEPGContainer() {

        // Limpar a tela toda, guardando o que estava visível e focado para
        // depois ser restabelecido.
        if(fragmentEpgContainer.getVisibility() != View.VISIBLE) {

            // Only the buttons pane is remembered. Other overlays are closed below and are not
            // restored when the guide closes.
            if(buttonsPane.getVisibility() == View.VISIBLE) {
                focusedBeforeEPGContainer = fragmentVideoRoot.findFocus();
                visibleBeforeEPGContainer = buttonsPane;
            }
            // The PIN overlay is hidden but kept; hideEPGContainer fades it back in when in full
            // screen.
            if(parentalControlContainer != null) {
                parentalControlContainer.startAnimation(this.animationFadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }
            if(visibleBeforeEPGContainer != null && visibleBeforeEPGContainer.getVisibility() == View.VISIBLE) {
                visibleBeforeEPGContainer.startAnimation(this.animationFadeOut);
                visibleBeforeEPGContainer.setVisibility(View.GONE);
            }

            hideChannelDisplay(false);
            hideSynopsis(false);
            hideReminder();
            hideChannelPagerContainer(true, true);
            hideMenu();

            // The guide opens on the all-channels category, positioned at the player's current
            // channel.
            FragmentEpg fragmentEpg = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
            if(fragmentEpg != null) {
                fragmentEpg.goToCategory("ALL_CHANNELS");
                fragmentEpg.goToChannel(getMediaPlayer().getCurrentChannel());
            }

            fragmentEpgContainer.startAnimation(animationSlideInBottom);
            fragmentEpgContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideEPGContainer(boolean restoreFocus) {
        
        if(fragmentEpgContainer.getVisibility() == View.VISIBLE) {
            
            FragmentEpg fragmentEpg = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
            if(fragmentEpg != null)
                fragmentEpg.hideEpgChannelCategory();

            // Leaving the guide while a radio plays, or while the player is fully stopped, calls
            // goBack on the player. The category close above runs for its side effect only; its
            // return value matters only in remoteControlBack.
            if(getMediaPlayer().isPlayingRadio() || getMediaPlayer().isFullStopped())
                getMediaPlayer().goBack();

            fragmentEpgContainer.startAnimation(animationSlideOutBottom);
            fragmentEpgContainer.setVisibility(View.GONE);

            // In full screen, restoreFocus brings back the saved buttons pane and its focused
            // view; otherwise the pager is shown if nothing plays. The PIN overlay fades back in,
            // and the saved pair is cleared either way.
            if(isFullScreen) {
                if (restoreFocus && visibleBeforeEPGContainer != null) {
                    visibleBeforeEPGContainer.startAnimation(animationFadeIn);
                    visibleBeforeEPGContainer.setVisibility(View.VISIBLE);
                    if (focusedBeforeEPGContainer != null)
                        focusedBeforeEPGContainer.requestFocus();
                } else if(!this.getMediaPlayer().isPlaying())
                    showChannelPagerContainer(true);

                if(parentalControlContainer != null) {
                    parentalControlContainer.startAnimation(animationFadeIn);
                    parentalControlContainer.setVisibility(View.VISIBLE);
                }
            }

            visibleBeforeEPGContainer = null;
            focusedBeforeEPGContainer = null;
        }
    }

    /**
     * Picks the media to describe. That is the pager's channel when the pager is visible and the
     * player is on a channel or on nothing, and otherwise the playing media. Channels load the
     * synopsis of their current program and recordings load their own; the result arrives later
     * through showSynopsis.
     */
    private void showInfo() {
        
        Media media = getMediaPlayer().getCurrentMedia();

        if(media == null || media instanceof Channel) {
            if (channelPagerContainer != null && channelPagerContainer.getVisibility() == View.VISIBLE)
                media = channelPagerAdapter.getChannel(channelCurrentPage);
        }
        if(media != null) {
            if(media instanceof Channel)
                synopsisLoader.loadSynopsis(((Channel) media).getCurrentProgram());
            else if(media instanceof Recording)
                synopsisLoader.loadSynopsis((Recording) media);
        }
    }

    @Override
    public void showSynopsis(Synopsis synopsis) {
        Log.i(TAG, "showSynopsis");
        // Ignored once the fragment is detached. hasPermission decides below whether the title,
        // description and program image are shown or masked.
        if(!isDetached()) {

            boolean hasPermission = getMainActivity().getParentalControl().hasPermission(synopsis.getProgram());

            // Set only when the pager is browsing a channel other than the playing one, compared
            // with equals, so hideSynopsis(true) can reopen the pager there.
            wasShowingChannelPager = false;

            if(channelPagerContainer.getVisibility() == View.VISIBLE) {
                Channel c = channelPagerAdapter.getChannel(channelCurrentPage);
                if (c != null && !c.equals(getMediaPlayer().getCurrentMedia()))
                    wasShowingChannelPager = true;
            }

            if (parentalControlContainer != null && parentalControlContainer.getVisibility() == View.VISIBLE) {
                parentalControlContainer.startAnimation(animationFadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }

            hideChannelDisplay(false);
            hideChannelPagerContainer(true, true);

            // The earlier state is captured only when the synopsis first opens. Paging to another
            // program while it is open keeps the original beforeSynopsis and focus.
            if(synopsisContainer == null || synopsisContainer.getVisibility() != View.VISIBLE) {

                lastFocusedView = fragmentVideoRoot.findFocus();

                // Priority order: recording list, then EPG, then buttons pane. Only one of them is
                // saved, and that one is faded out.
                if (recordingListContainer != null && recordingListContainer.getVisibility() == View.VISIBLE)
                    beforeSynopsis = recordingListContainer;
                else if (fragmentEpgContainer.getVisibility() == View.VISIBLE)
                    beforeSynopsis = fragmentEpgContainer;
                else if(buttonsPane.getVisibility() == View.VISIBLE)
                    beforeSynopsis = buttonsPane;
                else
                    beforeSynopsis = null;

                if (beforeSynopsis != null && beforeSynopsis.getVisibility() == View.VISIBLE) {
                    beforeSynopsis.startAnimation(animationFadeOut);
                    beforeSynopsis.setVisibility(View.GONE);
                }
            }

            boolean needAutoFocus = false;
            // The container is built here and removed after every hide, so needAutoFocus is true
            // exactly when this call built it, and only then does the main button take focus.
            if(synopsisContainer == null) {
                needAutoFocus = true;
                synopsisContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.container_synopsis, fragmentVideoRoot, false);
                // Swipes map onto the remote handlers with the direction turned around: a right
                // swipe acts like D-pad left, and an up swipe like D-pad down.
                synopsisContainer.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
                    @Override
                    public boolean onSwipeRight() {
                        return remoteControlLeft();
                    }

                    @Override
                    public boolean onSwipeLeft() {
                        return remoteControlRight();
                    }

                    @Override
                    public boolean onSwipeUp() {
                        return remoteControlDown();
                    }

                    @Override
                    public boolean onSwipeDown() {
                        return remoteControlUp();
                    }
                });

                synopsisContainer.setVisibility(View.GONE);
                synopsisContainer.findViewById(R.id.windowClose).setOnClickListener(v -> hideSynopsis(true));
                // This toggle changes what the D-pad does: while it is selected, left and right
                // page through programs and up and down through channels (see remoteControlLeft,
                // Right, Up and Down).
                synopsisContainer.findViewById(R.id.synopsisDirectionalControl).setOnClickListener(v -> v.setSelected(!v.isSelected()));

                fragmentVideoRoot.addView(synopsisContainer);

                // The main button's tag, set by updateSynopsisButton, picks the action: play
                // (which also closes this and the recording list), add a reminder, or delete one.
                synopsisContainer.findViewById(R.id.synopsisPlay).setOnClickListener(playButton -> {

                    if(synopsisContainer != null) {

                        if("play".equals(synopsisContainer.findViewById(R.id.synopsisPlay).getTag())) {
                            getMediaPlayer().play(((Synopsis) synopsisContainer.getTag()).getMedia());

                            hideSynopsis(false);
                            hideRecordingList(false);

                        } else if("insert".equals(synopsisContainer.findViewById(R.id.synopsisPlay).getTag())) {
                            reminderLoader.insertReminder((Synopsis) synopsisContainer.getTag());
                        } else if("delete".equals(synopsisContainer.findViewById(R.id.synopsisPlay).getTag())) {
                            reminderLoader.deleteReminder((Synopsis) synopsisContainer.getTag());
                        }
                    }
                });

                // The header clock gets the current text now and is registered so ticks update it;
                // hideSynopsis unregisters it.
                TextView headerClock = synopsisContainer.findViewById(R.id.synopsisHeaderClock);
                headerClock.setText(currentTime);

                synchronized (headerClocks) {
                    headerClocks.add(synopsisContainer.findViewById(R.id.synopsisHeaderClock));
                }
            }

            // The Synopsis is kept as the container's tag. Ticks, the main button and the D-pad
            // handlers all read it back from there.
            synopsisContainer.setTag(synopsis);

            TextView headerTitle = synopsisContainer.findViewById(R.id.headerTitle);
            TextView programType = synopsisContainer.findViewById(R.id.programType);
            ImageView channelLogo = synopsisContainer.findViewById(R.id.channelLogo);

            ProgressBar synopsisProgressBar = synopsisContainer.findViewById(R.id.synopsisProgressBar);
            ImageView synopsisIcon = synopsisContainer.findViewById(R.id.synopsisIcon);
            ImageView synopsisChannelIcon = synopsisContainer.findViewById(R.id.synopsisChannelIcon);
            TextView synopsisTitle = synopsisContainer.findViewById(R.id.title);
            TextView synopsisDate = synopsisContainer.findViewById(R.id.date);
            TextView synopsisTime = synopsisContainer.findViewById(R.id.time);
            TextView synopsisCategory = synopsisContainer.findViewById(R.id.category);
            TextView synopsisContent = synopsisContainer.findViewById(R.id.synopsis);
            TextView synopsisActorsLabel = synopsisContainer.findViewById(R.id.label_actors);
            TextView synopsisActors = synopsisContainer.findViewById(R.id.actors);
            TextView synopsisDirectorLabel = synopsisContainer.findViewById(R.id.label_director);
            TextView synopsisDirector = synopsisContainer.findViewById(R.id.director);
            TextView synopsisCountry = synopsisContainer.findViewById(R.id.country);
            TextView synopsisYear = synopsisContainer.findViewById(R.id.year);
            ImageView synopsisAge = synopsisContainer.findViewById(R.id.age);

            headerTitle.setText(String.format("%s %s", synopsis.getChannel().getNumber(), synopsis.getChannel().getName()));

            // Label priority: recording, live (already started), next (start equals the channel's
            // next program start), later today, tomorrow, and soon for anything further out.
            if(synopsis.isRecording())
                programType.setText(R.string.recording);
            else if(synopsis.hasStarted())
                programType.setText(R.string.live);
            else {
                Program nextProgram = synopsis.getChannel().getNextProgram();
                if(nextProgram != null && nextProgram.getStart() == synopsis.getStart())
                    programType.setText(R.string.next);
                else {
                    // Worked case at 21:00: a 22:30 start is before today's 23:59:59.999, so it is
                    // later_on; 09:00 the next day is before tomorrow's 23:59:59.999, so it is
                    // tomorrow; two days out it is soon.
                    Calendar synopsisStart = Calendar.getInstance();
                    synopsisStart.setTimeInMillis(synopsis.getStart());

                    Calendar calendarEndOfToday = Calendar.getInstance();
                    calendarEndOfToday.set(Calendar.HOUR_OF_DAY, 23);
                    calendarEndOfToday.set(Calendar.MINUTE, 59);
                    calendarEndOfToday.set(Calendar.SECOND, 59);
                    calendarEndOfToday.set(Calendar.MILLISECOND, 999);

                    if(calendarEndOfToday.getTimeInMillis() > synopsisStart.getTimeInMillis()) {
                        programType.setText(R.string.later_on);
                    }
                    else {
                        Calendar calendarEndOfTomorrow = Calendar.getInstance();
                        calendarEndOfTomorrow.set(Calendar.HOUR_OF_DAY, 23);
                        calendarEndOfTomorrow.set(Calendar.MINUTE, 59);
                        calendarEndOfTomorrow.set(Calendar.SECOND, 59);
                        calendarEndOfTomorrow.set(Calendar.MILLISECOND, 999);
                        calendarEndOfTomorrow.add(Calendar.DAY_OF_MONTH, 1);

                        if(calendarEndOfTomorrow.getTimeInMillis() > synopsisStart.getTimeInMillis())
                            programType.setText(R.string.tomorrow);
                        else
                            programType.setText(R.string.soon);
                    }
                }
            }

            synopsisProgressBar.setProgress(synopsis.getProgram().getProgress());

            String channelLogoUrl = synopsis.getChannel().getIconUrl();
            if(channelLogoUrl != null)
                Glide.with(getContext()).load(channelLogoUrl).into(channelLogo);
            else
                channelLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel));

            synopsisChannelIcon.setVisibility(View.VISIBLE);
            if(channelLogoUrl != null)
                Glide.with(getContext()).load(channelLogoUrl).into(synopsisChannelIcon);
            else
                synopsisChannelIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel));

            // The program image is cleared first, and the channel icon stays visible as a fallback
            // until a program image actually loads. Restricted programs never load one.
            synopsisIcon.setImageBitmap(null);
            if(hasPermission && synopsis.getIcon() != null) {
                Glide.with(requireActivity())
                        .load(synopsis.getIcon())
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                synopsisChannelIcon.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(synopsisIcon);
            }

            // Only the first letter of the formatted date is capitalized; the rest is left as
            // formatted.
            String dateString = Formatter.completeDateFormat.format(synopsis.getStart());
            dateString = dateString.substring(0,1).toUpperCase() + dateString.substring(1);
            if(hasPermission){
                synopsisTitle.setText(synopsis.getTitle());
                synopsisContent.setText(synopsis.getDescription());
            }else{
                synopsisTitle.setText(R.string.program_restricted);
                synopsisContent.setText(R.string.program_restricted);
            }
            synopsisDate.setText(dateString);
            synopsisTime.setText(String.format("%s - %s.", Formatter.timeFormat.format(synopsis.getStart()), Formatter.timeFormat.format(synopsis.getEnd())));
            synopsisAge.setImageResource(getResources().getIdentifier("icon_rating_" + synopsis.getRating().toLowerCase(), "drawable", requireContext().getPackageName()));
            // Optional fields are hidden when they are null or empty, and the actor and director
            // labels follow the same test as their values.
            synopsisCategory.setVisibility(synopsis.getCategory() != null && synopsis.getCategory().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisCategory.setText(synopsis.getCategory());
            synopsisYear.setText(synopsis.getProductionYear());
            synopsisYear.setVisibility(synopsis.getProductionYear() != null && synopsis.getProductionYear().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisCountry.setText(synopsis.getCountry());
            synopsisCountry.setVisibility(synopsis.getCountry() != null && synopsis.getCountry().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisActorsLabel.setVisibility(synopsis.getActors() != null && synopsis.getActors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisActors.setVisibility(synopsis.getActors() != null && synopsis.getActors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisActors.setText(synopsis.getActors());
            synopsisDirectorLabel.setVisibility(synopsis.getDirectors() != null && synopsis.getDirectors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisDirector.setVisibility(synopsis.getDirectors() != null && synopsis.getDirectors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisDirector.setText(synopsis.getDirectors());

            updateSynopsisButton(synopsis);

            // On first show it slides in and bringToFront places it above overlays added after it;
            // a synopsis that is already visible is updated in place.
            if(synopsisContainer.getVisibility() != View.VISIBLE) {
                synopsisContainer.startAnimation(animationSlideInBottom);
                synopsisContainer.setVisibility(View.VISIBLE);
                synopsisContainer.bringToFront();
            }

            if(needAutoFocus) {
                synopsisContainer.findViewById(R.id.synopsisPlay).requestFocus();
            }
        }
    }

    @Override
    public void updateSynopsisButton(final Synopsis synopsis) {
        // Only updates when this synopsis is still the one displayed (equals against the tag), so
        // late calls for another program are ignored.
        if (synopsisContainer != null && synopsis.equals(synopsisContainer.getTag())) {
            // Started or recorded: Watch, tag "play". Future with a reminder: delete icon, tag
            // "delete". Future without one: insert icon, tag "insert". The reminder badge follows
            // the same cases.
            if (synopsis.isRecording() || synopsis.hasStarted()) {
                synopsisContainer.findViewById(R.id.iconReminder).setVisibility(View.GONE);
                synopsisContainer.findViewById(R.id.synopsisPlay).setTag("play");
                ((TextView) synopsisContainer.findViewById(R.id.synopsisPlayLabel)).setText(R.string.watch);
                ((ImageView) synopsisContainer.findViewById(R.id.synopsisPlayIcon)).setImageResource(R.drawable.icon_player_play);
            } else {
                ((TextView) synopsisContainer.findViewById(R.id.synopsisPlayLabel)).setText(R.string.reminder);

                if (reminderLoader.hasReminder(synopsis)) {
                    synopsisContainer.findViewById(R.id.iconReminder).setVisibility(View.VISIBLE);
                    synopsisContainer.findViewById(R.id.synopsisPlay).setTag("delete");
                    ((ImageView) synopsisContainer.findViewById(R.id.synopsisPlayIcon)).setImageResource(R.drawable.icon_delete);
                } else {
                    synopsisContainer.findViewById(R.id.iconReminder).setVisibility(View.GONE);
                    synopsisContainer.findViewById(R.id.synopsisPlay).setTag("insert");
                    ((ImageView) synopsisContainer.findViewById(R.id.synopsisPlayIcon)).setImageResource(R.drawable.icon_insert);
                }
            }
        }
    }

    /**
     * rebuild=true restores whatever the synopsis replaced; false only closes it. Either way its
     * clock is unregistered and the saved state is cleared at the end.
     */
    private void hideSynopsis(boolean rebuild) {
        Log.i(TAG, "hideSynopsis");
        if (synopsisContainer == null || synopsisContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        TextView synopsisHeaderClock = synopsisContainer.findViewById(R.id.synopsisHeaderClock);
        synchronized (headerClocks) {
            headerClocks.remove(synopsisHeaderClock);
        }

        // A fresh animation instance carries the end listener. The view and the field are dropped
        // in a post after the slide-out finishes, so the exit animation can still play after the
        // view is set to GONE.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(() -> {
                    fragmentVideoRoot.removeView(synopsisContainer);
                    synopsisContainer.setTag(null);
                    synopsisContainer = null;
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        synopsisContainer.startAnimation(animation);
        synopsisContainer.setVisibility(View.GONE);

        // Restore order in full screen: the browsed pager first, then the saved overlay and its
        // focus. With nothing to restore, the pager appears if the screen is empty and nothing
        // plays. The PIN overlay is faded back in either way.
        if (isFullScreen) {
            if (rebuild && (wasShowingChannelPager || beforeSynopsis != null)) {
                if (wasShowingChannelPager) {
                    showChannelPagerContainer(false);
                } else {
                    beforeSynopsis.setVisibility(View.VISIBLE);
                    beforeSynopsis.startAnimation(animationFadeIn);
                    if (lastFocusedView != null) {
                        lastFocusedView.requestFocus();
                    }
                }
            } else if (isAllHidden() && !getMediaPlayer().isPlaying()) {
                showChannelPagerContainer(true);
            }
            if (parentalControlContainer != null) {
                parentalControlContainer.startAnimation(animationFadeIn);
                parentalControlContainer.setVisibility(View.VISIBLE);
            }
        }

        lastFocusedView = null;
        beforeSynopsis = null;
    }

    @Override
    public void notifyReminder(Reminder reminder) {
        // Reminders are shown only in full screen, and only when the reminder's start equals the
        // start of the channel's current program.
        if (!isFullScreen) {
            return;
        }

        Channel channel = getMainActivity().getChannelLoader().getChannelById(reminder.getChannelId());
        if (channel != null) {
            Program program = channel.getCurrentProgram();
            if (program != null && program.getStart() == reminder.getStart()) {
                showReminder(program);
            }
        }
    }

    private void showReminder(Program program) {
        // The first reminder clears the screen and builds the container; later ones are appended
        // to it until it is hidden.
        if (reminderContainer == null) {
            hideChannelPagerContainer(true, true);
            hideButtonsPane();
            hideRecordingList(false);
            hideEPGContainer(false);
            hideSynopsis(false);
            hideMenu();
            hideInfoPane();
            reminderContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.container_reminder, fragmentVideoRoot, false);
            reminderContainer.setOnClickListener(v -> hideReminder());
            fragmentVideoRoot.addView(reminderContainer);
            reminderContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up));
        }

        LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.item_reminder, fragmentVideoRoot, false);
        String date = Formatter.completeDateFormat.format(program.getStart());
        date = date.substring(0, 1).toUpperCase() + date.substring(1);

        // The Program is kept on the play button's tag. Clicking it plays that program's channel
        // and closes all reminders.
        item.findViewById(R.id.reminderPlay).setTag(program);
        item.findViewById(R.id.reminderPlay).setOnClickListener(v -> {
            getMediaPlayer().play(((Program) v.getTag()).getChannel());
            hideReminder();
        });

        ImageView iconView = item.findViewById(R.id.channelLogo);
        TextView channelNumber = item.findViewById(R.id.channelNumber);
        TextView channelName = item.findViewById(R.id.channelName);
        TextView title = item.findViewById(R.id.title);
        TextView dateView = item.findViewById(R.id.date);
        TextView timeView = item.findViewById(R.id.time);
        ImageView ageView = item.findViewById(R.id.age);

        String logoUrl = program.getChannel().getIconUrl();
        if (logoUrl != null) {
            Glide.with(getContext()).load(logoUrl).into(iconView);
        } else {
            iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel));
        }
        channelNumber.setText(program.getChannel().getNumber());
        channelName.setText(program.getChannel().getName());
        if (getMainActivity().getParentalControl().hasPermission(program)) {
            title.setText(program.getTitle());
        } else {
            title.setText(R.string.program_restricted);
        }
        dateView.setText(date);
        timeView.setText(String.format("%s - %s.", Formatter.timeFormat.format(program.getStart()), Formatter.timeFormat.format(program.getEnd())));
        int iconResource = getResources().getIdentifier("icon_rating_" + program.getRating().toLowerCase(),  "drawable", requireContext().getPackageName());
        ageView.setImageResource(iconResource);

        // keep at most three reminders on screen, dropping the oldest
        if (((LinearLayout) reminderContainer.findViewById(R.id.reminderContainer)).getChildCount() > 2) {
            ((LinearLayout) reminderContainer.findViewById(R.id.reminderContainer)).removeViewAt(0);
        }
        ((LinearLayout) reminderContainer.findViewById(R.id.reminderContainer)).addView(item);
        // Focus moves to the play button of the newest reminder.
        item.findViewById(R.id.reminderPlay).requestFocus();
    }

    /**
     * Same deferred removal as the synopsis: the container is set GONE now, and the view and field
     * are dropped in a post after the slide-out ends.
     */
    private void hideReminder() {
        if (reminderContainer == null || reminderContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(() -> {
                    fragmentVideoRoot.removeView(reminderContainer);
                    reminderContainer = null;
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        reminderContainer.startAnimation(animation);
        reminderContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "dispatchKeyEvent: keyCode: " + event.getKeyCode() + " action: " + event.getAction());

        final int key = event.getKeyCode();

        // debounce repeated key presses
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyDownLastKey == key) {
            // First rule: a same-key repeat within KEY_DOWN_INTERVAL is dropped while the synopsis
            // or recording list exists or no full overlay is shown. Digits, delete, OK/Enter and
            // volume are exempt.
            if (!(key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 || key == KeyEvent.KEYCODE_DEL || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                if (keyDownLastTime != 0L && new Date().getTime() - keyDownLastTime < KEY_DOWN_INTERVAL) {
                    if (synopsisContainer != null || recordingListContainer != null || isAllHiddenOrPageContainerVisible()) {
                        return true;
                    }
                }
            }
            // Second rule: within KEY_DOWN_GRID_INTERVAL, any same-key repeat except OK/Enter and
            // volume is dropped while the EPG is visible or the recording list exists.
            if (!(key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                if (keyDownLastTime != 0L && new Date().getTime() - keyDownLastTime < KEY_DOWN_GRID_INTERVAL) {
                    if (fragmentEpgContainer.getVisibility() == View.VISIBLE || recordingListContainer != null) {
                        return true;
                    }
                }
            }
        }

        // Only events that pass update the timestamp, and ACTION_UP resets both values, so the
        // first press after a release is never dropped.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            keyDownLastKey = 0;
            keyDownLastTime = 0L;
        } else {
            keyDownLastKey = key;
            keyDownLastTime = new Date().getTime();
        }

        boolean returnVal = false;

        // Long presses of OK/Enter open the info pane; other long presses return false.
        if (event.isLongPress()) {
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    returnVal = remoteControlEnterLongPress();
                    break;
                default:
                    break;
            }
        } else {
            // Only ACTION_DOWN is handled, and key-ups return false. Keys guarded by
            // getRepeatCount()==0 act once per press, while D-pad, digits, channel and delete keys
            // act on every accepted repeat as well.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (key) {
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_BUTTON_START:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlMenu();
                        }
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_SELECT:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlEnter();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlPlayPause();
                        }
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        returnVal = remoteControlBackspace();
                        break;
                    case KeyEvent.KEYCODE_0:
                        returnVal = remoteControlDigit('0');
                        break;
                    case KeyEvent.KEYCODE_1:
                        returnVal = remoteControlDigit('1');
                        break;
                    case KeyEvent.KEYCODE_2:
                        returnVal = remoteControlDigit('2');
                        break;
                    case KeyEvent.KEYCODE_3:
                        returnVal = remoteControlDigit('3');
                        break;
                    case KeyEvent.KEYCODE_4:
                        returnVal = remoteControlDigit('4');
                        break;
                    case KeyEvent.KEYCODE_5:
                        returnVal = remoteControlDigit('5');
                        break;
                    case KeyEvent.KEYCODE_6:
                        returnVal = remoteControlDigit('6');
                        break;
                    case KeyEvent.KEYCODE_7:
                        returnVal = remoteControlDigit('7');
                        break;
                    case KeyEvent.KEYCODE_8:
                        returnVal = remoteControlDigit('8');
                        break;
                    case KeyEvent.KEYCODE_9:
                        returnVal = remoteControlDigit('9');
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        returnVal = remoteControlUp();
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        returnVal = remoteControlDown();
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        returnVal = remoteControlLeft();
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        returnVal = remoteControlRight();
                        break;
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                    case KeyEvent.KEYCODE_PAGE_UP:
                        returnVal = remoteControlChannelUp();
                        break;
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        returnVal = remoteControlChannelDown();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_RECORD:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlRecord();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_BUTTON_L2:
                    case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlRewind();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_BUTTON_R2:
                    case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlFastForward();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlStop();
                        }
                        break;
                    case KeyEvent.KEYCODE_INFO:
                    case KeyEvent.KEYCODE_PROG_RED:
                    case KeyEvent.KEYCODE_F1:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlRed();
                        }
                        break;
                    case KeyEvent.KEYCODE_GUIDE:
                    case KeyEvent.KEYCODE_PROG_GREEN:
                    case KeyEvent.KEYCODE_F2:
                    case KeyEvent.KEYCODE_F5:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlGreen();
                        }
                        break;
                    case KeyEvent.KEYCODE_PROG_YELLOW:
                    case 1184:
                    case KeyEvent.KEYCODE_F3:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlYellow();
                        }
                        break;
                    case KeyEvent.KEYCODE_PROG_BLUE:
                    case KeyEvent.KEYCODE_F4:
                    case KeyEvent.KEYCODE_F6:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlBlue();
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_BUTTON_B:
                        if (event.getRepeatCount() == 0) {
                            returnVal = remoteControlBack();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return returnVal;
    }

    private boolean remoteControlMenu() {
        // The Menu key toggles the menu. Opened this way, menuButton is null, so hideMenu does not
        // bring the buttons pane back.
        if (menuContainer == null) {
            showMenu(null);
        } else {
            hideMenu();
        }
        return true;
    }

    /**
     * Order of checks: synopsis paging, then leaving the key to focus navigation when the buttons
     * pane or PIN pad is up, then VOD seeking, then pager browsing for live channels. Right moves
     * the pager one item without tuning; OK then tunes.
     */
    private boolean remoteControlRight() {
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE && synopsisContainer.findViewById(R.id.synopsisDirectionalControl).isSelected()) {
            synopsisLoader.loadNextSynopsis(((Synopsis) synopsisContainer.getTag()).getProgram());
            return true;
        }

        if (buttonsPane.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (parentalControlNumericPad != null && parentalControlNumericPad.getVisibility() == View.VISIBLE) {
            return false;
        }

        // VOD with nothing else on screen: right fast-forwards.
        if (isAllHidden() && getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().forward();
            return true;
        }

        if (isAllHiddenOrPageContainerVisible() && getMediaPlayer().isPlayingChannel()) {
            if (isAllHidden()) {
                showChannelPagerContainer(true);
            }
            // Marks browsing so the pager is not snapped back to the playing channel, then moves
            // without smooth scrolling.
            viewPagerScrolledByUser = true;
            channelPager.setCurrentItem(channelPager.getCurrentItem() + 1, false);
            return true;
        }

        // For VOD with the pager up, the key is not consumed but the hide timer is re-armed.
        if (isAllHiddenOrPageContainerVisible() && getMediaPlayer().isPlayingVod()) {
            resetChannelPagerContainerHider();
        }
        return false;
    }

    /**
     * Mirror of remoteControlRight: previous synopsis, rewind for VOD, and the pager one item back
     * for live channels.
     */
    private boolean remoteControlLeft() {
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE && synopsisContainer.findViewById(R.id.synopsisDirectionalControl).isSelected()) {
            synopsisLoader.loadPreviousSynopsis(((Synopsis) synopsisContainer.getTag()).getProgram());
            return true;
        }

        if (buttonsPane.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (parentalControlNumericPad != null && parentalControlNumericPad.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (isAllHidden() && getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().rewind();
            return true;
        }

        if (isAllHiddenOrPageContainerVisible() && getMediaPlayer().isPlayingChannel()) {
            if (isAllHidden()) {
                showChannelPagerContainer(true);
            }
            viewPagerScrolledByUser = true;
            channelPager.setCurrentItem(channelPager.getCurrentItem() - 1, false);
            return true;
        }

        if (isAllHiddenOrPageContainerVisible() && getMediaPlayer().isPlayingVod()) {
            resetChannelPagerContainerHider();
        }
        return false;
    }

    /**
     * Ignored entirely while the lockout runs. '<' deletes one digit and does nothing when the
     * buffer is empty; other characters are appended up to four. The masks show one asterisk per
     * digit, for example three digits give "*", "*", "*", "". The fourth digit schedules the check
     * 500 ms later, replacing any check still pending.
     */
    private void fillParentalControlPassword(char digit) {
        if (getMainActivity().getParentalControl().isBlocked()) return;
        if (digit == '<') {
            if (parentalControlPassword.length() > 0) {
                parentalControlPassword.setLength(parentalControlPassword.length() - 1);
            } else return;
        } else if (parentalControlPassword.length() >= 4) {
            return;
        } else {
            parentalControlPassword.append(digit);
        }
        parentalControlDigit1.setText(parentalControlPassword.length() >= 1 ? "*" : "");
        parentalControlDigit2.setText(parentalControlPassword.length() >= 2 ? "*" : "");
        parentalControlDigit3.setText(parentalControlPassword.length() >= 3 ? "*" : "");
        parentalControlDigit4.setText(parentalControlPassword.length() == 4 ? "*" : "");
        if (parentalControlPassword.length() == 4) {
            handler.removeCallbacks(parentalControlPasswordCompleted);
            handler.postDelayed(parentalControlPasswordCompleted, 500);
        }
    }

    /**
     * With the directional toggle on, up shows the synopsis of the next channel that has a current
     * program. Example: with channels A→B→C→A, starting on A with B empty, B is skipped and C is
     * shown. If C is empty too, the walk stops there and passes C's null program to loadSynopsis.
     * With the buttons pane or PIN pad up the key is left to focus navigation; otherwise up tunes
     * the next channel.
     */
    private boolean remoteControlUp() {
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE &&
                synopsisContainer.findViewById(R.id.synopsisDirectionalControl).isSelected()) {
            Channel initialChannel = ((Synopsis) synopsisContainer.getTag()).getChannel();
            Channel channel = initialChannel.getNextChannel();
            while (channel.getCurrentProgram() == null && !channel.getNextChannel().equals(initialChannel)) {
                channel = channel.getNextChannel();
            }
            synopsisLoader.loadSynopsis(channel.getCurrentProgram());
            return true;
        } else if (buttonsPane.getVisibility() == View.VISIBLE ||
                (parentalControlNumericPad != null && parentalControlNumericPad.getVisibility() == View.VISIBLE)) {
            return false;
        } else if (isAllHiddenOrPageContainerVisible()) {
            viewPagerScrolledByUser = false;
            getMediaPlayer().playNext();
            return true;
        }
        return false;
    }

    /**
     * Mirror of remoteControlUp, walking getPreviousChannel for the synopsis and playing the
     * previous channel otherwise.
     */
    private boolean remoteControlDown() {
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE &&
                synopsisContainer.findViewById(R.id.synopsisDirectionalControl).isSelected()) {
            Channel initialChannel = ((Synopsis) synopsisContainer.getTag()).getChannel();
            Channel channel = initialChannel.getPreviousChannel();
            while (channel.getCurrentProgram() == null && !channel.getPreviousChannel().equals(initialChannel)) {
                channel = channel.getPreviousChannel();
            }
            synopsisLoader.loadSynopsis(channel.getCurrentProgram());
            return true;
        } else if (buttonsPane.getVisibility() == View.VISIBLE ||
                (parentalControlNumericPad != null && parentalControlNumericPad.getVisibility() == View.VISIBLE)) {
            return false;
        } else if (isAllHiddenOrPageContainerVisible()) {
            viewPagerScrolledByUser = false;
            getMediaPlayer().playPrevious();
            return true;
        }
        return false;
    }

    private boolean remoteControlChannelUp() {
        // In the guide the channel keys page the EPG; otherwise, with no full overlay, they tune
        // next or previous. The Down variant below follows the same rule.
        if (fragmentEpgContainer.getVisibility() == View.VISIBLE) {
            FragmentEpg fragment =
                    (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
            if (fragment != null) {
                fragment.pageUp();
                return true;
            }
        }
        if (isAllHiddenOrPageContainerVisible()) {
            viewPagerScrolledByUser = false;
            getMediaPlayer().playNext();
            return true;
        }
        return false;
    }

    private boolean remoteControlChannelDown() {
        if (fragmentEpgContainer.getVisibility() == View.VISIBLE) {
            FragmentEpg fragment =
                    (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
            if (fragment != null) {
                fragment.pageDown();
                return true;
            }
        }
        if (isAllHiddenOrPageContainerVisible()) {
            viewPagerScrolledByUser = false;
            getMediaPlayer().playPrevious();
            return true;
        }
        return false;
    }

    /**
     * OK priority: buttons pane → normal click; typed number → tune; pager on a different channel
     * → tune it; pager on the playing channel → buttons pane; nothing shown → pager.
     */
    private boolean remoteControlEnter() {
        if (buttonsPane.getVisibility() == View.VISIBLE) {
            return false;
        } else if (channelDisplay != null && channelDisplay.getVisibility() == View.VISIBLE) {
            channelDisplayGo();
            return true;
        } else if (channelPagerContainer.getVisibility() == View.VISIBLE && getMediaPlayer().isPlayingChannel()) {
            Channel channel = channelPagerAdapter.getChannel(channelCurrentPage);
            if (channel != null && !channel.equals(getMediaPlayer().getCurrentMedia())) {
                getMediaPlayer().play(channel);
                viewPagerScrolledByUser = false;
            } else {
                showButtonsPane();
            }
            return true;
        } else if (isAllHidden()) {
            showChannelPagerContainer(true);
            return true;
        }
        return false;
    }

    private boolean remoteControlBackspace() {
        // Delete edits the PIN only while the full-screen overlay exists; otherwise the key is not
        // consumed.
        if (parentalControlContainer != null) {
            fillParentalControlPassword('<');
            return true;
        }
        return false;
    }

    /**
     * Digits go to whichever PIN prompt owns parentalControlAction. With no prompt and no menu
     * they start channel entry; inside the menu without a prompt they are not consumed.
     */
    private boolean remoteControlDigit(char digit) {
        if (parentalControlAction != null) {
            fillParentalControlPassword(digit);
            return true;
        }
        if (menuContainer == null) {
            showChannelDisplay(digit);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Red/Info closes an open synopsis with restore, or opens one when no full overlay is up.
     */
    private boolean remoteControlRed() {
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE) {
            hideSynopsis(true);
            return true;
        }
        if (isAllHiddenOrPageContainerVisible()) {
            showInfo();
            return true;
        }
        return false;
    }

    /**
     * Green/Guide toggles the EPG; closing it this way restores the buttons pane that it covered.
     */
    private boolean remoteControlGreen() {
        if (fragmentEpgContainer.getVisibility() == View.VISIBLE) {
            hideEPGContainer(true);
            return true;
        }
        if (isAllHiddenOrPageContainerVisible()) {
            showEPGContainer();
            return true;
        }
        return false;
    }

    /**
     * Yellow and blue open the audio or subtitle selector, but only when no full overlay is up.
     */
    private boolean remoteControlYellow() {
        if (isAllHiddenOrPageContainerVisible()) {
            audioSelector();
            return true;
        }
        return false;
    }

    private boolean remoteControlBlue() {
        if (isAllHiddenOrPageContainerVisible()) {
            subtitleSelector();
            return true;
        }
        return false;
    }

    /**
     * Back closes the innermost thing. With a typed number shown, it cancels the number without
     * tuning. With nothing shown, or while paused, it closes the info pane, or leaves VOD through
     * goBack, or leaves full screen. Otherwise it closes, in order: synopsis, reminders, pager,
     * buttons pane, a menu sub-pane or the menu, an EPG category or the EPG, and the recording
     * list.
     */
    private boolean remoteControlBack() {
        if (channelDisplay != null && channelDisplay.getVisibility() == View.VISIBLE) {
            hideChannelDisplay(false);
        } else if (isAllHidden() || getMediaPlayer().isPaused()) {
            if (bitratePane != null) {
                hideInfoPane();
            } else if (getMediaPlayer().isPlayingVod()) {
                getMediaPlayer().goBack();
            } else {
                getMainActivity().requestFullScreenOff();
            }
        } else {
            if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE) {
                hideSynopsis(true);
            } else if (reminderContainer != null && reminderContainer.getVisibility() == View.VISIBLE) {
                hideReminder();
            } else if (channelPagerContainer.getVisibility() == View.VISIBLE) {
                // A pager over a stopped or paused player leaves full screen instead, since an
                // unforced hide would do nothing there.
                if (getMediaPlayer().isPlaying()) {
                    hideChannelPagerContainer(false, true);
                } else {
                    getMainActivity().requestFullScreenOff();
                }
            } else if (buttonsPane.getVisibility() == View.VISIBLE) {
                hideButtonsPane();
            } else if (menuContainer != null) {
                // Menu sub-panes go back by clicking their own back buttons, so those buttons' own
                // handlers run.
                if (menuContainer.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE) {
                    menuContainer.findViewById(R.id.messageBack).performClick();
                } else if (menuContainer.findViewById(R.id.menuPaneMyAccountChangePassword).getVisibility() == View.VISIBLE) {
                    menuContainer.findViewById(R.id.menuButtonChangePasswordBack).performClick();
                } else if (menuContainer.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE) {
                    menuContainer.findViewById(R.id.menuButtonMyDevices).performClick();
                } else {
                    hideMenu();
                }
            } else if (fragmentEpgContainer.getVisibility() == View.VISIBLE) {
                FragmentEpg fragment =
                        (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
                // The EPG first tries to close its category list, and only when that reports
                // nothing closed does the guide itself close.
                if (fragment == null || !fragment.hideEpgChannelCategory()) {
                    hideEPGContainer(true);
                }
            } else if (recordingListContainer != null && recordingListContainer.getVisibility() == View.VISIBLE) {
                hideRecordingList(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Only VOD toggles pause. For live content a short toast replaces any earlier one, and the key
     * is consumed either way.
     */
    private boolean remoteControlPlayPause() {
        if (getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().togglePause();
        } else {
            if (pauseNotAvailableToast != null) pauseNotAvailableToast.cancel();
            pauseNotAvailableToast = Toast.makeText(getContext(), R.string.pause_not_available, Toast.LENGTH_SHORT);
            pauseNotAvailableToast.show();
        }
        return true;
    }

    /**
     * The record key opens the recording list, but only while a live channel plays.
     */
    private boolean remoteControlRecord() {
        if (getMediaPlayer().isPlayingChannel()) {
            showRecordingList();
            return true;
        }
        return false;
    }

    private boolean remoteControlRewind() {
        if (getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().rewind();
            return true;
        }
        return false;
    }

    private boolean remoteControlFastForward() {
        if (getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().forward();
            return true;
        }
        return false;
    }

    /**
     * Stop on VOD calls stopRecording on the player; on other media the key is not consumed.
     */
    private boolean remoteControlStop() {
        if (getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().stopRecording();
            return true;
        }
        return false;
    }

    /**
     * Built once per unlock request; further requests while it exists only hide the spinner. The
     * pager rows are refreshed and the pager shown if the screen is empty.
     */
    private void showParentalControlPassword() {
        buffering.setVisibility(View.GONE);
        if (parentalControlContainer == null) {
            parentalControlPassword.setLength(0);
            channelPagerAdapter.updateChannelPrograms();
            if (isAllHidden()) showChannelPagerContainer(true);

            parentalControlCheckPassword = true;
            // The default action unlocks parental control, removes this overlay and resumes
            // playback. Each request re-arms the PIN check.
            parentalControlAction = () -> {
                getMainActivity().getParentalControl().unlock();
                hideParentalPasswordControl();
                getMediaPlayer().play();
            };

            parentalControlContainer = (ViewGroup) getLayoutInflater()
                    .inflate(R.layout.container_parental_control, fragmentVideoRoot, false);
            // Each on-screen key passes the first character of its label as the digit, and '<' is
            // treated as delete.
            parentalControlContainer.findViewById(R.id.parentalControlNumber1).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber2).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber3).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber4).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber5).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber6).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber7).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber8).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber9).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumber0).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlContainer.findViewById(R.id.parentalControlNumberBack).setOnClickListener(this::fillParentalControlPasswordDigitClick);
            parentalControlDigit1 = parentalControlContainer.findViewById(R.id.parentalControlDigit1);
            parentalControlDigit2 = parentalControlContainer.findViewById(R.id.parentalControlDigit2);
            parentalControlDigit3 = parentalControlContainer.findViewById(R.id.parentalControlDigit3);
            parentalControlDigit4 = parentalControlContainer.findViewById(R.id.parentalControlDigit4);
            parentalControlNumericPad = parentalControlContainer.findViewById(R.id.parentalControlNumericPad);
            parentalControlBlocked = parentalControlContainer.findViewById(R.id.parentalControlBlocked);

            // Inserted at child index 1, so overlays appended later draw above it.
            fragmentVideoRoot.addView(parentalControlContainer, 1);

            // Starts the lockout countdown, which shows only if a lockout is running.
            parentalControlBlocked.post(updateParentalControlBlockTime);

            // If the buttons pane is open the pad appears now; otherwise showButtonsPane shows it
            // later.
            if (buttonsPane.getVisibility() == View.VISIBLE) {
                showParentalPasswordNumericPad();
            }
        }
    }

    private void fillParentalControlPasswordDigitClick(View view) {
        fillParentalControlPassword(((TextView) view).getText().toString().charAt(0));
    }

    /**
     * Removes the overlay and forgets its pad. If an overlay action is parked, the current action
     * belongs to the open menu and is kept, and the parked one is dropped so hideMenu will not
     * restore it.
     */
    private void hideParentalPasswordControl() {
        if (parentalControlContainer != null) {
            parentalControlPassword.setLength(0);
            channelPagerAdapter.updateChannelPrograms();
            fragmentVideoRoot.removeView(parentalControlContainer);
            parentalControlContainer = null;
            parentalControlNumericPad = null;
            if (parentalControlPreviousAction == null) parentalControlAction = null;
            parentalControlPreviousAction = null;
            // An open buttons pane is closed too; showButtonsPane laid it out with the channels
            // row hidden for the pad.
            if (buttonsPane.getVisibility() == View.VISIBLE) {
                hideButtonsPane();
            }
        }
    }

    private void showParentalPasswordNumericPad() {
        if (parentalControlNumericPad != null) {
            parentalControlNumericPad.setVisibility(View.VISIBLE);
        }
    }

    private void hideParentalPasswordNumericPad() {
        if (parentalControlNumericPad != null) {
            parentalControlNumericPad.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMediaPlayerMediaChanged(Media previousMedia, Media currentMedia) {
        // Reacts only in full screen, and runs posted. On every change it removes the PIN overlay
        // and the error text and resets browsing, and it tells the EPG which radio stopped or
        // started. For non-radio media the spinner shows, a non-adult channel is stored as the
        // last channel, and the pager appears unless the buttons pane is up.
        if (isFullScreen) {
            handler.post(() -> {
                viewPagerScrolledByUser = false;
                hideParentalPasswordControl();
                mediaMessage.setVisibility(View.GONE);
                if (previousMedia != null) {
                    if (previousMedia.isRadio()) {
                        FragmentEpg fragment = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
                        if (fragment != null) {
                            fragment.notifyRadioChannelStopped((Channel) previousMedia);
                        }
                    }
                }
                if (currentMedia != null) {
                    if (currentMedia.isRadio()) {
                        FragmentEpg fragment = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
                        if (fragment != null) {
                            fragment.notifyRadioChannelStarted((Channel) currentMedia);
                        }
                    } else {
                        buffering.setVisibility(View.VISIBLE);
                        if (currentMedia instanceof Channel && !currentMedia.isAdult()) {
                            setLastChannel(((Channel) currentMedia).getNumber());
                        }
                        if (buttonsPane.getVisibility() == View.GONE) {
                            showChannelPagerContainer(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMediaPlayerMediaAddressError(int error) {
        // 300 and 400 go to Authentication's account-not-found and account-inactive notifications.
        // 500, 600 and 700 replace the spinner with the unavailable, device or network message,
        // and 500 also signals a changed channel list. Other codes are ignored.
        switch (error) {
            case 300:
                getMainActivity().getAuthentication().notifyAccountNotFound();
                break;
            case 400:
                getMainActivity().getAuthentication().notifyAccountInactive();
                break;
            case 500:
                handler.post(() -> {
                    buffering.setVisibility(View.GONE);
                    mediaMessage.setText(R.string.media_message_unavailable);
                    mediaMessage.setVisibility(View.VISIBLE);
                });
                getMainActivity().getAuthentication().notifyChannelListChanged();
                break;
            case 600:
                handler.post(() -> {
                    buffering.setVisibility(View.GONE);
                    mediaMessage.setText(R.string.media_message_device);
                    mediaMessage.setVisibility(View.VISIBLE);
                });
                break;
            case 700:
                handler.post(() -> {
                    buffering.setVisibility(View.GONE);
                    mediaMessage.setText(R.string.media_message_network);
                    mediaMessage.setVisibility(View.VISIBLE);
                });
                break;
        }
    }

    /**
     * The resolution is updated only while the info pane exists.
     */
    @Override
    public void onMediaPlayerVideoSizeChanged() {
        handler.post(() -> {
            if (infoPaneResolutionValue != null) {
                infoPaneResolutionValue.setText(getMediaPlayer().getVideoSize());
            }
        });
    }

    @Override
    public void onMediaPlayerAudioTrackChanged(final Boolean show) {
        handler.post(() -> {
            // Skipped while the fragment is not visible. show=true also flashes a message such as
            // "Audio: English" for 3 s. The subtitle callback below works the same way.
            if (isVisible()) {
                String audioName = getMediaPlayer().getAudioTrackName();
                infoAudio.setText(audioName);
                if (show) {
                    showInfoMessage(String.format("%s: %s", getResources().getString(R.string.audio), audioName));
                }
            }
        });
    }

    @Override
    public void onMediaPlayerSubtitleTrackChanged(final Boolean show) {
        handler.post(() -> {
            if (isVisible()) {
                String subtitleName = getMediaPlayer().getSubtitleTrackName();
                infoSubtitle.setText(subtitleName);
                if (show) {
                    showInfoMessage(String.format("%s: %s", getResources().getString(R.string.subtitle), subtitleName));
                }
            }
        });
    }

    /**
     * Both parental callbacks are posted, so the overlay is built and removed on the handler's
     * thread.
     */
    @Override
    public void onMediaPlayerParentalGranted() {
        handler.post(this::hideParentalPasswordControl);
    }

    @Override
    public void onMediaPlayerParentalRequested() {
        handler.post(this::showParentalControlPassword);
    }

    @Override
    public void onMediaPlayerPositionChanged(float progress, String positionString, String durationString) {
        handler.post(() -> {
            // Progress is a 0–1 fraction scaled to the 0–100 bar, for example 0.25 becomes 25. The
            // update is skipped while the user drags.
            if (!changingProgress) {
                SeekBar seekBar = recordingPane.findViewById(R.id.seekBar);
                TextView textViewProgressStart = recordingPane.findViewById(R.id.progressStart);
                TextView textViewProgressEnd = recordingPane.findViewById(R.id.progressEnd);
                seekBar.setProgress((int) (progress * 100));
                textViewProgressStart.setText(positionString);
                textViewProgressEnd.setText(durationString);
            }
        });
    }

    /**
     * End of media, pause and unpause all refresh the pager without changing its page.
     */
    @Override
    public void onMediaPlayerEndReached() {
        handler.post(() -> showChannelPagerContainer(false));
    }

    @Override
    public void onMediaPlayerPaused() {
        handler.post(() -> {
            showChannelPagerContainer(false);
        });
    }

    @Override
    public void onMediaPlayerUnpaused() {
        handler.post(() -> {
            showChannelPagerContainer(false);
        });
    }

    @Override
    public void onMediaPlayerBuffering(boolean isBuffering) {
        handler.post(() -> {
            // Acts only on a change of state. Radio reports buffering to the EPG and never shows
            // the spinner; other media show or hide the spinner and re-arm the pager hider.
            if (this.isBuffering != isBuffering) {
                this.isBuffering = isBuffering;
                mediaMessage.setVisibility(View.GONE);
                Media currentMedia = getMediaPlayer().getCurrentMedia();
                if (currentMedia != null) {
                    if (currentMedia.isRadio()) {
                        FragmentEpg fragmentEpg = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
                        if (fragmentEpg != null) fragmentEpg.notifyRadioChannelBuffering((Channel) currentMedia, this.isBuffering);
                        buffering.setVisibility(View.GONE);
                    } else {
                        resetChannelPagerContainerHider();
                        if (this.isBuffering) buffering.setVisibility(View.VISIBLE);
                        else buffering.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onChannelListUpdated(List<Channel> channelList, List<Channel> radioList, List<ChannelGenre> channelGenres) {
        // Keeps the playing media if it is still in the new channel or radio list. Otherwise it
        // picks a channel and plays it through the handler.
        Media currentMedia = getMediaPlayer().getCurrentMedia();

        if (currentMedia instanceof Channel && !channelList.contains(currentMedia) && !radioList.contains(currentMedia)) {
            currentMedia = null;
        }

        if (currentMedia == null) {
            // Order: the channel id from the launching intent (only when positive), then channel
            // "000", then the saved last channel, then the first channel.
            if (getMainActivity().getIntentChannelId() > 0)
                currentMedia = getMainActivity().getChannelLoader().getChannelById(getMainActivity().getIntentChannelId());

            if (currentMedia == null) {
                // Channel 000
                currentMedia = getMainActivity().getChannelLoader().getChannelByNumber("000");

                // Last-channel restore applies when channel "000" is missing, or when the activity
                // stopped less than one hour ago. If a last channel is
                // stored, it then wins over "000".
                if (currentMedia == null || System.currentTimeMillis() - getMainActivity().getLastActivityStop() < DateUtils.HOUR_IN_MILLIS) {
                    String lastChannel = getLastChannel();

                    if (lastChannel != null) // if last channel is not null then ignore channel "000"
                        currentMedia = getMainActivity().getChannelLoader().getChannelByNumber(lastChannel);
                }
            }

            // Final fallback when no earlier choice resolved to a channel.
            if (currentMedia == null) currentMedia = getMainActivity().getChannelLoader().getFirst();

            Media finalCurrentMedia = currentMedia;
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned variable.
            handler.post(() -> getMediaPlayer().play(finalCurrentMedia));
        }
    }

    /**
     * Up from a button goes to the favorites grid, or to last-watched if that fails; with the
     * channels row hidden it goes to the PIN pad's 0 key. Down prefers last-watched, then
     * favorites. Both consume the key even when nothing took focus, and other keys keep their
     * default handling.
     */
    public boolean menuButtonOnKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (buttonsPane.findViewById(R.id.buttonsPaneChannelsContainer).getVisibility() == View.VISIBLE) {
                        if (!focusFirstFavorite()) focusFirstLastWatched();
                    } else {
                        fragmentVideoRoot.findViewById(R.id.parentalControlNumber0).requestFocus();  // Focus on parental control number 0
                    }

                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (buttonsPane.findViewById(R.id.buttonsPaneChannelsContainer).getVisibility() == View.VISIBLE) {
                        if (!focusFirstLastWatched()) focusFirstFavorite();
                    }

                    return true;
            }
        }

        return false;
    }

    public void focusRecordingWindowClose() {
        if (recordingListContainer != null) recordingListContainer.findViewById(R.id.windowClose).requestFocus();
    }

    public void focusButtonBack() {
        buttonsPane.findViewById(R.id.buttonsPaneBack).requestFocus();
    }

    public boolean focusFirstLastWatched() {
        return channelLastWatchedAdapter.focusFirstItem();
    }

    public boolean focusFirstFavorite() {
        return channelFavoritesAdapter.focusFirstItem();
    }

    //
    // Last watched channels
    //
    @Override
    public void onChannelLastWatchedUpdated(List<Channel> channelLastWatchedList) {
        // Shows the grid only when the list is non-empty and the UI is advanced. With the pane
        // open, focus returns after 200 ms to the item the adapter last recorded as clicked, and a
        // negative index means none.
        handler.post(() -> {
            if (channelLastWatchedList.size() > 0 && getMainActivity().getAuthentication().isAdvancedUi()) {
                fragmentVideoRoot.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.VISIBLE);

                if (buttonsPane.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(() -> {
                        int clicked = channelLastWatchedAdapter.getLastClicked();

                        if (clicked >= 0) channelLastWatchedGrid.getChildAt(clicked).requestFocus();
                    }, 200);
                }
            } else {
                fragmentVideoRoot.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.GONE);

                // When the grid hides with the pane open, focus goes back to Back.
                if (buttonsPane.getVisibility() == View.VISIBLE) {
                    buttonsPane.findViewById(R.id.buttonsPaneBack).requestFocus();
                }
            }
        });
    }

    //
    // Favorites
    //
    private void toggleFavorite() {
        // Only channels can be favorited. The result arrives through onChannelFavoriteToggled or
        // onChannelFavoriteFull.
        Media currentMedia = getMediaPlayer().getCurrentMedia();
        if (currentMedia instanceof Channel) {
            getMainActivity().getChannelLoader().toggleChannelFavorite((Channel) currentMedia);
        }
    }

    @Override
    public void onChannelFavoriteToggled(Channel channel) {
        handler.post(() -> {
            // Compared by identity: the icon changes only when the toggled object is the very
            // Media instance playing.
            if (channel == getMediaPlayer().getCurrentMedia()) {
                if (channel.isFavorite()) ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites_on);
                else ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites);
            }

            if (buttonsPane.getVisibility() == View.VISIBLE) {
                // 200 ms later, unless the favorites button kept focus, focus goes to the
                // last-clicked favorite, or to Back when the list is now empty.
                handler.postDelayed(() -> {
                    if (!buttonsPane.findViewById(R.id.buttonsPaneFavorites).isFocused()) {
                        if (channelFavoritesAdapter.getItemCount() > 0) {
                            int clicked = channelFavoritesAdapter.getLastClicked();

                            if (clicked >= 0) channelFavoritesGrid.getChildAt(clicked).requestFocus();
                        } else {
                            focusButtonBack();
                        }
                    }
                }, 200);
            }
        });
    }

    @Override
    public void onChannelFavoriteFull() {
        handler.post(() -> {
            if (favoriteFullToast != null) favoriteFullToast.cancel();

            favoriteFullToast = Toast.makeText(getContext(), R.string.favorite_list_full, Toast.LENGTH_SHORT);
            favoriteFullToast.show();
        });
    }

    public void showChannelFavorites() {
        fragmentVideoRoot.findViewById(R.id.channelFavoritesContainer).setVisibility(View.VISIBLE);
    }

    public void hideChannelFavorites() {
        fragmentVideoRoot.findViewById(R.id.channelFavoritesContainer).setVisibility(View.GONE);
    }

    //
    // Recordings
    //
    private void showRecordingList() {
        showRecordingList(getMediaPlayer().getCurrentMedia());
    }

    /**
     * Builds the list once; later calls while it exists do nothing. Channels without catch-up open
     * the list with a null channel, which shows the continue-watching entry.
     */
    private void showRecordingList(Media media) {
        if (recordingListContainer == null) {
            buttonsPane.startAnimation(animationFadeOut);
            buttonsPane.setVisibility(View.GONE);
            if (parentalControlContainer != null) {
                parentalControlContainer.startAnimation(animationFadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }

            Channel channel;
            if (media instanceof Channel) channel = (Channel) media;
            else if (media instanceof Recording) channel = ((Recording) media).getChannel();
            else channel = null;

            if (channel != null && !channel.isHasCatchUp()) channel = null;

            // The close button hides the list and restores the buttons pane. The header clock is
            // registered for ticks.
            recordingListContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.container_recording_list, fragmentVideoRoot, false);
            recordingListContainer.findViewById(R.id.windowClose).setOnClickListener(v -> hideRecordingList(true));

            ((TextView) recordingListContainer.findViewById(R.id.recordingListClock)).setText(currentTime);
            synchronized (headerClocks) {
                headerClocks.add(recordingListContainer.findViewById(R.id.recordingListClock));
            }

            recordingChannelList = recordingListContainer.findViewById(R.id.recordingChannelList);
            recordingList = recordingListContainer.findViewById(R.id.recordingListContainer);
            // A grid of RECORDING_LIST_COLUMNS with the adapter's PaginationScrollListener
            // attached before the adapter is set.
            recordingListLayoutManager = new FocusableGridLayoutManager(requireContext(), RECORDING_LIST_COLUMNS);
            recordingAdapter = new RecordingAdapter(this);

            recordingList.setHasFixedSize(true);
            recordingList.setPreserveFocusAfterLayout(true);
            recordingList.setLayoutManager(recordingListLayoutManager);
            recordingList.setItemAnimator(new DefaultItemAnimator());
            recordingList.addOnScrollListener(new RecordingAdapter.PaginationScrollListener(recordingAdapter, recordingListLayoutManager));
            recordingList.setAdapter(recordingAdapter);

            recordingChannelAdapter = new RecordingChannelAdapter(this, recordingChannelList);
            recordingChannelListManager = new LinearLayoutManager(getContext());
            recordingChannelList.setAdapter(recordingChannelAdapter);
            recordingChannelList.setHasFixedSize(true);
            recordingChannelList.setPreserveFocusAfterLayout(true);
            recordingChannelList.setLayoutManager(recordingChannelListManager);
            recordingChannelList.setItemAnimator(new DefaultItemAnimator());
            // The channel column starts at its middle item. Positions into it are counted from
            // itemCount/2, as goToRecordingChannel does.
            recordingChannelList.scrollToPosition(recordingChannelAdapter.getItemCount() / 2);

            fragmentVideoRoot.addView(recordingListContainer);
            recordingListContainer.startAnimation(animationSlideInBottom);
            recordingListContainer.requestFocus();

            goToRecordingChannel(channel, true);
        }
    }

    /**
     * enterFromList=true, used when the list opens, scrolls the channel column to itemCount/2 plus
     * the channel's position and focuses it; for example, 1000 items and position 3 give 503.
     * false, used when moving inside the column, schedules the recordings load 1 s later through
     * loadRecordingChannel. The header shows the channel, or the continue-watching entry for null.
     */
    public void goToRecordingChannel(Channel channel, boolean enterFromList) {
        if (recordingListContainer != null) {
            recordingChannel = channel;

            if (enterFromList) selectRecordingChannel(recordingChannelAdapter.getItemCount() / 2 + recordingChannelAdapter.getChannelPosition(channel));
            else {
                handler.removeCallbacks(loadRecordingChannel);
                handler.postDelayed(loadRecordingChannel, 1000);
            }

            if (channel == null) {
                ((ImageView) recordingListContainer.findViewById(R.id.recordingListChannelLogo)).setImageResource(R.drawable.icon_start_over_black);
                ((TextView) recordingListContainer.findViewById(R.id.recordingListChannelName)).setText(getString(R.string.continue_watching));
            } else {
                ((TextView) recordingListContainer.findViewById(R.id.recordingListChannelName)).setText(String.format("%s %s", channel.getNumber(), channel.getName()));

                String iconUrl = channel.getIconUrl();
                if (iconUrl != null) Glide.with(getContext()).load(iconUrl).into((ImageView) recordingListContainer.findViewById(R.id.recordingListChannelLogo));
                else ((ImageView) recordingListContainer.findViewById(R.id.recordingListChannelLogo)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel));
            }
        }
    }

    /**
     * Scrolls first, then 200 ms later focuses the row, if it has been laid out, and clears the
     * recordings grid. This is skipped when the list is closing.
     */
    public void selectRecordingChannel(int position) {
        if (recordingChannelList != null) {
            recordingChannelListManager.scrollToPositionWithOffset(position, 0);
            handler.postDelayed(() -> {
                if (recordingChannelList != null && !hidingRecordingList) {
                    RecordingChannelAdapter.RecordingViewHolder viewHolder = (RecordingChannelAdapter.RecordingViewHolder) recordingChannelList.findViewHolderForAdapterPosition(position);
                    if (viewHolder != null) {
                        recordingAdapter.clear();
                        viewHolder.itemView.requestFocus();
                    }
                }
            }, 200);
        }
    }

    public void showRecordingRemoveInfo() {
        if (recordingListContainer != null) recordingListContainer.findViewById(R.id.recordingListInfoRemove).setVisibility(View.VISIBLE);
    }

    public void hideRecordingRemoveInfo() {
        if (recordingListContainer != null) recordingListContainer.findViewById(R.id.recordingListInfoRemove).setVisibility(View.INVISIBLE);
    }

    /**
     * Each of these posted updates re-checks that the list still exists when it runs, since it may
     * have closed in between.
     */
    public void showRecordingLoading() {
        handler.post(() -> {
            if (recordingListContainer != null) {
                recordingListContainer.findViewById(R.id.recordingInfo).setVisibility(View.GONE);
                recordingListContainer.findViewById(R.id.recordingLoading).setVisibility(View.VISIBLE);
            }
        });
    }

    public void showRecordingNotFound() {
        handler.post(() -> {
            if (recordingListContainer != null) {
                ((TextView) recordingListContainer.findViewById(R.id.recordingInfo)).setText(R.string.no_recordings_available);
                recordingListContainer.findViewById(R.id.recordingInfo).setVisibility(View.VISIBLE);
                recordingListContainer.findViewById(R.id.recordingLoading).setVisibility(View.GONE);
            }
        });
    }

    public void showRecordingError() {
        handler.post(() -> {
            if (recordingListContainer != null) {
                ((TextView) recordingListContainer.findViewById(R.id.recordingInfo)).setText(R.string.loading_error);
                recordingListContainer.findViewById(R.id.recordingInfo).setVisibility(View.VISIBLE);
                recordingListContainer.findViewById(R.id.recordingLoading).setVisibility(View.GONE);
            }
        });
    }

    public void hideRecordingInfo() {
        handler.post(() -> {
            if (recordingListContainer != null) {
                View recordingInfo = recordingListContainer.findViewById(R.id.recordingInfo);
                View recordingLoading = recordingListContainer.findViewById(R.id.recordingLoading);

                if (recordingInfo != null) recordingInfo.setVisibility(View.GONE);
                if (recordingLoading != null) recordingLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Focuses whatever channel the adapter treats as current.
     */
    public void selectRecordingChannel() {
        if (recordingChannelAdapter != null) recordingChannelAdapter.focusCurrentChannel();
    }

    /**
     * Returns focus to the recording the adapter remembers, or to the grid; does nothing when the
     * grid is empty.
     */
    public void focusRecordingList() {
        if (recordingList != null && recordingAdapter.getItemCount() > 0) {
            View currentlyFocused = recordingAdapter.getCurrentlyFocused();

            if (currentlyFocused != null) currentlyFocused.requestFocus();
            else recordingList.requestFocus();
        }
    }

    /**
     * The clock is unregistered at once. The views are dropped after the slide-out when visible,
     * or right away when already hidden. restoreControls in full screen brings back the buttons
     * pane focused on Recordings, together with the PIN overlay.
     */
    public void hideRecordingList(boolean restoreControls) {
        if (recordingListContainer != null) {
            hidingRecordingList = true;

            TextView clock = recordingListContainer.findViewById(R.id.recordingListClock);
            synchronized (headerClocks) {
                headerClocks.remove(clock);
            }

            if (recordingListContainer.getVisibility() == View.VISIBLE) {
                Animation slideOutBottom = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom);
                slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        handler.post(() -> {
                            fragmentVideoRoot.removeView(recordingListContainer);
                            recordingAdapter = null;
                            recordingChannelAdapter = null;

                            recordingListContainer = null;
                            recordingChannelList = null;
                            recordingList = null;
                            recordingListLayoutManager = null;
                            hidingRecordingList = false;
                        });
                    }
                });

                recordingListContainer.startAnimation(slideOutBottom);
                recordingListContainer.setVisibility(View.GONE);

                if (isFullScreen && restoreControls) {
                    buttonsPane.startAnimation(animationFadeIn);
                    buttonsPane.setVisibility(View.VISIBLE);
                    buttonsPane.findViewById(R.id.buttonsPaneRecordings).requestFocus();

                    if (parentalControlContainer != null) {
                        parentalControlContainer.startAnimation(animationFadeIn);
                        parentalControlContainer.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                fragmentVideoRoot.removeView(recordingListContainer);

                recordingAdapter = null;
                recordingChannelAdapter = null;
                recordingListContainer = null;
                recordingChannelList = null;
                recordingList = null;
                recordingListLayoutManager = null;
                hidingRecordingList = false;
            }
        }
    }

    /**
     * The scroll happens before the lookup. A row not yet laid out returns null and gets no focus.
     */
    public void selectRecording(int position) {
        if (recordingList != null && !hidingRecordingList) {
            recordingList.scrollToPosition(position);

            RecyclerView.ViewHolder viewHolder = recordingList.findViewHolderForLayoutPosition(position);
            if (viewHolder != null) viewHolder.itemView.requestFocus();
        }
    }

    /**
     * Builds the whole menu on each opening. It parks the overlay's PIN action, closes the other
     * overlays and the buttons pane, wires every pane, preloads the current settings into the
     * controls, and repoints the shared PIN fields to the menu's own views until hideMenu.
     */
    private void showMenu( View menuButton ) {
        if ( menuContainer == null ) {
            menuParentalControlBlocked = true;
            // With the action parked, digits do not unlock the overlay while the menu is open;
            // they feed only prompts that the menu sets up.
            parentalControlPreviousAction = parentalControlAction;
            parentalControlAction = null;
            this.menuButton = menuButton;
            hideChannelPagerContainer( true, true );
            hideSynopsis( false );
            hideReminder( );
            hideEPGContainer( false );
            hideRecordingList( false );
            buttonsPane.startAnimation( animationFadeOut );
            buttonsPane.setVisibility( View.GONE );
            if ( parentalControlContainer != null ) {
                parentalControlContainer.startAnimation( animationFadeOut );
                parentalControlContainer.setVisibility( View.GONE );
            }
            menuContainer = ( RelativeLayout ) getLayoutInflater( ).inflate( R.layout.container_menu,
                fragmentVideoRoot,
                false );
            menuContainer.findViewById( R.id.menuButtonAudio ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonSubtitle ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonVideo ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonParentalControl ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonMessages ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonMyDevices ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonMyAccount ).setOnFocusChangeListener( this::menuButtonFocusChange );
            menuContainer.findViewById( R.id.menuButtonAudio ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonSubtitle ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonVideo ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonParentalControl ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonMessages ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonMyDevices ).setOnClickListener( this::menuButtonClick );
            menuContainer.findViewById( R.id.menuButtonMyAccount ).setOnClickListener( this::menuButtonClick );
            // Every menu option sends its key events through the same handler.
            menuContainer.findViewById( R.id.menuButtonAudio ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuButtonKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonSubtitle ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuButtonKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonVideo ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuButtonKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonParentalControl ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuButtonKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonMessages ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuButtonKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonMyDevices ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuButtonKeyEvent( event );
            } );
            menuContainer.findViewById( R.id.menuButtonMyAccount ).setOnKeyListener( ( v, keyCode, event ) -> {
                return onMenuButtonKeyEvent( event );
            } );
            // Without account info the messages, devices and account buttons are removed, and the
            // focus ring closes from parental control to Cancel and from Audio up to parental
            // control.
            if ( ! getMainActivity( ).getAuthentication( ).getShowAccountInfo( ) ) {
                menuContainer.findViewById( R.id.menuButtonMessages ).setVisibility( View.GONE );
                menuContainer.findViewById( R.id.menuButtonMyDevices ).setVisibility( View.GONE );
                menuContainer.findViewById( R.id.menuButtonMyAccount ).setVisibility( View.GONE );
                menuContainer.findViewById( R.id.menuButtonParentalControl ).setNextFocusDownId( R.id.menuButtonCancel );
                menuContainer.findViewById( R.id.menuButtonCancel ).setNextFocusUpId( R.id.menuButtonParentalControl );
                menuContainer.findViewById( R.id.menuButtonAudio ).setNextFocusUpId( R.id.menuButtonParentalControl );
            }
            (( TextView ) menuContainer.findViewById( R.id.menuHeaderClock )).setText( currentTime );
            synchronized ( headerClocks ) {
                headerClocks.add(menuContainer.findViewById( R.id.menuHeaderClock ));
            }
            if ( getOriginalAudio( ) ) {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionAudioOriginal )).setChecked( true );
            } else {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionAudioDubbed )).setChecked( true );
            }
            if ( getSubtitleActive( ) ) {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionSubtitleActive )).setChecked( true );
            } else {
                (( RadioButton ) menuContainer.findViewById( R.id.menuOptionSubtitleInactive )).setChecked( true );
            }
            switch ( getVideoPreference( ) ) {
                case AUTOMATIC:
                    (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoAutomatic )).setChecked( true );
                    break;
                case MAXIMUM:
                    (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMaximum )).setChecked( true );
                    break;
                case MINIMUM:
                    (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMinimum )).setChecked( true );
                    break;
                default:
                    break;
            }
            // Age buttons are cumulative: a maxUnblocked of 14 selects L, 10, 12 and 14.
            int maxUnblocked = getMainActivity( ).getParentalControl( ).getMaxUnblocked( );
            boolean blockedAdultChannels  = getMainActivity( ).getParentalControl( ).getBlockAdultChannels( );

            menuContainer.findViewById( R.id.unblockAgeL ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge10 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge12 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge14 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge16 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );
            menuContainer.findViewById( R.id.unblockAge18 ).setOnClickListener( this::onMenuParentalControlMaxUnblockedClick );

            menuContainer.findViewById( R.id.unblockAgeL ).setSelected( maxUnblocked >= 0 );
            menuContainer.findViewById( R.id.unblockAge10 ).setSelected( maxUnblocked >= 10 );
            menuContainer.findViewById( R.id.unblockAge12 ).setSelected( maxUnblocked >= 12 );
            menuContainer.findViewById( R.id.unblockAge14 ).setSelected( maxUnblocked >= 14 );
            menuContainer.findViewById( R.id.unblockAge16 ).setSelected( maxUnblocked >= 16 );
            menuContainer.findViewById( R.id.unblockAge18 ).setSelected( maxUnblocked >= 18 );


            (( CheckBox ) menuContainer.findViewById( R.id.menuOptionParentalControlBlockedAdultChannels )).setChecked( blockedAdultChannels );
            menuContainer.findViewById( R.id.parentalControlButtonChangePassword ).setOnClickListener( view -> {
                showMenuParentalControlPasswordChange( );
            } );
            menuContainer.findViewById( R.id.menuButtonNewDevice ).setOnClickListener( view -> {
                // With no camera the QR code is shown at once; otherwise a popup offers to read
                // one or to generate one.
                if ( Camera.getNumberOfCameras( ) == 0 ) {
                    newDeviceGenerateQRCode( );
                } else {
                    PopupMenu popupMenu = new PopupMenu( requireContext( ), menuContainer.findViewById( R.id.menuButtonNewDevice ) );
                    popupMenu.getMenuInflater( ).inflate( R.menu.new_device, popupMenu.getMenu( ) );
                    popupMenu.setOnMenuItemClickListener( this::onButtonNewDeviceClick );
                    popupMenu.show( );
                }
            } );
            menuContainer.findViewById( R.id.menuButtonRemoveDevice ).setOnClickListener( view -> {
                // Removal runs only after confirmation. It iterates over a copy of the selection
                // because removeSelection changes it, and only devices whose session kill returns
                // true are deselected. Focus starts on Cancel.
                AlertDialog dialog = new AlertDialog.Builder( requireContext( ) )
                                         .setMessage( R.string.remove_selected_confirmation )
                                         .setPositiveButton( R.string.ok, ( dialogInterface, id ) -> {
                                             menuContainer.findViewById( R.id.menuButtonMyDevices ).requestFocus( );
                                             MyDevicesGridAdapter adapter = (( MyDevicesGridAdapter ) (( GridView ) menuContainer.findViewById( R.id.myDevicesGrid )).getAdapter( ));
                                             for ( MyDevice myDevice: new ArrayList < MyDevice > ( adapter.getSelected( ) ) ) {
                                                 if ( getMainActivity( ).getAuthentication( ).deviceSessionKill( myDevice.getId( ) ) ) {
                                                     adapter.removeSelection( myDevice );
                                                 }
                                             }
                                             adapter.update( );
                                         } )
                                         .setNegativeButton( R.string.cancel, null )
                                         .create( );
                dialog.show( );
                dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).requestFocus( );
            } );
            // Leaving the new-device pane stops the activation check, then shows the devices pane
            // again with focus on New device.
            menuContainer.findViewById( R.id.menuButtonNewDeviceBack ).setOnClickListener( view -> {
                getMainActivity( ).getAuthentication( ).stopDeviceActivationCheck( );
                menuContainer.findViewById( R.id.menuPaneMyDevices ).setVisibility( View.VISIBLE );
                menuContainer.findViewById( R.id.menuButtonNewDevice ).requestFocus( );
                menuContainer.findViewById( R.id.menuPaneNewDevice ).setVisibility( View.GONE );
            } );
            // Logout also asks for confirmation, with focus starting on Cancel.
            menuContainer.findViewById( R.id.menuButtonLogout ).setOnClickListener( view -> {
                view.requestFocus( );
                AlertDialog dialog = new AlertDialog.Builder( requireContext( ) )
                                         .setMessage( R.string.logout_confirmation )
                                         .setPositiveButton( R.string.ok, ( dialogInterface, id ) -> {
                                             getMainActivity( ).getAuthentication( ).serviceDeviceSessionLogout( );
                                         } )
                                         .setNegativeButton( R.string.cancel, null )
                                         .create( );
                dialog.show( );
                dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).requestFocus( );
            } );
            // Opening the password form clears its fields and message, focuses the
            // current-password field and asks for the soft keyboard if that focus succeeded.
            menuContainer.findViewById( R.id.menuButtonChangePassword ).setOnClickListener( view -> {
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountCurrentPassword )).setText( "" );
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountNewPassword )).setText( "" );
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountConfirmationPassword )).setText( "" );
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( "" );
                menuContainer.findViewById( R.id.menuPaneMyAccountChangePassword ).setVisibility( View.VISIBLE );
                if ( menuContainer.findViewById( R.id.menuMyAccountCurrentPassword ).requestFocus( ) ) {
                    InputMethodManager imm = ( InputMethodManager ) requireContext( ).getSystemService( Context.INPUT_METHOD_SERVICE );
                    if ( imm != null ) {
                        imm.showSoftInput( menuContainer.findViewById( R.id.menuMyAccountCurrentPassword ), InputMethodManager.SHOW_IMPLICIT );
                    }
                }
                menuContainer.findViewById( R.id.menuPaneMyAccount ).setVisibility( View.GONE );
            } );
            // Validation order: current password present, new password present, new differs from
            // current, confirmation matches. Only then is the change sent, and the answer arrives
            // in onAccountPasswordChange.
            menuContainer.findViewById( R.id.menuButtonChangePasswordConfirm ).setOnClickListener( view -> {
                String currentPassword      = (( TextView ) menuContainer.findViewById( R.id.menuMyAccountCurrentPassword )).getText( ).toString( );
                String newPassword          = (( TextView ) menuContainer.findViewById( R.id.menuMyAccountNewPassword )).getText( ).toString( );
                String confirmationPassword = (( TextView ) menuContainer.findViewById( R.id.menuMyAccountConfirmationPassword )).getText( ).toString( );
                if ( currentPassword.isEmpty( ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.inform_current_password );
                } else if ( newPassword.isEmpty( ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.inform_new_password );
                } else if ( newPassword.equals( currentPassword ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.new_password_unchanged );
                } else if ( ! newPassword.equals( confirmationPassword ) ) {
                    (( TextView ) menuContainer.findViewById( R.id.menuMyAccountPasswordMessage )).setText( R.string.confirmation_invalid );
                } else {
                    getMainActivity( ).getAuthentication( ).serviceAccountPasswordChange( currentPassword, newPassword );
                }
            } );
            (( TextView ) menuContainer.findViewById( R.id.menuMyAccountConfirmationPassword )).setOnEditorActionListener( ( v, actionId, event ) -> {
                // IME Done on the confirmation field acts as the confirm button; returning false
                // leaves the editor's own handling in place.
                if ( actionId == EditorInfo.IME_ACTION_DONE && menuContainer != null ) {
                    menuContainer.findViewById( R.id.menuButtonChangePasswordConfirm ).performClick( );
                }
                return false;
            } );
            menuContainer.findViewById( R.id.menuButtonChangePasswordBack ).setOnClickListener( view -> {
                (( TextView ) menuContainer.findViewById( R.id.menuMyAccountMessage )).setText( "" );
                menuContainer.findViewById( R.id.menuPaneMyAccount ).setVisibility( View.VISIBLE );
                menuContainer.findViewById( R.id.menuButtonChangePassword ).requestFocus( );
                menuContainer.findViewById( R.id.menuPaneMyAccountChangePassword ).setVisibility( View.GONE );
            } );
            menuContainer.findViewById( R.id.windowClose ).setOnClickListener( view -> {
                hideMenu( );
            } );
            // Right from the close button returns focus to the last clicked menu button.
            menuContainer.findViewById( R.id.windowClose ).setOnKeyListener( (view, keyCode, event) -> {
                if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ) {
                        currentMenuButton.requestFocus();
                        return true;
                    }
                }
                return false;
            });
            menuContainer.findViewById( R.id.menuButtonCancel ).setOnClickListener( view -> {
                hideMenu( );
            } );
            // OK saves the audio, subtitle and video preferences, then the age ceiling as the
            // highest selected button (none above L gives 0) and the adult-channel block. It then
            // refreshes the pager rows, the default tracks and the parental check before closing.
            menuContainer.findViewById( R.id.menuButtonOk ).setOnClickListener( view -> {
                TrackSelectionHelper.VideoPreference videoPreference = TrackSelectionHelper.VideoPreference.AUTOMATIC;
                if ((( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMaximum )).isChecked( ) ) {
                    videoPreference = TrackSelectionHelper.VideoPreference.MAXIMUM;
                } else if ( (( RadioButton ) menuContainer.findViewById( R.id.menuOptionVideoMinimum )).isChecked( ) ) {
                    videoPreference = TrackSelectionHelper.VideoPreference.MINIMUM;
                }
                setPreferences( (( RadioButton ) menuContainer.findViewById( R.id.menuOptionAudioOriginal )).isChecked( ),
                                ((RadioButton) menuContainer.findViewById(R.id.menuOptionSubtitleActive)).isChecked(),
                                videoPreference.name());
                boolean blockAdultChannels = (( CheckBox ) menuContainer.findViewById( R.id.menuOptionParentalControlBlockedAdultChannels )).isChecked( );

                int newMaxUnblocked = 0;
                if ( menuContainer.findViewById( R.id.unblockAge18 ).isSelected() ) {
                    newMaxUnblocked = 18;
                } else if ( menuContainer.findViewById( R.id.unblockAge16 ).isSelected() ) {
                    newMaxUnblocked = 16;
                } else if ( menuContainer.findViewById( R.id.unblockAge14 ).isSelected() ) {
                    newMaxUnblocked = 14;
                } else if ( menuContainer.findViewById( R.id.unblockAge12 ).isSelected() ) {
                    newMaxUnblocked = 12;
                } else if ( menuContainer.findViewById( R.id.unblockAge10 ).isSelected() ) {
                    newMaxUnblocked = 10;
                }
                getMainActivity( ).getParentalControl( ).setMaxUnblocked( newMaxUnblocked );
                getMainActivity( ).getParentalControl( ).setBlockAdultChannels( blockAdultChannels );
                channelPagerAdapter.updateChannelPrograms();
                getMediaPlayer( ).updateDefaultTracks( );
                getMediaPlayer( ).checkParentalControl( );
                hideMenu( );
            } );
            // From here until hideMenu, the PIN masks and lockout label refer to the menu's views,
            // not the overlay's.
            parentalControlDigit1 = menuContainer.findViewById( R.id.parentalControlDigit1 );
            parentalControlDigit2 = menuContainer.findViewById( R.id.parentalControlDigit2 );
            parentalControlDigit3 = menuContainer.findViewById( R.id.parentalControlDigit3 );
            parentalControlDigit4 = menuContainer.findViewById( R.id.parentalControlDigit4 );
            parentalControlBlocked = menuContainer.findViewById( R.id.parentalControlBlocked );
            menuContainer.findViewById( R.id.parentalControlNumber0 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber1 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber2 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber3 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber4 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber5 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber6 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber7 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber8 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumber9 ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            menuContainer.findViewById( R.id.parentalControlNumberBack ).setOnClickListener( this::fillParentalControlPasswordDigitClick );
            (( GridView ) menuContainer.findViewById( R.id.myDevicesGrid )).setAdapter( new MyDevicesGridAdapter( this ) );
            (( GridView ) menuContainer.findViewById( R.id.myDevicesGrid )).setOnItemClickListener( ( parent, view, position, id ) -> {
                (( MyDevicesGridAdapter ) ((GridView) menuContainer.findViewById( R.id.myDevicesGrid )).getAdapter( )).toggleSelection(( MyDevice ) view.getTag( ) );
            } );
            (( GridView ) menuContainer.findViewById( R.id.messagesGrid )).setAdapter( new MessagesGridAdapter( this ) );
            (( GridView ) menuContainer.findViewById( R.id.messagesGrid )).setOnItemClickListener( ( parent, view, position, id ) -> {
                menuShowMessage( view );
            } );
            menuContainer.findViewById( R.id.messageBack ).setOnClickListener( view -> {
                menuContainer.findViewById( R.id.menuPaneMessages ).setVisibility( View.VISIBLE );
                menuContainer.findViewById( R.id.messagesGrid ).requestFocus( );
                menuContainer.findViewById( R.id.menuPaneViewMessage ).setVisibility( View.GONE );
            } );
            // Focusing Audio fires menuButtonFocusChange, which clicks it and opens the audio
            // pane.
            fragmentVideoRoot.addView( menuContainer );
            menuContainer.findViewById( R.id.menuButtonAudio ).requestFocus( );
            menuContainer.startAnimation( animationSlideInBottom );
        }
    }

  /**
   * Opens the menu and switches to messages. If the menu is already open, showMenu does nothing
   * and the click still switches panes.
   */
  private void showMessageMenu(View button) {
    showMenu(button);
    menuContainer.findViewById(R.id.menuButtonMessages).performClick();
  }

  /**
   * Read hands over to the activity's activation flow, and generate shows a QR code. The item is
   * always consumed.
   */
  private boolean onButtonNewDeviceClick(MenuItem item) {
    if (item.getItemId() == R.id.new_device_read) {
      newDeviceReadQRCode();
    } else if (item.getItemId() == R.id.new_device_generate) {
      newDeviceGenerateQRCode();
    }
    return true;
  }

  private void newDeviceReadQRCode() {
    getMainActivity().activate(null);
  }

  /**
   * Clears the previous code and its hash tag, shows the loading text, swaps in the new-device
   * pane and requests a hash, which arrives through deviceActivationHashUpdated.
   */
  private void newDeviceGenerateQRCode() {
    menuContainer.findViewById(R.id.deviceActivationCode).setTag(null);
    ((ImageView) menuContainer.findViewById(R.id.deviceActivationCode)).setImageBitmap(null);
    ((TextView) menuContainer.findViewById(R.id.deviceActivationMessage)).setText(R.string.loading);
    menuContainer.findViewById(R.id.menuPaneNewDevice).setVisibility(View.VISIBLE);
    menuContainer.findViewById(R.id.menuButtonNewDeviceBack).requestFocus();
    menuContainer.findViewById(R.id.menuPaneMyDevices).setVisibility(View.GONE);
    getMainActivity().getAuthentication().getDeviceActivationHash();
  }

  // D-pad right moves the focus into the pane that is currently shown
  private boolean onMenuButtonKeyEvent(KeyEvent keyEvent) {
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
      // The first visible pane in this order takes the focus.
      if (menuContainer.findViewById(R.id.menuPaneAudio).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuOptionAudioDubbed).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneSubtitle).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuOptionSubtitleActive).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneVideo).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuOptionVideoAutomatic).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneParentalControlPassword).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.parentalControlNumber0).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneParentalControlOptions).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.unblockAgeL).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMessages).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.messagesGrid).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.messageBack).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMyDevices).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuButtonNewDevice).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMyAccount).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuButtonChangePassword).requestFocus();
        return true;
      } else if (menuContainer.findViewById(R.id.menuPaneMyAccountChangePassword).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.menuMyAccountCurrentPassword).requestFocus();
        return true;
      }
    }
    return false;
  }

  /**
   * Fills the message pane from the grid item's Message tag, with the sent date formatted and
   * capitalized, and moves focus to Back.
   */
  private void menuShowMessage(View item) {
    Message message = (Message) item.getTag();
    String messageSent = new SimpleDateFormat(getString(R.string.full_date_format), Locale.getDefault()).format(new Date(message.getSent()));
    messageSent = messageSent.substring(0, 1).toUpperCase() + messageSent.substring(1);
    ((TextView) menuContainer.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageTitle)).setText(message.getTitle());
    ((TextView) menuContainer.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageSent)).setText(messageSent);
    ((TextView) menuContainer.findViewById(R.id.menuPaneViewMessage).findViewById(R.id.messageContent)).setText(message.getContent());
    menuContainer.findViewById(R.id.menuPaneViewMessage).setVisibility(View.VISIBLE);
    // Tagging the pane with the message lets the delayed read check confirm, by identity, that the
    // same message is still shown.
    menuContainer.findViewById(R.id.menuPaneViewMessage).setTag(message);
    menuContainer.findViewById(R.id.messageBack).setTag(item);
    menuContainer.findViewById(R.id.messageBack).requestFocus();
    menuContainer.findViewById(R.id.menuPaneMessages).setVisibility(View.GONE);
    if (message.getRead() == 0) {
      // mark as read only if the message is still shown after five seconds
      handler.postDelayed(() -> {
        if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneViewMessage).getVisibility() == View.VISIBLE
            && menuContainer.findViewById(R.id.menuPaneViewMessage).getTag() == message) {
          getMainActivity().getMessageLoader().setRead(message);
        }
      }, 5000L);
    }
  }

  public void updateMessageCount(int unread) {
    if (menuContainer != null) {
      TextView counter = menuContainer.findViewById(R.id.messagesCount);
      if (counter != null) {
        counter.setText(getString(R.string.messages_count, unread));
      }
    }
  }

  /**
   * Focusing an unselected menu button clicks it, so moving up or down switches panes. A button
   * that is already selected is not clicked again.
   */
  private void menuButtonFocusChange(View view, boolean hasFocus) {
    Log.i(TAG, "menuButtonFocusChange(focus: " + hasFocus + ",  view.isSelected(): " + view.isSelected() + ")");
    if (hasFocus && !view.isSelected()) {
      view.performClick();
    }
  }

  /**
   * Selects one menu button, shows its pane and hides every sub-pane. It also stops any device
   * activation check and drops the current PIN action, so a prompt left on another pane no longer
   * receives digits.
   */
  private void menuButtonClick(View button) {
    currentMenuButton = button;
    getMainActivity().getAuthentication().stopDeviceActivationCheck();
    parentalControlAction = null;
    menuContainer.findViewById(R.id.menuButtonAudio).setSelected(button.getId() == R.id.menuButtonAudio);
    menuContainer.findViewById(R.id.menuButtonSubtitle).setSelected(button.getId() == R.id.menuButtonSubtitle);
    menuContainer.findViewById(R.id.menuButtonVideo).setSelected(button.getId() == R.id.menuButtonVideo);
    menuContainer.findViewById(R.id.menuButtonParentalControl).setSelected(button.getId() == R.id.menuButtonParentalControl);
    menuContainer.findViewById(R.id.menuButtonMessages).setSelected(button.getId() == R.id.menuButtonMessages);
    menuContainer.findViewById(R.id.menuButtonMyDevices).setSelected(button.getId() == R.id.menuButtonMyDevices);
    menuContainer.findViewById(R.id.menuButtonMyAccount).setSelected(button.getId() == R.id.menuButtonMyAccount);
    menuContainer.findViewById(R.id.menuPaneAudio).setVisibility(button.getId() == R.id.menuButtonAudio ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneSubtitle).setVisibility(button.getId() == R.id.menuButtonSubtitle ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneVideo).setVisibility(button.getId() == R.id.menuButtonVideo ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(button.getId() == R.id.menuButtonParentalControl ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneMessages).setVisibility(button.getId() == R.id.menuButtonMessages ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneMyDevices).setVisibility(button.getId() == R.id.menuButtonMyDevices ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneMyAccount).setVisibility(button.getId() == R.id.menuButtonMyAccount ? View.VISIBLE : View.GONE);
    menuContainer.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.GONE);
    menuContainer.findViewById(R.id.menuPaneNewDevice).setVisibility(View.GONE);
    menuContainer.findViewById(R.id.menuPaneViewMessage).setVisibility(View.GONE);
    menuContainer.findViewById(R.id.menuPaneMyAccountChangePassword).setVisibility(View.GONE);
    // Parental control asks for the PIN only while menuParentalControlBlocked is set. Success
    // clears it for this menu session and opens the options.
    if (button.getId() == R.id.menuButtonParentalControl) {
      if (menuParentalControlBlocked) {
        showMenuParentalControlPassword(() -> {
          menuParentalControlBlocked = false;
          menuContainer.findViewById(R.id.menuButtonParentalControl).requestFocus();
          showMenuParentalControlOptions();
        }, true, R.string.parental_control);
      } else {
        showMenuParentalControlOptions();
      }
    } else if (button.getId() == R.id.menuButtonMessages) {
      ((GridView) menuContainer.findViewById(R.id.messagesGrid)).setSelection(0);
    } else if (button.getId() == R.id.menuButtonMyDevices) {
      ((MyDevicesGridAdapter) ((GridView) menuContainer.findViewById(R.id.myDevicesGrid)).getAdapter()).update();
      ((GridView) menuContainer.findViewById(R.id.myDevicesGrid)).setSelection(0);
    } else if (button.getId() == R.id.menuButtonMyAccount) {
      ((TextView) menuContainer.findViewById(R.id.myAccountName)).setText(getMainActivity().getAuthentication().getAccountName());
      ((TextView) menuContainer.findViewById(R.id.myAccountUsername)).setText(getMainActivity().getAuthentication().getUsername());
      ((TextView) menuContainer.findViewById(R.id.myAccountSerial)).setText(getMainActivity().getAuthentication().getMacAddress());
      ((TextView) menuContainer.findViewById(R.id.myAccountVersion)).setText(getMainActivity().getAuthentication().getVersionName());
      ((TextView) menuContainer.findViewById(R.id.menuMyAccountMessage)).setText("");
      // Change password needs a username, and logout is disabled under hardware authentication.
      menuContainer.findViewById(R.id.menuButtonChangePassword).setEnabled(getMainActivity().getAuthentication().hasUsername());
      menuContainer.findViewById(R.id.menuButtonLogout).setEnabled(!getMainActivity().getAuthentication().hasHardwareAuthentication());
    }
    button.requestFocus();
  }

  public void updateMyDevicesSelection(int selectionCount) {
    if (menuContainer != null) {
      menuContainer.findViewById(R.id.menuButtonRemoveDevice).setEnabled(selectionCount > 0);
    }
  }

  public void updateMyDevicesCount(int used, int available) {
    if (menuContainer != null) {
      ((TextView) menuContainer.findViewById(R.id.myDevicesInfoDevicesCount)).setText(getString(R.string.devices_count, used, available));
      // New device is enabled only while used < available: 3 of 5 enables it, 5 of 5 disables it.
      menuContainer.findViewById(R.id.menuButtonNewDevice).setEnabled(available > used);
    }
  }

  public void deviceActivationHashUpdated(String hash) {
    // Renders the hash as a 200×200 QR bitmap pixel by pixel, black for set modules and white
    // otherwise. An encoding failure is logged and the bitmap shown as it was created. The hash is
    // kept as the image's tag for the expiry and activation callbacks.
    handler.post(() -> {
      if (menuContainer != null) {
        ImageView qrcodeImageView = menuContainer.findViewById(R.id.deviceActivationCode);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        try {
          BitMatrix bitMatrix = qrCodeWriter.encode(hash, BarcodeFormat.QR_CODE, 200, 200);
          for (int x = 0; x < bitMatrix.getWidth(); x++) {
            for (int y = 0; y < bitMatrix.getHeight(); y++) {
              bitmap.setPixel(x, y, (bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE));
            }
          }
        } catch (WriterException e) {
          e.printStackTrace();
        }
        qrcodeImageView.setTag(hash);
        qrcodeImageView.setImageBitmap(bitmap);
      }
    });
  }

  /**
   * Ignored unless the new-device pane is open and still shows this hash, so events for an older
   * code do nothing. The activation callback below uses the same test, then returns to the devices
   * pane by clicking its button.
   */
  public void deviceActivationHashExpired(String hash) {
    handler.post(() -> {
      if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE
          && hash.equals(menuContainer.findViewById(R.id.deviceActivationCode).getTag())) {
        deviceActivationMessage(R.string.code_expired);
      }
    });
  }

  public void deviceActivationHashActivated(String hash) {
    handler.post(() -> {
      if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE
          && hash.equals(menuContainer.findViewById(R.id.deviceActivationCode).getTag())) {
        menuContainer.findViewById(R.id.menuButtonMyDevices).performClick();
      }
    });
  }

  /**
   * Replaces the code with a message and clears the tag, so later expiry or activation events for
   * that hash are ignored.
   */
  public void deviceActivationMessage(int stringID) {
    handler.post(() -> {
      if (menuContainer != null && menuContainer.findViewById(R.id.menuPaneNewDevice).getVisibility() == View.VISIBLE) {
        menuContainer.findViewById(R.id.deviceActivationCode).setTag(null);
        ((ImageView) menuContainer.findViewById(R.id.deviceActivationCode)).setImageBitmap(null);
        ((TextView) menuContainer.findViewById(R.id.deviceActivationMessage)).setText(stringID);
      }
    });
  }

  public void onAccountPasswordChange(int status) {
    handler.post(() -> {
      if (menuContainer != null) {
        // 200 returns to the account pane and reports success. 0, 300 and 400 show unknown error,
        // too short, and check current password. Other codes change nothing.
        switch (status) {
          case 0:
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.error_unknown);
            break;
          case 200:
            menuContainer.findViewById(R.id.menuButtonChangePasswordBack).performClick();
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountMessage)).setText(R.string.password_changed);
            break;
          case 300:
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.new_password_too_short);
            break;
          case 400:
            ((TextView) menuContainer.findViewById(R.id.menuMyAccountPasswordMessage)).setText(R.string.verify_current_password);
            break;
        }
      }
    });
  }

  /**
   * Arms a menu PIN prompt: it sets whether the entry is checked, sets the action, empties the
   * buffer and the masks, sets the label, shows the password pane and restarts the lockout label.
   */
  private void showMenuParentalControlPassword(Runnable action, boolean check, int labelID) {
    parentalControlCheckPassword = check;
    parentalControlAction = action;
    parentalControlPassword.setLength(0);
    parentalControlDigit1.setText("");
    parentalControlDigit2.setText("");
    parentalControlDigit3.setText("");
    parentalControlDigit4.setText("");
    ((TextView) menuContainer.findViewById(R.id.parentalControlLabel)).setText(labelID);
    menuContainer.findViewById(R.id.menuButtonParentalControl).requestFocus();
    menuContainer.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(View.VISIBLE);
    menuContainer.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.GONE);
    parentalControlBlocked.post(updateParentalControlBlockTime);
  }

  /**
   * Two unchecked prompts in a row. The first stores its entry as parentalControlNewPassword; the
   * second compares its own entry with it and saves through setPassword when they match. Example:
   * 1234 then 1234 gives password_changed; 1234 then 4321 gives confirmation_invalid.
   */
  private void showMenuParentalControlPasswordChange() {
    Log.i(TAG, "showMenuParentalControlPasswordChange");
    showMenuParentalControlPassword(() -> {
      parentalControlNewPassword = parentalControlPassword.toString();
      showMenuParentalControlPasswordChangeConfirm();
    }, false, R.string.new_password);
  }

  private void showMenuParentalControlPasswordChangeConfirm() {
    showMenuParentalControlPassword(() -> {
      showMenuParentalControlOptions();
      menuContainer.findViewById(R.id.parentalControlButtonChangePassword).requestFocus();
      if (parentalControlPassword.toString().equals(parentalControlNewPassword)) {
        if (getMainActivity().getParentalControl().setPassword(parentalControlNewPassword)) {
          ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText(R.string.password_changed);
        } else {
          ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText(R.string.error_unknown);
        }
      } else {
        ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText(R.string.confirmation_invalid);
      }
    }, false, R.string.password_confirmation);
  }

    /**
     * The button's tag string gives the age, and every button up to it is selected; for example,
     * tag "12" selects L, 10 and 12.
     */
    private void onMenuParentalControlMaxUnblockedClick(View view) {
        int age = Integer.parseInt((String) view.getTag());
        menuContainer.findViewById(R.id.unblockAgeL).setSelected(age >= 0);
        menuContainer.findViewById(R.id.unblockAge10).setSelected(age >= 10);
        menuContainer.findViewById(R.id.unblockAge12).setSelected(age >= 12);
        menuContainer.findViewById(R.id.unblockAge14).setSelected(age >= 14);
        menuContainer.findViewById(R.id.unblockAge16).setSelected(age >= 16);
        menuContainer.findViewById(R.id.unblockAge18).setSelected(age >= 18);
    }

    /**
     * Swaps the PIN pane for the options pane.
     */
    private void showMenuParentalControlOptions() {
        menuContainer.findViewById(R.id.menuPaneParentalControlPassword).setVisibility(View.GONE);
        menuContainer.findViewById(R.id.menuPaneParentalControlOptions).setVisibility(View.VISIBLE);

        // Limpa o texto com o resultado da mudança da senha ---------------------------------------
        ((TextView) menuContainer.findViewById(R.id.parentalControlPasswordChangeMessage)).setText("");
    }

    /**
     * The device activation check is stopped even when no menu is open.
     */
    private void hideMenu() {
        getMainActivity().getAuthentication().stopDeviceActivationCheck();

        // Esconde o menu --------------------------------------------------------------------------
        if (menuContainer != null) {
            TextView clock = menuContainer.findViewById(R.id.menuHeaderClock);
            synchronized (headerClocks) {
                headerClocks.remove(clock);
            }

            // Restores the parental control action saved while the menu was open, and the PIN check
            // that the menu's prompts may have turned off. Clearing the saved one means a second
            // call cannot bring back a stale action.
            parentalControlAction = parentalControlPreviousAction;
            parentalControlPreviousAction = null;
            parentalControlCheckPassword = true;
            // The shared PIN fields point back at the overlay's views, and its countdown restarts.
            if (parentalControlContainer != null) {
                parentalControlDigit1 = parentalControlContainer.findViewById(R.id.parentalControlDigit1);
                parentalControlDigit2 = parentalControlContainer.findViewById(R.id.parentalControlDigit2);
                parentalControlDigit3 = parentalControlContainer.findViewById(R.id.parentalControlDigit3);
                parentalControlDigit4 = parentalControlContainer.findViewById(R.id.parentalControlDigit4);
                parentalControlNumericPad = parentalControlContainer.findViewById(R.id.parentalControlNumericPad);
                parentalControlBlocked = parentalControlContainer.findViewById(R.id.parentalControlBlocked);
                parentalControlBlocked.post(updateParentalControlBlockTime);
            }

            // The container is dropped in a post after the slide-out, and menuContainer stays
            // non-null until then, so handlers that test it for null still see the menu.
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.post(() -> {
                        fragmentVideoRoot.removeView(menuContainer);
                        menuContainer = null;
                    });
                }

            });

            menuContainer.startAnimation(animation);

            // In fullscreen the parental overlay is shown again however the menu was opened. The
            // button pane, its focus and the numeric pad come back only when a menu button opened
            // the menu, since that button takes the focus.
            if (isFullScreen) {
                // Se é fullscreen -----------------------------------------------------------------
                // Mostra o bloqueio parental --------------------------------------------------------
                if (parentalControlContainer != null) {
                    parentalControlContainer.startAnimation(animationFadeIn);
                    parentalControlContainer.setVisibility(View.VISIBLE);
                }
                if (menuButton != null) {
                    // Mostra os botões --------------------------------------------------------------
                    buttonsPane.startAnimation(animationFadeIn);
                    buttonsPane.setVisibility(View.VISIBLE);
                    menuButton.requestFocus();
                    showParentalPasswordNumericPad();
                }
            }
        }
    }

    @Override
    public void updateUiOptions(String authorization, boolean showMessage, boolean showMyAccount) {
        // Applies the message/account visibility at runtime, as showMenu does when it builds the
        // menu. Showing restores the three buttons and a focus ring through My account. Hiding
        // first switches to Audio if a pane that is about to go was selected, then removes the
        // buttons and closes the ring through parental control.
        if (showMessage) {
            showNewMessagesIcon();
            if (menuContainer != null) {
                menuContainer
                        .findViewById(R.id.menuButtonMessages)
                        .setVisibility(View.VISIBLE);

                menuContainer
                        .findViewById(R.id.menuButtonMyDevices)
                        .setVisibility(View.VISIBLE);

                menuContainer
                        .findViewById(R.id.menuButtonMyAccount)
                        .setVisibility(View.VISIBLE);

                menuContainer
                        .findViewById(R.id.menuButtonParentalControl)
                        .setNextFocusDownId(R.id.menuButtonMessages);

                menuContainer
                        .findViewById(R.id.menuButtonCancel)
                        .setNextFocusUpId(R.id.menuButtonMyAccount);

                menuContainer
                        .findViewById(R.id.menuButtonAudio)
                        .setNextFocusUpId(R.id.menuButtonMyAccount);
            }
        } else {
            hideNewMessageIcon();
            if (menuContainer != null) {
                if (menuContainer.findViewById(R.id.menuButtonMessages).isSelected() ||
                        menuContainer.findViewById(R.id.menuButtonMyDevices).isSelected() ||
                        menuContainer.findViewById(R.id.menuButtonMyAccount).isSelected()) {
                    menuContainer
                            .findViewById(R.id.menuButtonAudio)
                            .performClick();
                }
                menuContainer
                        .findViewById(R.id.menuButtonMessages)
                        .setVisibility(View.GONE);

                menuContainer
                        .findViewById(R.id.menuButtonMyDevices)
                        .setVisibility(View.GONE);

                menuContainer
                        .findViewById(R.id.menuButtonMyAccount)
                        .setVisibility(View.GONE);

                menuContainer
                        .findViewById(R.id.menuButtonParentalControl)
                        .setNextFocusDownId(R.id.menuButtonCancel);

                menuContainer
                        .findViewById(R.id.menuButtonCancel)
                        .setNextFocusUpId(R.id.menuButtonParentalControl);

                menuContainer
                        .findViewById(R.id.menuButtonAudio)
                        .setNextFocusUpId(R.id.menuButtonParentalControl);
            }
        }
    }

    @Override
    public void onMediaPositionUpdated() {
    }

    // A long press of OK opens the info pane (bitrate graph and resolution); Back closes it.
    private boolean remoteControlEnterLongPress() {
        showInfoPane();
        return true;
    }
}
