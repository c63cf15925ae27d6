package br.tv.ole.core_view.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.entities.Synopsis;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.ReminderLoader;
import br.tv.ole.core.loaders.SynopsisLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.player.Media;
import br.tv.ole.core.player.MediaPlayerInterface;
import br.tv.ole.core.remote.Authentication;
import br.tv.ole.core.util.Formatter;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.ChannelPagerAdapter;
import br.tv.ole.core_view.adapters.MessagesGridAdapter;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentVideo extends FragmentVideoAbstract implements ChannelLoader.ChannelLoaderListener, ViewPager.OnPageChangeListener {
    private final static String TAG = "FragmentVideo";
    private final List<TextView> headerClocks = new ArrayList<>();
    private ViewGroup fragmentVideoRoot;
    // Buttons pane
    private LinearLayout buttonsPane;

    // Big screen
    private TextView timeDisplay;
    private TextView channelDisplay;
    private TextView infoMessage;
    private FrameLayout fragmentEpgContainer;

    // Bitrate pane
    private RelativeLayout bitratePane;
    private TextView infoPaneResolutionValue;

    // Recording program buttons pane
    private ViewGroup recordingPane;

    // Reminder
    private LinearLayout reminderContainer;
    private ReminderLoader reminderLoader;

    // Channel hints
    private RelativeLayout channelPagerContainer;
    private ViewPager channelPager;
    private ChannelPagerAdapter channelPagerAdapter;
    private int channelCurrentPage = 0;

    // Recording list
    private RelativeLayout recordingListContainer;

    // Synopsis
    private ViewGroup synopsisContainer;

    // Handler
    private final Runnable channelPagerContainerHider = () -> hideChannelPagerContainer(false, true);
    private final Runnable channelDisplayHider = () -> hideChannelDisplay(true);
    private final Runnable infoMessageHider = this::hideInfoMessage;
    /**
     * The no-argument Handler runs posted work on the looper of the thread that created the
     * fragment.
     */
    private final Handler handler = new Handler();
    private boolean isFullScreen = false;

    private RelativeLayout menuContainer;
    private SynopsisLoader synopsisLoader;
    private String currentTime;
    private Animation animationFadeIn;
    private Animation animationFadeOut;
    private Animation animationSlideInBottom;
    private Animation animationSlideOutBottom;
    private TextView infoAudio;
    private TextView infoSubtitle;
    private boolean viewPagerScrolledByUser = false;

    // Clears InputMethodManager fields that still reference views of the given context
    public void fixInputMethod(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager inputMethodManager;
        try {
            inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        } catch (Throwable e) {
            e.printStackTrace();
            inputMethodManager = null;
        }
        if (inputMethodManager == null) {
            return;
        }
        // Each field is tried on its own, so a field that cannot be read or written does not stop
        // the others. Only fields whose View was created with exactly this Context object are
        // cleared.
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
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "Life Cycle: onStart");
        super.onStart();
        // The clock and programme data are refreshed right away instead of waiting for the next
        // tick.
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
        // Parental control is locked on every stop, so it must be unlocked again after the
        // fragment returns.
        getMainActivity().getParentalControl().lock();
    }

    public SynopsisLoader getSynopsisLoader() {
        return synopsisLoader;
    }

    public void showInfoPane() {
        // Repeated calls do nothing while the pane exists.
        if (bitratePane == null) {
            bitratePane = (RelativeLayout) getLayoutInflater().inflate(R.layout.bitrate_pane, fragmentVideoRoot, false);
            // Index 1 places the pane above the root's first child and below the rest. The
            // resolution is read once, when the pane is created.
            fragmentVideoRoot.addView(bitratePane, 1);
            infoPaneResolutionValue = bitratePane.findViewById(R.id.bitratePaneResolutionValue);
            infoPaneResolutionValue.setText(getMediaPlayer().getVideoSize());
        }
    }

    private void hideInfoPane() {
        if (bitratePane != null) {
            fragmentVideoRoot.removeView(bitratePane);
            infoPaneResolutionValue = null;
            bitratePane = null;
        }
    }

    public void onFullScreenOn() {
        isFullScreen = true;
        if (!getMediaPlayer().isPlaying()) {
            showChannelPagerContainer(true);
        }
        // Reminders are polled only while in full screen; onFullScreenOff stops them.
        reminderLoader.start();
    }

    public void onFullScreenOff() {
        isFullScreen = false;
        reminderLoader.stop();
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
        currentTime = Formatter.timeFormat.format(new Date());
        if (timeDisplay != null) {
            timeDisplay.setText(currentTime);
        }
        // headerClocks is locked while iterating, since other code may change it under the same
        // lock.
        synchronized (headerClocks) {
            for (TextView headerClock : headerClocks) {
                headerClock.setText(currentTime);
            }
        }
        if (channelPagerAdapter != null) {
            channelPagerAdapter.updateChannelPrograms();
        }
        // The synopsis progress is refreshed only while the synopsis is visible and has a Synopsis
        // tag.
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE) {
            Synopsis synopsis = (Synopsis) synopsisContainer.getTag();
            if (synopsis != null) {
                ProgressBar synopsisProgressBar = synopsisContainer.findViewById(R.id.synopsisProgressBar);
                synopsisProgressBar.setProgress(synopsis.getProgram().getProgress());
                updateSynopsisButton(synopsis);
            }
        }
        MediaPlayerInterface mediaPlayer = getMediaPlayer();
        if (mediaPlayer != null) {
            // Parental control is rechecked on every tick, so restrictions that start with a new
            // programme take effect without any user action.
            mediaPlayer.checkParentalControl();
        }
    }

    private boolean isAllHidden() {
        // This also requires the channel pager and buttons pane to be hidden. buttonsPane and
        // fragmentEpgContainer must already be set, since they are used without null checks.
        return (isAllHiddenOrPageContainerVisible() && (channelPagerContainer == null || channelPagerContainer.getVisibility() != View.VISIBLE) && buttonsPane.getVisibility() != View.VISIBLE);
    }

    /**
     * This ignores the channel pager and buttons pane, so it stays true while only those are
     * visible.
     */
    private boolean isAllHiddenOrPageContainerVisible() {
        return (fragmentEpgContainer.getVisibility() != View.VISIBLE && (synopsisContainer == null || synopsisContainer.getVisibility() != View.VISIBLE)
                && (reminderContainer == null || reminderContainer.getVisibility() != View.VISIBLE) && (recordingListContainer == null || recordingListContainer.getVisibility() != View.VISIBLE)
                && (menuContainer == null || menuContainer.getVisibility() != View.VISIBLE));
    }

    private void showChannelDisplay(char number) {
        hideChannelPagerContainer(true, true);
        hideButtonsPane();
        hideRecordingList(false);
        hideEPGContainer(false);
        hideSynopsis(false);
        hideReminder();
        StringBuilder channelNumber;
        if (channelDisplay.getVisibility() == View.VISIBLE) {
            String prevNumber = channelDisplay.getText().toString();
            // Leading zeros are stripped so new digits extend the number typed so far. For
            // example, "005" gives "5", pressing 3 gives "53", and the display shows "053". An
            // all-zero display does not match, so entry starts over.
            Matcher matcher = Pattern.compile("^0*([1-9][0-9]*)$").matcher(prevNumber);
            String foundNumber = matcher.find() ? matcher.group(1) : null;
            channelNumber = foundNumber != null ? new StringBuilder(foundNumber) : new StringBuilder();
        } else {
            channelNumber = new StringBuilder();
        }

        // Once three significant digits exist, further digits are ignored.
        if (channelNumber.length() < 3) {
            channelNumber.append(number);
        }

        // A third significant digit tunes at once. Shorter entries wait for the 3000 ms hider,
        // which calls hideChannelDisplay(true) and tunes to whatever is shown.
        boolean goNow = channelNumber.length() == 3;

        while (channelNumber.length() < 3) {
            channelNumber.insert(0, "0");
        }
        channelDisplay.setText(channelNumber.toString());
        channelDisplay.setVisibility(View.VISIBLE);

        handler.removeCallbacks(channelDisplayHider);
        handler.postDelayed(channelDisplayHider, 3000);

        if (goNow) {
            channelDisplayGo();
        }
    }

    private void hideChannelDisplay(boolean go) {
        if (channelDisplay.getVisibility() == View.VISIBLE) {
            if (go) {
                channelDisplayGo();
            } else {
                channelDisplay.startAnimation(animationFadeOut);
                channelDisplay.setVisibility(View.GONE);
                handler.removeCallbacks(channelDisplayHider);
                // With nothing playing, or only radio, the EPG is shown so the screen is not left
                // empty.
                if (getMediaPlayer().getCurrentMedia() == null || getMediaPlayer().isPlayingRadio()) {
                    showEPGContainer();
                }
            }
        }
    }

    private void channelDisplayGo() {
        getMediaPlayer().play(getMainActivity().getChannelLoader().getChannelByNumber(channelDisplay.getText().toString()));
        // Passing false cannot loop back here; it only fades the display out.
        hideChannelDisplay(false);
    }

    @Override
    public void showInfoMessage(String message) {
        infoMessage.setText(message);
        // The fade-in runs only when the message is not already visible. Repeated messages just
        // replace the text and extend the 3000 ms timeout.
        if (infoMessage.getVisibility() != View.VISIBLE) {
            infoMessage.startAnimation(animationFadeIn);
            infoMessage.setVisibility(View.VISIBLE);
        }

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

    private void showChannelPagerContainer(boolean changePage) {
        Log.i(TAG, "showChannelPagerContainer");

        Media currentMedia = getMediaPlayer().getCurrentMedia();

        if (currentMedia != null && !currentMedia.isRadio()) {
            // Outside full screen the pager page is only kept in sync; nothing is shown.
            if (!isFullScreen) {
                if (currentMedia instanceof Channel) {
                    updateChannelPagerPage((Channel) currentMedia);
                }
            } else if (isAllHiddenOrPageContainerVisible()) {
                hideButtonsPane();

                infoAudio.setText(getMediaPlayer().getAudioTrackName());
                infoSubtitle.setText(getMediaPlayer().getSubtitleTrackName());

                if (currentMedia instanceof Channel) {
                    // A page the user has dragged to is kept until the container hides. Hiding
                    // resets viewPagerScrolledByUser.
                    if (changePage && !viewPagerScrolledByUser) {
                        updateChannelPagerPage((Channel) currentMedia);
                    }
                    recordingPane.setVisibility(View.GONE);
                    channelPager.setVisibility(View.VISIBLE);
                } else if (currentMedia instanceof Recording) {
                    ImageView recordChannellogo = recordingPane.findViewById(R.id.channelLogo);
                    ImageView recordRating = recordingPane.findViewById(R.id.programAge);
                    TextView recordTitle = recordingPane.findViewById(R.id.programTitle);
                    TextView recordTimeStart = recordingPane.findViewById(R.id.progressStart);
                    TextView recordTimeEnd = recordingPane.findViewById(R.id.progressEnd);
                    Recording recording = (Recording) currentMedia;
                    String iconPath = recording.getChannel().getIconUrl();
                    if (iconPath != null) {
                        Glide.with(getContext())
                                .load(iconPath)
                                .into(recordChannellogo);
                    } else {
                        Bitmap defaultLogo = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_channel);
                        recordChannellogo.setImageBitmap(defaultLogo);
                    }
                    recordTitle.setText(getMainActivity().getParentalControl().hasPermission(currentMedia) ? recording.getTitle() : getString(R.string.program_restricted));
                    // The rating drawable is looked up by name, e.g. rating "L" maps to
                    // icon_rating_l.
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
                    // getRelativePosition is scaled to a 0-100 bar, e.g. 0.25 gives 25.
                    seekBar.setProgress((int) (getMediaPlayer().getRelativePosition() * 100));

                    // Focus is taken only when the recording pane is newly shown. This keeps focus
                    // from jumping back while the pane is already up.
                    if (channelPagerContainer.getVisibility() != View.VISIBLE
                            || recordingPane.getVisibility() != View.VISIBLE) {
                        recordingPane.findViewById(R.id.showButtonsPane).requestFocus();

                    }
                    channelPager.setVisibility(View.GONE);
                    recordingPane.setVisibility(View.VISIBLE);
                }

                // The slide-in runs only from GONE and only when no other panel is visible.
                if (isAllHidden() && channelPagerContainer.getVisibility() == View.GONE) {
                    channelPagerContainer.startAnimation(animationSlideInBottom);
                    channelPagerContainer.setVisibility(View.VISIBLE);
                }
                resetChannelPagerContainerHider();
            }
        }
    }

    private void updateChannelPagerPage(Channel tmpChannel) {
        int channelPagerCurrentItem = channelPagerAdapter.getChannelPosition(tmpChannel);

        // The pager's first and last items (0 and count-1) are edge pages. Moving one step across
        // the ends lands on the neighbouring edge page instead of jumping across the whole pager.
        // With count 10: current 1 and target 8 becomes 0; current 8 and target 1 becomes 9.
        if (channelPager.getCurrentItem() == 1 && channelPagerCurrentItem == channelPagerAdapter.getCount() - 2) {
            channelPagerCurrentItem = 0;
        } else if (channelPager.getCurrentItem() == channelPagerAdapter.getCount() - 2 && channelPagerCurrentItem == 1) {
            channelPagerCurrentItem = channelPagerAdapter.getCount() - 1;
        }

        channelPager.setCurrentItem(channelPagerCurrentItem, false);
    }

    private void hideChannelPagerContainer(boolean force, boolean resetChannel) {
        if (channelPagerContainer != null && channelPagerContainer.getVisibility() == View.VISIBLE) {
            viewPagerScrolledByUser = false;
            handler.removeCallbacks(channelPagerContainerHider);
            // Without force, the container stays visible while nothing plays. Its auto-hide is
            // still cancelled.
            if (force || getMediaPlayer().isPlaying()) {
                channelPagerContainer.startAnimation(animationSlideOutBottom);
                channelPagerContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset == 0 && position == channelCurrentPage && channelPager.getAdapter() != null) {
            int lastPosition = channelPager.getAdapter().getCount();

            // This runs only once a scroll has settled (offset 0) on the selected page. The
            // pre-decrement makes lastPosition count-1, so only the two edge pages trigger
            // notifyDataSetChanged.
            if (position == 0 || position == --lastPosition) {
                channelPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "Page selected: " + position);
        resetChannelPagerContainerHider();
        channelCurrentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            viewPagerScrolledByUser = true;
        }
    }

    /**
     * The old callback is removed first, so only one 5000 ms hide is ever pending. Each call
     * restarts the countdown.
     */
    private void resetChannelPagerContainerHider() {
        synchronized (channelPagerContainerHider) {
            handler.removeCallbacks(channelPagerContainerHider);
            handler.postDelayed(channelPagerContainerHider, 5000);
        }
    }

    @Override
    public void updateUiType(Authentication.UiType type) {
        switch (type) {
            // The basic UI hides the messages and UI buttons and links Vod and Subtitle directly,
            // so focus does not land on gone views.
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
        // The messages button appears only when messages are enabled and at least one is new.
        // Focus then runs Favorites, Messages, Menu.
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

    private void hideNewMessageIcon() {
        buttonsPane.findViewById(R.id.buttonsPaneMessages).setVisibility(View.GONE);
        // Favorites and Menu are linked directly while the messages button is gone.
        buttonsPane.findViewById(R.id.buttonsPaneFavorites).setNextFocusRightId(R.id.buttonsPaneMenu);
        buttonsPane.findViewById(R.id.buttonsPaneMenu).setNextFocusLeftId(R.id.buttonsPaneFavorites);
    }

    public void onMessagesUpdated() {
        // The handler is posted to so that grid and button changes run on the handler's thread.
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

}
