package br.tv.ole.core_view.fragments;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core.player.Media;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.ChannelFavoritesAdapter;
import br.tv.ole.core_view.adapters.ChannelLastWatchedAdapter;
import br.tv.ole.core_view.adapters.RecordingAdapter;
import br.tv.ole.core_view.adapters.RecordingChannelAdapter;
import br.tv.ole.core_view.view.FocusableGridLayoutManager;

import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.List;

public class FragmentVideo extends FragmentVideoAbstract implements ViewPager.OnPageChangeListener, ChannelLoader.ChannelLoaderListener {

    /**
     * A Handler with no argument uses the looper of the thread that builds the fragment. Player
     * and loader callbacks post here to touch views on that thread.
     */
    private final Handler handler = new Handler();

    private boolean isFullScreen = false;
    private boolean isBuffering = false;

    private Animation animationFadeIn;
    private Animation animationFadeOut;
    private Animation animationSlideInBottom;
    private ProgressBar buffering;
    private LinearLayout buttonsPane;
    private ChannelFavoritesAdapter channelFavoritesAdapter;
    private RecyclerView channelFavoritesGrid;
    private ChannelLastWatchedAdapter channelLastWatchedAdapter;
    private RecyclerView channelLastWatchedGrid;
    private String currentTime;
    private Toast favoriteFullToast;
    private ViewGroup fragmentVideoRoot;
    private TextView mediaMessage;
    private ViewGroup parentalControlContainer;
    private final List<TextView> headerClocks = new ArrayList<>();

    private RelativeLayout recordingListContainer;
    private RecyclerView recordingChannelList;
    private RecyclerView recordingList;
    private RecordingChannelAdapter recordingChannelAdapter;
    private RecordingAdapter recordingAdapter;
    private LinearLayoutManager recordingChannelListManager;
    private GridLayoutManager recordingListLayoutManager;

