package br.tv.ole.core_view.fragments;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.Synopsis;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.SynopsisLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.player.Media;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.ChannelPagerAdapter;

/**
 * Full-screen player fragment. It maps remote-control keys to panes and player actions, and reacts
 * to media player callbacks. Each key handler returns true when it consumed the key and false to
 * leave it unhandled.
 */
public class FragmentVideo extends FragmentVideoAbstract
        implements ViewPager.OnPageChangeListener, ChannelLoader.ChannelLoaderListener {
    private ViewGroup fragmentVideoRoot;
    private TextView mediaMessage;
    private ProgressBar buffering;

    /**
     * Pager position that Enter acts on, passed to channelPagerAdapter.getChannel.
     */
    private int channelCurrentPage = 0;

    private RelativeLayout channelPagerContainer;

    private ChannelPagerAdapter channelPagerAdapter;
    private ViewGroup recordingPane;
    private RelativeLayout recordingListContainer;
    private LinearLayout buttonsPane;
    private TextView channelDisplay;
    private FrameLayout fragmentEpgContainer;
    private RelativeLayout menuContainer;
    private ViewGroup synopsisContainer;
    private SynopsisLoader synopsisLoader;
    private LinearLayout reminderContainer;
    private RelativeLayout bitratePane;
    private TextView infoPaneResolutionValue;
    private TextView infoAudio;
    private TextView infoSubtitle;
    private ViewGroup parentalControlContainer;
    private TextView parentalControlDigit1;
    private TextView parentalControlDigit2;
    private TextView parentalControlDigit3;
    private TextView parentalControlDigit4;
    private LinearLayout parentalControlNumericPad;
    private TextView parentalControlBlocked;

    private final Handler handler = new Handler();
    private boolean changingProgress = false;
    private boolean isFullScreen = false;
    private boolean viewPagerScrolledByUser = false;

    private Toast pauseNotAvailableToast;

    /**
     * While this is non-null, hideParentalPasswordControl keeps parentalControlAction instead of
     * clearing it.
     */
    private Runnable parentalControlPreviousAction;
    private Runnable parentalControlAction;
    /**
     * Holds the digits typed so far. It never grows past 4 characters.
     */
    private final StringBuilder parentalControlPassword = new StringBuilder();
    private boolean parentalControlCheckPassword = true;

    /**
     * Ignores input while parental control is blocked. '<' removes the last digit, and does
     * nothing on an empty buffer. Other characters are appended only while fewer than 4 are held,
     * so a fifth digit is dropped.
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
        // == is enough here because the length never exceeds 4.
        parentalControlDigit4.setText(parentalControlPassword.length() == 4 ? "*" : "");
        if (parentalControlPassword.length() == 4) {
            // Any pending completion is removed before posting a new one. If the fourth digit is
            // erased and retyped within 500 ms, only one check runs, 500 ms after the last entry.
            handler.removeCallbacks(parentalControlPasswordCompleted);
            handler.postDelayed(parentalControlPasswordCompleted, 500);
        }
    }

    /**
     * When the synopsis directional control is selected, Up moves the synopsis to the next channel
     * that has a current program. Otherwise Up zaps to the next channel.
     */
    private boolean remoteControlUp() {
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE &&
                synopsisContainer.findViewById(R.id.synopsisDirectionalControl).isSelected()) {
            Channel initialChannel = ((Synopsis) synopsisContainer.getTag()).getChannel();
            Channel channel = initialChannel.getNextChannel();
            // Skips channels with no current program. It stops before the chain wraps back to the
            // starting channel, so each other channel is tried at most once. This relies on
            // getNextChannel eventually returning the starting channel.
            while (channel.getCurrentProgram() == null && !channel.getNextChannel().equals(initialChannel)) {
                channel = channel.getNextChannel();
            }
            synopsisLoader.loadSynopsis(channel.getCurrentProgram());
            return true;
        } else if (buttonsPane.getVisibility() == View.VISIBLE ||
                (parentalControlNumericPad != null && parentalControlNumericPad.getVisibility() == View.VISIBLE)) {
            return false;
        } else if (isAllHiddenOrPageContainerVisible()) {
            // Cleared before switching so the pager movement that follows is not counted as a user
            // scroll.
            viewPagerScrolledByUser = false;
            getMediaPlayer().playNext();
            return true;
        }
        return false;
    }

    /**
     * Mirror of remoteControlUp, walking previous channels and zapping to the previous channel.
     */
    private boolean remoteControlDown() {
        if (synopsisContainer != null && synopsisContainer.getVisibility() == View.VISIBLE &&
                synopsisContainer.findViewById(R.id.synopsisDirectionalControl).isSelected()) {
            Channel initialChannel = ((Synopsis) synopsisContainer.getTag()).getChannel();
            Channel channel = initialChannel.getPreviousChannel();
            // Same wrap-around stop as in remoteControlUp, using getPreviousChannel.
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

    /**
     * While the EPG is shown and its fragment exists, the key pages the guide. With no fragment it
     * falls through to zapping.
     */
    private boolean remoteControlChannelUp() {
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
     * Priority order: buttons pane (unhandled), pending channel-number entry, channel pager, then
     * opening the pager.
     */
    private boolean remoteControlEnter() {
        if (buttonsPane.getVisibility() == View.VISIBLE) {
            return false;
        } else if (channelDisplay != null && channelDisplay.getVisibility() == View.VISIBLE) {
            channelDisplayGo();
            return true;
        } else if (channelPagerContainer.getVisibility() == View.VISIBLE && getMediaPlayer().isPlayingChannel()) {
            // Enter plays the channel on the selected page only if it differs from the current
            // media. On the channel already playing it opens the buttons pane.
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
        if (parentalControlContainer != null) {
            fillParentalControlPassword('<');
            return true;
        }
        return false;
    }

    /**
     * Digits feed the password whenever a parental action is pending, even after the container is
     * gone. Otherwise they start channel-number entry, unless the menu is open.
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
     * If the synopsis is open, Red closes it instead of opening info.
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
     * Closes only the topmost layer per press, in this order. A paused player is handled like the
     * all-hidden state.
     */
    private boolean remoteControlBack() {
        if (channelDisplay != null && channelDisplay.getVisibility() == View.VISIBLE) {
            hideChannelDisplay(false);
        } else if (isAllHidden() || getMediaPlayer().isPaused()) {
            // The info pane is closed first. Next, a VOD goes back, and otherwise full screen is
            // left.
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
                // When nothing is playing, there is nothing behind the pager to return to, so full
                // screen is left instead.
                if (getMediaPlayer().isPlaying()) {
                    hideChannelPagerContainer(false, true);
                } else {
                    getMainActivity().requestFullScreenOff();
                }
            } else if (buttonsPane.getVisibility() == View.VISIBLE) {
                hideButtonsPane();
            } else if (menuContainer != null) {
                // Menu sub-panes are closed by clicking their own back buttons, so their click
                // handlers run. The new-device pane returns through the My Devices button.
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
                // The EPG fragment may consume Back by closing its channel category first. The
                // container is hidden only when it did not, or when the fragment is missing.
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
     * Always consumes the key. Outside VOD it only shows a toast.
     */
    private boolean remoteControlPlayPause() {
        if (getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().togglePause();
        } else {
            // The previous toast is cancelled so repeated presses don't queue several toasts.
            if (pauseNotAvailableToast != null) pauseNotAvailableToast.cancel();
            pauseNotAvailableToast = Toast.makeText(getContext(), R.string.pause_not_available, Toast.LENGTH_SHORT);
            pauseNotAvailableToast.show();
        }
        return true;
    }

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

    private boolean remoteControlStop() {
        if (getMediaPlayer().isPlayingVod()) {
            getMediaPlayer().stopRecording();
            return true;
        }
        return false;
    }

    /**
     * Builds the password overlay only once. It does nothing while a container already exists.
     */
    private void showParentalControlPassword() {
        buffering.setVisibility(View.GONE);
        if (parentalControlContainer == null) {
            parentalControlPassword.setLength(0);
            channelPagerAdapter.updateChannelPrograms();
            if (isAllHidden()) showChannelPagerContainer(true);

            parentalControlCheckPassword = true;
            // Runs once the entered password is accepted. It unlocks, removes the overlay and
            // resumes playback.
            parentalControlAction = () -> {
                getMainActivity().getParentalControl().unlock();
                hideParentalPasswordControl();
                getMediaPlayer().play();
            };

            parentalControlContainer = (ViewGroup) getLayoutInflater()
                    .inflate(R.layout.container_parental_control, fragmentVideoRoot, false);
            // Every key shares one listener that sends the first character of the button's label.
            // The back key's label must therefore start with '<'.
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

            // Inserted at index 1, above the first child of the root and below the rest.
            fragmentVideoRoot.addView(parentalControlContainer, 1);

            parentalControlBlocked.post(updateParentalControlBlockTime);

            // If the buttons pane is already open, the pad is shown at once so digits can be
            // entered.
            if (buttonsPane.getVisibility() == View.VISIBLE) {
                showParentalPasswordNumericPad();
            }
        }
    }

    private void fillParentalControlPasswordDigitClick(View view) {
        fillParentalControlPassword(((TextView) view).getText().toString().charAt(0));
    }

    /**
     * Also hides the buttons pane. The next overlay then starts from the state where the pad is
     * shown only when that pane is opened.
     */
    private void hideParentalPasswordControl() {
        if (parentalControlContainer != null) {
            parentalControlPassword.setLength(0);
            channelPagerAdapter.updateChannelPrograms();
            fragmentVideoRoot.removeView(parentalControlContainer);
            parentalControlContainer = null;
            parentalControlNumericPad = null;
            // The pending action is kept only when a previous action exists. Both fields are then
            // reset.
            if (parentalControlPreviousAction == null) parentalControlAction = null;
            parentalControlPreviousAction = null;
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

    /**
     * Ignored unless full screen. The work is posted to the fragment's handler.
     */
    @Override
    public void onMediaPlayerMediaChanged(Media previousMedia, Media currentMedia) {
        if (isFullScreen) {
            handler.post(() -> {
                viewPagerScrolledByUser = false;
                hideParentalPasswordControl();
                mediaMessage.setVisibility(View.GONE);
                if (previousMedia != null) {
                    if (previousMedia.isRadio()) {
                        FragmentEpg fragment = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
                        if (fragment != null) {
                            // The cast assumes radio media are Channel instances.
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
                        // Adult channels are never stored as the last channel.
                        if (currentMedia instanceof Channel && !currentMedia.isAdult()) {
                            setLastChannel(((Channel) currentMedia).getNumber());
                        }
                        // The pager is not shown over an open buttons pane.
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
        // Codes not listed here are ignored. The first two go only to authentication and change no
        // view.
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
                // Runs at once, while the message update is posted to the handler.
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
            // Skipped while the fragment is not visible, so the info text may be stale until the
            // next change.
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

    @Override
    public void onMediaPlayerParentalParentalGranted() {
        handler.post(this::hideParentalPasswordControl);
    }

    @Override
    public void onMediaPlayerParentalParentalRequested() {
        handler.post(this::showParentalControlPassword);
    }

    @Override
    public void onMediaPlayerPositionChanged(float progress, String positionString, String durationString) {
        handler.post(() -> {
            // Position updates are skipped while changingProgress is set, so they don't overwrite
            // the bar during a change.
            if (!changingProgress) {
                SeekBar seekBar = recordingPane.findViewById(R.id.seekBar);
                TextView textViewProgressStart = recordingPane.findViewById(R.id.progressStart);
                TextView textViewProgressEnd = recordingPane.findViewById(R.id.progressEnd);
                // A fraction is scaled to the bar: 0.375 gives 37, because the cast truncates.
                seekBar.setProgress((int) (progress * 100));
                textViewProgressStart.setText(positionString);
                textViewProgressEnd.setText(durationString);
            }
        });
    }

    @Override
    public void onMediaPlayerEndReached() {
        handler.post(() -> showChannelPagerContainer(false));
    }
}
