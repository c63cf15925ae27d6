package br.tv.ole.core_view.fragments;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.entities.Synopsis;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.ReminderLoader;
import br.tv.ole.core.loaders.SynopsisLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.Reminder;
import br.tv.ole.core.util.Formatter;
import br.tv.ole.core_view.R;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentVideo extends FragmentVideoAbstract implements ViewPager.OnPageChangeListener, ChannelLoader.ChannelLoaderListener {

    private Animation animationFadeIn;

    private View beforeSynopsis;

    private LinearLayout buttonsPane;

    private ViewPager channelPager;

    private FrameLayout fragmentEpgContainer;

    private ViewGroup fragmentVideoRoot;

    private View lastFocusedView;

    private RelativeLayout menuContainer;

    private ViewGroup parentalControlContainer;

    private RelativeLayout recordingListContainer;

    private LinearLayout parentalControlNumericPad;

    private LinearLayout reminderContainer;

    private ReminderLoader reminderLoader;

    private ViewGroup synopsisContainer;

    private SynopsisLoader synopsisLoader;

    private final List<TextView> headerClocks = new ArrayList<>();

    /**
     * Handler() binds to the Looper of the thread that creates the fragment. The posted view
     * removals run there.
     */
    private final Handler handler = new Handler();

    private boolean isFullScreen = false;

    private boolean viewPagerScrolledByUser = false;

    private boolean wasShowingChannelPager = false;

    @Override
    public void updateSynopsisButton(final Synopsis synopsis) {
        // Results are applied only if they belong to the synopsis currently shown. A late load for
        // a synopsis that has since been replaced or hidden is ignored.
        if (synopsisContainer != null && synopsis.equals(synopsisContainer.getTag())) {
            // The button's tag records which action it stands for: "play" for a recording or
            // started program, otherwise "delete" or "insert" depending on whether a reminder
            // already exists.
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

    private void hideSynopsis(boolean rebuild) {
        Log.i("FragmentVideo", "hideSynopsis");
        // setVisibility(GONE) below happens right away, while synopsisContainer stays non-null
        // until the animation ends. This guard therefore stops a second hide during the slide-out.
        if (synopsisContainer == null || synopsisContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        TextView synopsisHeaderClock = synopsisContainer.findViewById(R.id.synopsisHeaderClock);
        // headerClocks is guarded by its own monitor. The clock is removed before the slide-out so
        // it stops being updated once it starts leaving.
        synchronized (headerClocks) {
            headerClocks.remove(synopsisHeaderClock);
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal and the null-out are posted to run on a later message-loop pass, outside
                // the animation callback.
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

        if (isFullScreen) {
            // rebuild restores what the synopsis covered: the channel pager, or the saved view
            // with its saved focus. Callers that are about to show something else pass false.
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

        // Both saved references are cleared on every hide, so the next synopsis records its own
        // predecessor.
        lastFocusedView = null;
        beforeSynopsis = null;
    }

    @Override
    public void notifyReminder(Reminder reminder) {
        // Reminders are shown only in full-screen playback. Otherwise they are dropped.
        if (!isFullScreen) {
            return;
        }

        Channel channel = getMainActivity().getChannelLoader().getChannelById(reminder.getChannelId());
        if (channel != null) {
            Program program = channel.getCurrentProgram();
            // A reminder is shown only when its start equals the start of the channel's current
            // program. A reminder for a program that is not on air now shows nothing.
            if (program != null && program.getStart() == reminder.getStart()) {
                showReminder(program);
            }
        }
    }

    private void showReminder(Program program) {
        // Only the first reminder clears the other overlays and builds the container. Later
        // reminders are appended to the one already on screen.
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
        // The formatted date gets its first character uppercased.
        date = date.substring(0, 1).toUpperCase() + date.substring(1);

        // The program travels in the view tag, so the click handler plays the channel of the
        // reminder that was clicked, not the newest one.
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
        // With no logo URL, the bundled channel icon is used instead.
        if (logoUrl != null) {
            Glide.with(getContext()).load(logoUrl).into(iconView);
        } else {
            iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_channel));
        }
        channelNumber.setText(program.getChannel().getNumber());
        channelName.setText(program.getChannel().getName());
        // Without parental permission the title is replaced by a restricted label. Channel, date
        // and time are still shown.
        if (getMainActivity().getParentalControl().hasPermission(program)) {
            title.setText(program.getTitle());
        } else {
            title.setText(R.string.program_restricted);
        }
        dateView.setText(date);
        timeView.setText(String.format("%s - %s.", Formatter.timeFormat.format(program.getStart()), Formatter.timeFormat.format(program.getEnd())));
        // The rating drawable is looked up by name. For example, rating "12" resolves to
        // icon_rating_12. getIdentifier returns 0 when no such drawable exists.
        int iconResource = getResources().getIdentifier("icon_rating_" + program.getRating().toLowerCase(),  "drawable", requireContext().getPackageName());
        ageView.setImageResource(iconResource);

        // keep at most three reminders on screen, dropping the oldest
        if (((LinearLayout) reminderContainer.findViewById(R.id.reminderContainer)).getChildCount() > 2) {
            ((LinearLayout) reminderContainer.findViewById(R.id.reminderContainer)).removeViewAt(0);
        }
        ((LinearLayout) reminderContainer.findViewById(R.id.reminderContainer)).addView(item);
        // Focus moves to the newest reminder's play button, so select acts on the latest one.
        item.findViewById(R.id.reminderPlay).requestFocus();
    }

    private void hideReminder() {
        // Same double-hide guard as the synopsis: visibility drops to GONE at once, the field is
        // nulled after the animation.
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

    /**
     * keyDownLastTime 0 and keyDownLastKey 0 mean no press is being tracked.
     */
    private long keyDownLastTime = 0L;
    private int keyDownLastKey = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every event is logged, including ACTION_UP and auto-repeats, before any debounce
        // decision is made.
        Log.i("FragmentVideo", "dispatchKeyEvent: keyCode: " + event.getKeyCode() + " action: " + event.getAction());

        final int key = event.getKeyCode();

        // debounce repeated key presses
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyDownLastKey == key) {
            // Digits, delete, select/enter and volume are exempt from the 300 ms window, so
            // channel numbers and volume can be typed quickly. For example, DPAD_RIGHT down at
            // 1000 ms and again at 1200 ms is swallowed (200 < 300) while a synopsis is open.
            if (!(key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9 || key == KeyEvent.KEYCODE_DEL || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                if (keyDownLastTime != 0L && new Date().getTime() - keyDownLastTime < 300L) {
                    if (synopsisContainer != null || recordingListContainer != null || isAllHiddenOrPageContainerVisible()) {
                        return true;
                    }
                }
            }
            // A second, shorter 100 ms window covers digits and delete too, but only while the EPG
            // or the recording list is up. Select/enter and volume are never debounced.
            if (!(key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                if (keyDownLastTime != 0L && new Date().getTime() - keyDownLastTime < 100L) {
                    if (fragmentEpgContainer.getVisibility() == View.VISIBLE || recordingListContainer != null) {
                        return true;
                    }
                }
            }
        }

        // The timestamp is recorded for every non-UP action, so the window is measured from the
        // latest down or repeat, not from the first press.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            keyDownLastKey = 0;
            keyDownLastTime = 0L;
        } else {
            keyDownLastKey = key;
            keyDownLastTime = new Date().getTime();
        }

        boolean returnVal = false;

        // The event flagged as a long press skips the normal ACTION_DOWN switch for every key.
        // Only select/enter have a long-press action, so for other keys that one event returns
        // false.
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
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (key) {
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_BUTTON_START:
                        // The getRepeatCount() == 0 guards make a held key act once. Digits,
                        // delete, D-pad and channel keys have no guard and keep acting while held.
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

    /**
     * The menu toggles on each press, and the key is always consumed.
     */
    private boolean remoteControlMenu() {
        if (menuContainer == null) {
            showMenu(null);
        } else {
            hideMenu();
        }
        return true;
    }

    private boolean remoteControlRight() {
        // Handlers are checked in priority order. If the synopsis arrow control is selected,
        // left/right page through synopses and nothing else reacts.
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE && synopsisContainer.findViewById(R.id.synopsisDirectionalControl).isSelected()) {
            synopsisLoader.loadNextSynopsis(((Synopsis) synopsisContainer.getTag()).getProgram());
            return true;
        }

        // While the buttons pane or the parental numeric pad is visible, false is returned so
        // normal focus navigation moves between their buttons.
        if (buttonsPane.getVisibility() == View.VISIBLE) {
            return false;
        }

        if (parentalControlNumericPad != null && parentalControlNumericPad.getVisibility() == View.VISIBLE) {
            return false;
        }

        // With no overlay and VOD playing, right seeks forward instead of changing channel.
        if (isAllHidden() && getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().forward();
            return true;
        }

        // For live channels, the first press only reveals the pager on the current page before
        // stepping. Each press moves exactly one page, without smooth scrolling.
        if (isAllHiddenOrPageContainerVisible() && getMediaPlayer().isPlayingChannel()) {
            if (isAllHidden()) {
                showChannelPagerContainer(true);
            }
            // This is set before moving the page, so it is already true when the page change is
            // reported.
            viewPagerScrolledByUser = true;
            channelPager.setCurrentItem(channelPager.getCurrentItem() + 1, false);
            return true;
        }

        // Moving right with the pager visible during VOD only restarts the pager's auto-hide timer
        // and returns false.
        if (isAllHiddenOrPageContainerVisible() && getMediaPlayer().isPlayingVod()) {
            resetChannelPagerContainerHider();
        }
        return false;
    }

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
            // At page 0, ViewPager clamps -1 to 0, so left on the first channel stays put. Right
            // on the last page is clamped the same way.
            channelPager.setCurrentItem(channelPager.getCurrentItem() - 1, false);
            return true;
        }

        if (isAllHiddenOrPageContainerVisible() && getMediaPlayer().isPlayingVod()) {
            resetChannelPagerContainerHider();
        }
        return false;
    }

}