    private Channel recordingChannel;
    /**
     * True from the start of hideRecordingList until its views are released.
     */
    private boolean hidingRecordingList = false;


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
            // Repeated reports of the same buffering state are ignored; only changes update the
            // UI.
            if (this.isBuffering != isBuffering) {
                this.isBuffering = isBuffering;
                mediaMessage.setVisibility(View.GONE);
                Media currentMedia = getMediaPlayer().getCurrentMedia();
                if (currentMedia != null) {
                    // Radio shows buffering through the EPG fragment, so the video spinner stays
                    // hidden.
                    if (currentMedia.isRadio()) {
                        FragmentEpg fragmentEpg = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
                        if (fragmentEpg != null) fragmentEpg.notifyRadioChannelBuffering((Channel) currentMedia, this.isBuffering);
                        buffering.setVisibility(View.GONE);
                    } else {
                        // For video, each buffering change restarts the timer that hides the
                        // channel pager.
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
        Media currentMedia = getMediaPlayer().getCurrentMedia();

        // A channel that is in neither the TV nor the radio list is dropped, so a fresh choice is
        // made below. Non-channel media such as a recording is kept as is.
        if (currentMedia instanceof Channel && !channelList.contains(currentMedia) && !radioList.contains(currentMedia)) {
            currentMedia = null;
        }

        // Nothing is played when the current media survived the update. The choice falls through
        // intent channel, then "000" or last channel, then the loader's first channel.
        if (currentMedia == null) {
            if (getMainActivity().getIntentChannelId() > 0)
                currentMedia = getMainActivity().getChannelLoader().getChannelById(getMainActivity().getIntentChannelId());

            if (currentMedia == null) {
                // Channel 000
                currentMedia = getMainActivity().getChannelLoader().getChannelByNumber("000");

                // Last-channel restore applies when channel "000" is missing, or when the activity
                // stopped less than one hour ago (3600000 ms = 60 min). If a last channel is
                // stored, it then wins over "000".
                if (currentMedia == null || System.currentTimeMillis() - getMainActivity().getLastActivityStop() < 3600000) {
                    String lastChannel = getLastChannel();

                    if (lastChannel != null) // if last channel is not null then ignore channel "000"
                        currentMedia = getMainActivity().getChannelLoader().getChannelByNumber(lastChannel);
                }
            }

            if (currentMedia == null) currentMedia = getMainActivity().getChannelLoader().getFirst();

            // The lambda needs an effectively final copy, because currentMedia is reassigned
            // above.
            Media finalCurrentMedia = currentMedia;
            handler.post(() -> getMediaPlayer().play(finalCurrentMedia));
        }
    }

    public boolean menuButtonOnKey(KeyEvent event) {
        // Only key-down is handled. Up and down are always consumed, even when no focus moves; all
        // other keys return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (buttonsPane.findViewById(R.id.buttonsPaneChannelsContainer).getVisibility() == View.VISIBLE) {
                        // Up prefers favorites and falls back to last watched; down uses the
                        // reverse order.
                        if (!focusFirstFavorite()) focusFirstLastWatched();
                    } else {
                        // With the channel rows hidden, up goes to the parental control keypad
                        // instead.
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
        handler.post(() -> {
            // The last-watched row shows only with at least one entry and the advanced UI enabled.
            if (channelLastWatchedList.size() > 0 && getMainActivity().getAuthentication().isAdvancedUi()) {
                fragmentVideoRoot.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.VISIBLE);

                if (buttonsPane.getVisibility() == View.VISIBLE) {
                    // The delay lets the grid rebind before focus returns to the last clicked
                    // item. A negative index means nothing was clicked.
                    handler.postDelayed(() -> {
                        int clicked = channelLastWatchedAdapter.getLastClicked();

                        if (clicked >= 0) channelLastWatchedGrid.getChildAt(clicked).requestFocus();
                    }, 200);
                }
            } else {
                fragmentVideoRoot.findViewById(R.id.channelLastWatchedContainer).setVisibility(View.GONE);

                // When the row is hidden while the buttons show, focus moves to Back so it is not
                // left on a removed view.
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
        Media currentMedia = getMediaPlayer().getCurrentMedia();
        if (currentMedia instanceof Channel) {
            getMainActivity().getChannelLoader().toggleChannelFavorite((Channel) currentMedia);
        }
    }

    @Override
    public void onChannelFavoriteToggled(Channel channel) {
        handler.post(() -> {
            // Compared by reference; only the channel that is playing updates the favorites icon.
            if (channel == getMediaPlayer().getCurrentMedia()) {
                if (channel.isFavorite()) ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites_on);
                else ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites);
            }

            if (buttonsPane.getVisibility() == View.VISIBLE) {
                handler.postDelayed(() -> {
                    // Focus is moved only if the user is not on the favorites button. An empty
                    // favorites list sends focus to Back.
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
            // The previous toast is cancelled so repeated presses replace it rather than queue up.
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

    private void showRecordingList(Media media) {
        // Only one recording list exists at a time. The container field stays non-null until
        // removal ends, so a reopen during the close animation does nothing.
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

            // A channel without catch-up is treated as no channel, which shows the "continue
            // watching" header instead.
            if (channel != null && !channel.isHasCatchUp()) channel = null;

            recordingListContainer = (RelativeLayout) getLayoutInflater().inflate(R.layout.container_recording_list, fragmentVideoRoot, false);
            recordingListContainer.findViewById(R.id.windowClose).setOnClickListener((e) -> hideRecordingList(true));

            ((TextView) recordingListContainer.findViewById(R.id.recordingListClock)).setText(currentTime);
            // headerClocks is locked for every add and remove, since other code may iterate it to
            // tick the clocks.
            synchronized (headerClocks) {
                headerClocks.add((TextView) recordingListContainer.findViewById(R.id.recordingListClock));
            }

            recordingChannelList = recordingListContainer.findViewById(R.id.recordingChannelList);
            recordingList = recordingListContainer.findViewById(R.id.recordingListContainer);
            recordingListLayoutManager = new FocusableGridLayoutManager(requireContext(), 3);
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
            // The channel strip is centred first; goToRecordingChannel relies on this middle
            // position as its origin.
            recordingChannelList.scrollToPosition(recordingChannelAdapter.getItemCount() / 2);

            fragmentVideoRoot.addView(recordingListContainer);
            recordingListContainer.startAnimation(animationSlideInBottom);
            recordingListContainer.requestFocus();

            goToRecordingChannel(channel, true);
        }
    }

    public void goToRecordingChannel(Channel channel, boolean enterFromList) {
        if (recordingListContainer != null) {
            recordingChannel = channel;

            // The channel strip starts scrolled to itemCount / 2, so adapter positions are offset
            // from that middle. For example, with 1000 items and the channel at relative position
            // 3, the selection is 500 + 3 = 503.
            if (enterFromList) selectRecordingChannel(recordingChannelAdapter.getItemCount() / 2 + recordingChannelAdapter.getChannelPosition(channel));
            else {
                // Restarting the 1 s delay on each call means quick browsing through channels
                // loads recordings only for the channel the user stops on.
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
     * Kept as one field instance so removeCallbacks can cancel the pending load posted earlier.
     */
    private final Runnable loadRecordingChannel = () -> {
        if (recordingAdapter != null) recordingAdapter.setChannel(recordingChannel);
    };

    public void selectRecordingChannel(int position) {
        if (recordingChannelList != null) {
            recordingChannelListManager.scrollToPositionWithOffset(position, 0);
            // The 200 ms delay gives the scroll a layout pass before the view holder is looked up.
            // If it is still not laid out, the holder is null and focus stays put. Nothing is done
            // once closing has begun.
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

    public void selectRecordingChannel() {
        if (recordingChannelAdapter != null) recordingChannelAdapter.focusCurrentChannel();
    }

    public void focusRecordingList() {
        // The list takes focus only when it has items. The last focused card is preferred over the
        // list itself.
        if (recordingList != null && recordingAdapter.getItemCount() > 0) {
            View currentlyFocused = recordingAdapter.getCurrentlyFocused();

            if (currentlyFocused != null) currentlyFocused.requestFocus();
            else recordingList.requestFocus();
        }
    }

    public void hideRecordingList(boolean restoreControls) {
        if (recordingListContainer != null) {
            // While this flag is set, delayed selection callbacks ignore the list being torn down.
            hidingRecordingList = true;

            TextView clock = recordingListContainer.findViewById(R.id.recordingListClock);
            // The clock is unregistered at once, even though the view stays until the animation
            // ends.
            synchronized (headerClocks) {
                headerClocks.remove(clock);
            }

            // A visible list slides out and is removed only when the animation ends. A hidden one
            // is removed and its fields cleared immediately.
            if (recordingListContainer.getVisibility() == View.VISIBLE) {
                Animation slideOutBottom = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_bottom);
                slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Posting defers removing the view until after the animation callback has
                        // returned.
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
                // Set GONE right away so the view no longer shows or takes focus while it animates
                // out.
                recordingListContainer.setVisibility(View.GONE);

                // Buttons and parental control come back only in full screen and when the caller
                // asks for it.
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

    public void selectRecording(int position) {
        if (recordingList != null && !hidingRecordingList) {
            recordingList.scrollToPosition(position);

            // Right after scrollToPosition the target may not be laid out yet; then the holder is
            // null and focus is not moved.
            RecyclerView.ViewHolder viewHolder = recordingList.findViewHolderForLayoutPosition(position);
            if (viewHolder != null) viewHolder.itemView.requestFocus();
        }
    }
}
