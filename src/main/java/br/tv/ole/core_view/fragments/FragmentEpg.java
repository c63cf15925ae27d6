/*
 * Shows the program guide inside a parent FragmentVideo, with a paged channel grid, a separate
 * radio pager and a side menu of categories. The time axis starts at the current time rounded down
 * to ten minutes and moves in one-hour pages. Clock and timezone broadcasts refresh it while the
 * fragment is resumed. Channel, radio and genre lists come from the main activity's ChannelLoader,
 * which has this fragment as a listener from onStart to onStop. Whether a category is "RADIO"
 * decides which pager is visible and whether time paging is allowed, and every view reference is
 * dropped in onDestroyView.
 */
package br.tv.ole.core_view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.EpgChannelPagerAdapter;
import br.tv.ole.core_view.adapters.RadioPagerAdapter;
import br.tv.ole.core_view.view.ProgramContainer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentEpg extends Fragment implements ChannelLoader.ChannelLoaderListener {
    private static final String TAG = "FragmentEpg";

    public static final int ITEMS_PER_PAGE = 6;

    /**
     * Formats the ten-minute labels on the time axis as 24-hour clock times.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Formats the guide date as weekday, day and month, with the literal "de" between them, in the
     * default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d 'de' MMMM", Locale.getDefault());

    private FragmentVideo fragmentVideo;
    /**
     * Posts to the looper of the thread that created the fragment, so category rebuilds and
     * channel jumps run there.
     */
    private final Handler handler = new Handler();
    private ProgramContainer epgView;
    private EpgChannelPagerAdapter epgChannelPagerAdapter;
    private RadioPagerAdapter radioPagerAdapter;
    private TextView headerClock;
    private RelativeLayout epgChannelCategoryContainer;
    private LinearLayout epgChannelCategory;
    private TextView epgDate;
    private LinearLayout epgTimeContainer;
    private ViewPager2 channelEpgPager;
    private ViewPager2 radioPager;
    /**
     * Number of one-hour steps ahead of now. goToPreviousTime keeps it at zero or above, and
     * goToChannel resets it.
     */
    private int currentProgramPage = 0;
    /**
     * Holds the view that had focus when the category menu opened, so the menu can give focus back
     * when it closes.
     */
    private View epgCategoryPreviousFocus;
    /**
     * Stays null until a category is chosen. The value "RADIO" swaps to the radio pager and turns
     * off time paging.
     */
    private String currentCategory;
    /**
     * Start of the displayed time window. updateCurrentTime compares against it to skip redrawing
     * when the slot has not changed.
     */
    private Calendar currentTime;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "Life Cycle: onCreateView");

        // The layout root must be a ProgramContainer, because the swipe listener is set on it.
        epgView = (ProgramContainer) inflater.inflate(R.layout.fragment_epg, container, false);

        headerClock = epgView.findViewById(R.id.channelGridClock);

        epgChannelCategoryContainer = epgView.findViewById(R.id.epgChannelCategoryContainer);
        epgChannelCategory = epgView.findViewById(R.id.epgChannelCategory);

        epgDate = epgView.findViewById(R.id.epgDate);
        epgTimeContainer = epgView.findViewById(R.id.epgTimeContainer);

        channelEpgPager = epgView.findViewById(R.id.channelEpgPager);
        radioPager = epgView.findViewById(R.id.radioPager);

        // The close and show-categories buttons share one key listener, so pressing right on
        // either moves into the channel grid.
        epgView.findViewById(R.id.windowClose).setOnClickListener(this::hideEPGContainer);
        epgView.findViewById(R.id.windowClose).setOnKeyListener(rightButtonOnKeyListener);

        epgView.findViewById(R.id.epgShowCategories).setOnClickListener(this::toggleEpgChannelCategory);
        epgView.findViewById(R.id.epgShowCategories).setOnKeyListener(rightButtonOnKeyListener);

        // Swiping left moves the guide forward in time, and swiping right moves it back.
        epgView.setSwipeListener(new ProgramContainer.ProgramContainerSwipeListener() {
            @Override
            public void onSwipeLeft() {
                goToNextTime();
            }

            @Override
            public void onSwipeRight() {
                goToPreviousTime();
            }
        });

        // A click that lands on the overlay container rather than on a menu item closes the menu.
        epgChannelCategoryContainer.setOnClickListener(this::hideEpgChannelCategory);

        epgChannelPagerAdapter = new EpgChannelPagerAdapter(this, channelEpgPager);
        // Keeps one neighbouring page built on each side of the current one.
        channelEpgPager.setOffscreenPageLimit(1);
        channelEpgPager.setAdapter(epgChannelPagerAdapter);

        radioPagerAdapter = new RadioPagerAdapter(this, radioPager);
        radioPager.setOffscreenPageLimit(1);
        radioPager.setAdapter(radioPagerAdapter);

        // Runs after the channel adapter exists, because updateCurrentTime passes the new window
        // to that adapter.
        updateCurrentTime(true);

        return epgView;
    }

    private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Also updates the header clock on every minute tick, even when the ten-minute slot
            // has not changed.
            FragmentEpg.this.updateCurrentTime(true);
        }
    };

    /**
     * Only ACTION_DOWN of DPAD_RIGHT is consumed. It selects the top channel, and every other
     * event returns false so default focus handling runs.
     */
    private final View.OnKeyListener rightButtonOnKeyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                epgChannelPagerAdapter.selectTopChannel();

                return true;
            }
        }
        return false;
    };

    @Override
    public void onDestroyView() {
        Log.i(TAG, "Life Cycle: onDestroyView");

        super.onDestroyView();

        // Listeners are cleared before the view fields are nulled, so no callback reaches a
        // destroyed view.
        epgView.setSwipeListener(null);
        epgChannelCategoryContainer.setOnClickListener(null);

        epgChannelPagerAdapter.unload();
        radioPagerAdapter.unload();

        epgChannelPagerAdapter = null;
        radioPagerAdapter = null;
        epgView= null;
        headerClock = null;
        epgChannelCategoryContainer = null;
        epgChannelCategory = null;
        epgDate = null;
        epgTimeContainer = null;
        channelEpgPager = null;
        radioPager = null;
        epgCategoryPreviousFocus = null;
        // A new view needs its labels and adapter time set even within the same slot.
        currentTime = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        Log.i(TAG, "Life Cycle: onAttach");
        super.onAttach(context);
        // The parent must be a FragmentVideo, or null; any other parent makes this cast throw.
        fragmentVideo = (FragmentVideo) getParentFragment();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "Life Cycle: onDetach");
        super.onDetach();
    }

    @Override
    public void onStart() {
        Log.i(TAG, "Life Cycle: onStart");
        // Read again here because onStop clears the reference. The listener is registered only
        // when a parent exists.
        fragmentVideo = (FragmentVideo) getParentFragment();
        if (fragmentVideo != null) {
            fragmentVideo.getMainActivity().getChannelLoader().addListener(this);
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "Life Cycle: onResume");
        super.onResume();

        IntentFilter tickIntent = new IntentFilter(Intent.ACTION_TIME_TICK);
        tickIntent.addAction(Intent.ACTION_TIME_CHANGED);
        tickIntent.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered in onResume and unregistered in onPause, so each registration has exactly one
        // matching unregister.
        requireActivity().registerReceiver(tickReceiver, tickIntent);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "Life Cycle: onPause");
        super.onPause();

        requireActivity().unregisterReceiver(tickReceiver);
    }

    @Override
    public void onStop() {
        Log.i(TAG, "Life Cycle: onStop");
        // Matches the registration in onStart. Clearing fragmentVideo afterwards makes any
        // category rebuild still queued on the handler return early.
        fragmentVideo.getMainActivity().getChannelLoader().removeListener(this);
        fragmentVideo = null;
        super.onStop();
    }

    public FragmentVideo getFragmentVideo() {
        return fragmentVideo;
    }

    private void hideEPGContainer(View v) {
        if (fragmentVideo != null) {
            fragmentVideo.hideEPGContainer(true);
        }
    }

    /**
     * The header clock is always updated. The window start is now rounded down to ten minutes plus
     * currentProgramPage hours, so 14:37 on page 2 gives 16:30. forceRefresh only reaches the
     * adapter and does not bypass the same-slot early return.
     */
    private void updateCurrentTime(boolean forceRefresh) {
        headerClock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / 10) * 10);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Adding to HOUR moves the time forward in whole hours, carrying into the next day when
        // needed.
        cal.add(Calendar.HOUR, currentProgramPage);

        // An equal instant means the same slot, so date, labels and adapter are left as they are.
        if (currentTime != null && currentTime.compareTo(cal) == 0) {
            return;
        }

        // Cloned before the loop below moves cal forward, so currentTime keeps the window start.
        currentTime = (Calendar) cal.clone();

        String dateStr = dateFormat.format(cal.getTime());
        // Capitalises the weekday's first letter. The pattern always produces a non-empty string.
        dateStr = dateStr.substring(0, 1).toUpperCase() + dateStr.substring(1);
        epgDate.setText(dateStr);

        // Each label is ten minutes after the previous one, starting ten minutes after the window
        // start. A 16:30 start gives labels 16:40, 16:50 and so on.
        for (int i = 0; i < epgTimeContainer.getChildCount(); i++) {
            cal.add(Calendar.MINUTE, 10);
            TextView tv = (TextView) epgTimeContainer.getChildAt(i);
            tv.setText(timeFormat.format(cal.getTime()));
        }

        epgChannelPagerAdapter.updateCurrentTime(currentTime, forceRefresh);
    }

    /**
     * Returns true only if the window moved. It returns false at page zero or in radio mode, so
     * the caller can handle the input another way.
     */
    public boolean goToPreviousTime() {
        if ("RADIO".equals(currentCategory)) {
            return false;
        }

        if (currentProgramPage > 0) {
            currentProgramPage--;
            updateCurrentTime(false);
            return true;
        }

        return false;
    }

    /**
     * Has no upper limit, so each call moves one more hour ahead.
     */
    public void goToNextTime() {
        if ("RADIO".equals(currentCategory)) {
            return;
        }

        currentProgramPage++;
        updateCurrentTime(false);
    }

    private void epgChannelCategoryUpdate(List<ChannelGenre> genres) {
        handler.post(() -> {
            // Returns early when the fragment is detached, or after onStop has cleared
            // fragmentVideo, because the items need it to resolve labels.
            if (isDetached() || fragmentVideo == null) return; // already detached: nothing to do

            epgChannelCategory.removeAllViews();

            // Three fixed entries plus one per genre.
            epgChannelCategory.setWeightSum(genres.size() + 3);

            // RADIO takes the first-item id and the last genre takes the last-item id, so focus
            // wraps between them. With no genres, no item carries the last id.
            epgChannelCategoryAddItem("RADIO", R.id.channelCategoryFirst, R.drawable.icon_radio);
            epgChannelCategoryAddItem("ALL_CHANNELS", View.NO_ID, R.drawable.icon_channel_grid);
            epgChannelCategoryAddItem("FAVORITES", View.NO_ID, R.drawable.icon_favorites);

            for (int i = 0; i < genres.size(); i++) {
                epgChannelCategoryAddItem(genres.get(i).getName(), i == (genres.size() - 1) ? R.id.channelCategoryLast : View.NO_ID, 0);
            }
        });
    }

    /**
     * The tag holds the category key that goToCategory and epgChannelCategorySelect read back. The
     * label text is resolved from that key by the parent fragment.
     */
    private void epgChannelCategoryAddItem(String category, int id, int iconImageResource) {
        View view = getLayoutInflater().inflate(R.layout.item_channel_category, epgChannelCategory, false);
        // Non-boundary entries pass View.NO_ID.
        view.setId(id);
        view.setTag(category);
        if (id == R.id.channelCategoryFirst) {
            view.setNextFocusUpId(R.id.channelCategoryLast);
        } else if (id == R.id.channelCategoryLast) {
            view.setNextFocusDownId(R.id.channelCategoryFirst);
        }
        ((TextView) view.findViewById(R.id.category)).setText(fragmentVideo.getStringResourceByName(category));
        // Genre entries pass 0, so only the three fixed entries show an icon.
        if (iconImageResource != 0) {
            ((ImageView) view.findViewById(R.id.categoryIcon)).setImageResource(iconImageResource);
            view.findViewById(R.id.categoryIcon).setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(this::goToCategory);
        view.setOnKeyListener((v, keyCode, event) -> epgChannelCategoryOnKey(keyCode, event));

        epgChannelCategory.addView(view);
    }

    /**
     * Left closes the menu and focuses the show-categories button. Right is consumed so focus
     * cannot leave the menu sideways, and other keys fall through.
     */
    private boolean epgChannelCategoryOnKey(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                hideEpgChannelCategory();
                focusShowCategoriesButton();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
        }
        return false;
    }

    private void goToCategory(View v) {
        // When a menu item is clicked, this switches category and then jumps to the first item.
        // For RADIO, goToFirstRadio also runs inside the call below.
        goToCategory((String) v.getTag());

        if ("RADIO".equals(currentCategory)) {
            radioPagerAdapter.goToFirstRadio();
        } else {
            epgChannelPagerAdapter.goToFirstChannel();
        }
    }

    void goToCategory(String category) {
        // Acts only when the category changes and a parent exists. Clearing the saved focus stops
        // the menu from restoring focus to a view in the old category.
        if (fragmentVideo != null && !category.equals(currentCategory)) {
            epgCategoryPreviousFocus = null;
            currentCategory = category;
            ((TextView) epgView.findViewById(R.id.channelGridTitle)).setText(
                    fragmentVideo.getStringResourceByName(category)
            );

            if ("RADIO".equals(currentCategory)) {
                radioPager.setVisibility(View.VISIBLE);
                channelEpgPager.setVisibility(View.GONE);
                radioPagerAdapter.goToFirstRadio();
            } else {
                radioPager.setVisibility(View.GONE);
                channelEpgPager.setVisibility(View.VISIBLE);
                epgChannelPagerAdapter.setCurrentCategory(category);
            }
        }
        // Runs in every case, so picking the current category simply closes the menu.
        hideEpgChannelCategory();
    }

    void goToChannel(Channel channel) {
        // After selecting the channel, any time paging goes back to the current slot, forcing the
        // adapter to refresh.
        handler.post(() -> {
            epgChannelPagerAdapter.goToChannel(channel);

            if (currentProgramPage > 0) {
                currentProgramPage = 0;
                updateCurrentTime(true);
            }
        });
    }

    private void epgChannelCategorySelect(String category) {
        for (int i = 0; i < epgChannelCategory.getChildCount(); i++) {
            View child = epgChannelCategory.getChildAt(i);

            // Every menu item has a tag, so getTag is non-null here. A null currentCategory
            // matches nothing and leaves focus unchanged.
            if (child.getTag().equals(category)) {
                child.requestFocus();
                break;
            }
        }
    }

    private void toggleEpgChannelCategory(View v) {
        Log.i(TAG, "toggleEpgChannelCategory");
        if (epgChannelCategoryContainer.getVisibility() != View.VISIBLE) {
            showEpgChannelCategory();
        } else {
            hideEpgChannelCategory();
        }
    }

    public void focusLeftMenu() {
        // Decides where focus goes when leaving the grid to the left: the close button while all
        // channels are shown, otherwise the show-categories button.
        if (epgChannelPagerAdapter.isShowingAllChannels()) {
            epgView.findViewById(R.id.windowClose).requestFocus();
        } else {
            epgView.findViewById(R.id.epgShowCategories).requestFocus();
        }
    }

    public void focusShowCategoriesButton() {
        hideEpgChannelCategory();
        epgView.findViewById(R.id.epgShowCategories).requestFocus();
    }

    public void showEpgChannelCategory() {
        Log.i(TAG, "showEpgChannelCategory");
        if (epgChannelCategoryContainer.getVisibility() != View.VISIBLE) {
            // The focus is saved only when the menu actually opens, so repeated calls do not
            // overwrite it.
            epgCategoryPreviousFocus = epgView.findFocus();
            ((RelativeLayout.LayoutParams) radioPager.getLayoutParams()).leftMargin =
                    getResources().getDimensionPixelOffset(R.dimen.epgChannelWidth) + getResources().getDimensionPixelOffset(R.dimen.widowSpacing);
            radioPager.requestLayout();
            epgChannelPagerAdapter.hideChannels();
            epgDate.setVisibility(View.INVISIBLE);
            epgChannelCategoryContainer.setVisibility(View.VISIBLE);
            epgChannelCategorySelect(currentCategory);
        }
    }

    private void hideEpgChannelCategory(View v) {
        hideEpgChannelCategory();
    }

    /**
     * Returns true only if the menu was open and has now closed, so callers can tell whether the
     * input was used. It also restores the margin and the saved focus.
     */
    boolean hideEpgChannelCategory() {
        Log.i("FragmentVideo", "hideEpgChannelCategory");
        if (epgChannelCategoryContainer.getVisibility() == View.VISIBLE) {
            epgChannelCategoryContainer.setVisibility(View.GONE);
            epgDate.setVisibility(View.VISIBLE);
            epgChannelPagerAdapter.showChannels();
            ((RelativeLayout.LayoutParams) radioPager.getLayoutParams()).leftMargin = getResources().getDimensionPixelOffset(R.dimen.widowSpacing);
            radioPager.requestLayout();
            if (epgCategoryPreviousFocus != null) {
                epgCategoryPreviousFocus.requestFocus();
                epgCategoryPreviousFocus = null;
            }
            return true;
        } else {
            return false;
        }
    }

    void pageUp() {
        // Jumps without animation. ViewPager2 clamps an index outside its pages.
        channelEpgPager.setCurrentItem(channelEpgPager.getCurrentItem() + 1, false);
    }

    void pageDown() {
        channelEpgPager.setCurrentItem(channelEpgPager.getCurrentItem() - 1, false);
    }

    @Override
    public void onChannelListUpdated(List<Channel> channels, List<Channel> radios, List<ChannelGenre> genres) {
        // The genre menu is rebuilt later on the handler, while both adapters update immediately.
        epgChannelCategoryUpdate(genres);
        epgChannelPagerAdapter.onChannelListUpdated(channels);
        radioPagerAdapter.onChannelListUpdated(radios);
    }

    @Override
    public void onChannelFavoriteToggled(Channel channel) {
        epgChannelPagerAdapter.onChannelFavoriteToggled(channel);
    }

    /**
     * Last-watched updates are ignored by the guide.
     */
    @Override
    public void onChannelLastWatchedUpdated(List<Channel> channels) {
    }

    public void setFavoriteInfoVisible(boolean isVisible) {
        if (isVisible) {
            epgView.findViewById(R.id.epgInfoFavorites).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the hint's space in the layout, unlike GONE.
            epgView.findViewById(R.id.epgInfoFavorites).setVisibility(View.INVISIBLE);
        }
    }

    void notifyRadioChannelStopped(Channel channel) {
        // Radio playback state is passed straight to the radio adapter, which handles stopped,
        // started and buffering.
        radioPagerAdapter.notifyRadioChannelStopped(channel);
    }

    void notifyRadioChannelStarted(Channel channel) {
        radioPagerAdapter.notifyRadioChannelStarted(channel);
    }

    void notifyRadioChannelBuffering(Channel channel, boolean buffering) {
        radioPagerAdapter.notifyRadioChannelBuffering(channel, buffering);
    }
}
