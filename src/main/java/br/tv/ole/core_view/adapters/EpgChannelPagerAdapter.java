/*
 * Shows the programme guide as a ViewPager2 of pages, each holding a column of channel cells
 * beside a one-hour strip of programmes per row. The channel loader's full list is filtered by
 * category into channelList, and pages counts its groups of six. Each adapter position maps to
 * page index pos % pages, so the pager appears to wrap. Bound holders are kept in viewHolders by
 * adapter position so focus moves, time updates and channel visibility can reach pages on screen.
 * A cross-page focus move stores the row in selectChannelItem or selectProgramItem, changes the
 * pager item, and the page-change callback's selectItem focuses that row.
 */
package br.tv.ole.core_view.adapters;

import android.graphics.BitmapFactory;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import br.tv.ole.core.entities.Program;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentEpg;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class EpgChannelPagerAdapter extends RecyclerView.Adapter<EpgChannelPagerAdapter.EpgChannelPagerViewHolder> {

    /**
     * Reached for the video fragment, main activity, channel loader and resources; unload sets it
     * to null, so no adapter method that reaches through it may run after unload.
     */
    private FragmentEpg fragmentEpg;
    private ViewPager2 channelEpgPager;
    /**
     * Formats each programme's start as hours and minutes in the device's default locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the adapter; every posted list, focus and time update runs there.
     */
    private final Handler handler = new Handler();

    /**
     * "ALL_CHANNELS" and "FAVORITES" are matched by filterChannelList; any other value is compared
     * with each channel's genre.
     */
    private String currentCategory = "ALL_CHANNELS";
    /**
     * Never below 1, so the pos % pages in bind and selectItem cannot divide by zero, even with no
     * channels.
     */
    private int pages = 1;
    /**
     * Read by bindPrograms as the start of the one-hour window, so updateCurrentTime must set it
     * before the first page is bound.
     */
    private Calendar currentTime;
    /**
     * Row index (-1 for none) of a channel cell that selectItem focuses once the pager settles;
     * checked before selectProgramItem.
     */
    private int selectChannelItem = -1;
    /**
     * Row index (-1 for none) of a programme row that selectItem focuses when no channel row is
     * pending.
     */
    private int selectProgramItem = -1;
    /**
     * Also read by bind, so pages bound after hideChannels or showChannels match the pages already
     * on screen.
     */
    private boolean channelsVisible = true;

    private final List<Channel> channelList = new ArrayList<>();
    /**
     * Keyed by adapter position, not page index; bind adds entries and onViewRecycled removes
     * them, so lookups by getCurrentItem only succeed for pages that are bound.
     */
    private final TreeMap<Integer, EpgChannelPagerViewHolder> viewHolders = new TreeMap<>();
    /**
     * Row of the last focused channel cell, set in onFocusChange and used by selectCurrentPosition
     * to restore focus after a refilter.
     */
    private int currentPosition = 0;

    public EpgChannelPagerAdapter(FragmentEpg fragmentEpg, ViewPager2 channelEpgPager) {
        this.fragmentEpg = fragmentEpg;
        this.channelEpgPager = channelEpgPager;

        // The callback is a field initialised before this body runs, so it is already built when
        // registered here.
        channelEpgPager.registerOnPageChangeCallback(callback);
    }

    /**
     * Detaches the adapter from its fragment and pager; after this, methods that use
     * channelEpgPager or fragmentEpg would throw.
     */
    public void unload() {
        channelList.clear();
        viewHolders.clear();

        channelEpgPager.unregisterOnPageChangeCallback(callback);
        // Posted work, such as the delayed focus after a favourite toggle, needs the pager too.
        handler.removeCallbacksAndMessages(null);

        fragmentEpg = null;
        channelEpgPager = null;
    }

    @NonNull
    @Override
    public EpgChannelPagerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout layout = (RelativeLayout)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_epg_page, parent, false);
        return new EpgChannelPagerViewHolder(this, layout);
    }

    @Override
    public void onBindViewHolder(@NonNull EpgChannelPagerViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public void onViewRecycled(@NonNull EpgChannelPagerViewHolder holder) {
        // The holder's own position field is the key bind stored it under, so the map entry for
        // exactly this page is dropped.
        Log.i("FragmentEpg", "onViewRecycled(" + holder.position + ")");

        synchronized (viewHolders) {
            viewHolders.remove(holder.position);
        }
    }

    @Override
    public int getItemCount() {
        synchronized (channelList) {
            // Very large item count so the pager can wrap around endlessly
            if (channelList.size() > 1) {
                // Returns the largest multiple of the channel count not above Integer.MAX_VALUE,
                // e.g. 4 channels give 2147483647 - 3 = 2147483644; with zero or one channel the
                // pager has a single page.
                return Integer.MAX_VALUE - (Integer.MAX_VALUE % channelList.size());
            } else {
                return 1;
            }
        }
    }

    /**
     * With useThread false each bound holder redraws its programme strips at once; with true each
     * holder's redraw is posted to the handler from a new thread, so it runs later on the
     * handler's thread.
     */
    public void updateCurrentTime(Calendar currentTime, boolean useThread) {
        this.currentTime = currentTime;

        synchronized (viewHolders) {
            for(EpgChannelPagerViewHolder holder : viewHolders.values()) {
                if (useThread) {
                    new Thread(() -> handler.post(holder::updateCurrentTime)).start();
                } else {
                    holder.updateCurrentTime();
                }
            }
        }
    }

    /**
     * Returns null for an index past the end of the filtered list, which bindChannel turns into a
     * hidden cell, so the last page can have blank rows.
     */
    private Channel getChannel(int pos) {
        synchronized (channelList) {
            if (channelList.size() > pos) {
                return channelList.get(pos);
            } else {
                return null;
            }
        }
    }

    public boolean isShowingAllChannels() {
        return currentCategory.equals("ALL_CHANNELS");
    }

    /**
     * A null category or the one already shown is ignored; otherwise the loader's complete list is
     * filtered again under the new category.
     */
    public void setCurrentCategory(String category) {
        if ((category != null) && (!category.equals(currentCategory))) {
            currentCategory = category;
            filterChannelList(fragmentEpg.getFragmentVideo().getMainActivity().getChannelLoader().getChannelList());
        }
    }

    /**
     * A null list leaves channelList and pages as they were. The list is rebuilt under its own
     * lock, then every page is rebound through notifyDataSetChanged.
     */
    private void filterChannelList(List<Channel> channels) {
        if (channels != null) {
            synchronized (channelList) {
                channelList.clear();
                for(Channel channel : channels) {
                    // A channel is kept if every channel is shown, if favourites are shown and it
                    // is a favourite, or if its genre equals the category.
                    if ((currentCategory.equals("ALL_CHANNELS")) ||
                            ((currentCategory.equals("FAVORITES")) && (channel.isFavorite())) ||
                            (currentCategory.equals(channel.getGenre()))) {
                        channelList.add(channel);
                    }
                }

                // Counts groups of six: 14 channels give ceil(2.33) = 3 pages, and an empty list
                // gives 0, which the next line raises to 1.
                pages = (int)Math.ceil(channelList.size() / 6.0);
                pages = Math.max(pages, 1);
            }

            // Called after the lock is released, so rebinding, which reads channelList through
            // getChannel, takes that lock on its own.
            notifyDataSetChanged();
            Log.i("FragmentEpg", "filterChannelList(" + currentCategory + "): " + pages);
        }
    }

    /**
     * Focuses the first channel cell of the page now shown; nothing happens if that page is not
     * yet in viewHolders.
     */
    public void selectTopChannel() {
        EpgChannelPagerViewHolder epgChannelPagerViewHolder = viewHolders.get(channelEpgPager.getCurrentItem());
        if (epgChannelPagerViewHolder != null) {
            epgChannelPagerViewHolder.epgChannelsContainer.getChildAt(0).requestFocus();
        }
    }

    /**
     * Focuses the channel cell in the row stored by onFocusChange on the page now shown.
     */
    public void selectCurrentPosition() {
        EpgChannelPagerViewHolder epgChannelPagerViewHolder = viewHolders.get(channelEpgPager.getCurrentItem());
        if (epgChannelPagerViewHolder != null) {
            epgChannelPagerViewHolder.epgChannelsContainer.getChildAt(currentPosition).requestFocus();
        }
    }

    public void goToFirstChannel() {
        Log.i("FragmentEpg", "goToFirstChannel()");

        // Posted so it runs on the handler's thread after work already queued, such as a refilter
        // from onChannelListUpdated.
        handler.post(() -> {
            synchronized (channelList) {
                // goToChannel moves nothing for a single channel, whose row is focused below.
                if (channelList.size() > 1) {
                    goToChannel(channelList.get(0));
                } else {
                    EpgChannelPagerViewHolder epgChannelPagerViewHolder = viewHolders.get(channelEpgPager.getCurrentItem());
                    if (epgChannelPagerViewHolder != null) {
                        epgChannelPagerViewHolder.epgChannelsContainer.getChildAt(0).requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Scrolls the pager without animation to the page holding the channel and marks its row for
     * focus; channels not in the filtered list, or a list of one or none, change nothing.
     */
    public void goToChannel(Channel channel) {
        synchronized (channelList) {
            if (channelList.size() > 1) {
                // indexOf matches by equals, so a Channel object equal to a listed one is found.
                int channelPosition = channelList.indexOf(channel);

                if (channelPosition >= 0) {
                    int target = channelPosition / FragmentEpg.ITEMS_PER_PAGE;

                    // Puts the target page in the middle cycle of the pages, so the pager can
                    // scroll far in both directions. Because target % pages equals the page index,
                    // bind() shows the right channels. With pages = 3: middleCycle = 2147483646 / 3 / 2
                    // = 357913941, so channel 14 (page 2, row 2) gives target 1073741825 and
                    // selectChannelItem 2.
                    int middleCycle = (Integer.MAX_VALUE - (Integer.MAX_VALUE % pages)) / pages / 2;
                    target = middleCycle * pages + target;

                    // The row within the page, e.g. channel 14 with six rows gives row 2;
                    // selectItem reads it once the page settles.
                    selectChannelItem = channelPosition % FragmentEpg.ITEMS_PER_PAGE;

                    // Setting the pager to the item it already shows raises no scroll callback, so
                    // selectItem is called directly to apply the pending row.
                    if (channelEpgPager.getCurrentItem() == target) {
                        selectItem(target);
                    } else {
                        channelEpgPager.setCurrentItem(target, false);
                    }

                    Log.i("FragmentEpg", "goToChannel(" + channel.getName() + "): " + (channelPosition / FragmentEpg.ITEMS_PER_PAGE) + ", " + target);
                }
            }
        }
    }

    /**
     * Runs when the pager scrolls, including after setCurrentItem without animation.
     */
    private final ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Zero pixel offset means the pager rests exactly on a page; intermediate scroll steps
            // are skipped so focus is only moved once the page is in place.
            if (positionOffsetPixels == 0) {
                Log.i("FragmentEpg", "onPageScrolled(" + position + ", " + positionOffset + ", " + positionOffsetPixels + ")");
                selectItem(position);
            }
        }
    };

    /**
     * Consumes the pending row request for the page at adapter position pos. If the page is not
     * bound yet the request is still cleared, so it is not applied later.
     */
    private void selectItem(int pos) {
        Log.i("FragmentEpg", "selectItem(" + pos + "): " + (pos % pages));

        // With no pending request, for example after a swipe, focus goes to the page's first
        // channel cell.
        if ((selectChannelItem < 0) && (selectProgramItem < 0)) {
            selectChannelItem = 0;
        }

        EpgChannelPagerViewHolder epgChannelPagerViewHolder;
        synchronized (viewHolders) {
            epgChannelPagerViewHolder = viewHolders.get(pos);
        }

        Log.i("FragmentEpg", "selectItem(" + epgChannelPagerViewHolder + ")");

        if (epgChannelPagerViewHolder != null) {
            if (selectChannelItem >= 0) {
                epgChannelPagerViewHolder.epgChannelsContainer.getChildAt(selectChannelItem).requestFocus();
            } else {
                // A programme row with children focuses its first child, which is a programme or
                // gap view; an empty row is focusable itself and takes focus.
                if (((ViewGroup)epgChannelPagerViewHolder.epgProgramContainer.getChildAt(selectProgramItem)).getChildCount() > 0) {
                    ((ViewGroup)epgChannelPagerViewHolder.epgProgramContainer.getChildAt(selectProgramItem)).getChildAt(0).requestFocus();
                } else {
                    epgChannelPagerViewHolder.epgProgramContainer.getChildAt(selectProgramItem).requestFocus();
                }
            }
        }

        // Both requests are reset so a later scroll without a new request falls back to row 0.
        selectChannelItem = -1;
        selectProgramItem = -1;
    }

    /**
     * Focuses the leftmost view of a programme row on the current page, used after moving the time
     * window forward.
     */
    private void selectFirstProgram(int line) {
        EpgChannelPagerViewHolder epgChannelPagerViewHolder = viewHolders.get(channelEpgPager.getCurrentItem());
        if (epgChannelPagerViewHolder != null) {
            ViewGroup epgProgram = (ViewGroup)epgChannelPagerViewHolder.epgProgramContainer.getChildAt(line);
            if (epgProgram.getChildCount() > 0) {
                epgProgram.getChildAt(0).requestFocus();
            } else {
                epgProgram.requestFocus();
            }
        }
    }

    /**
     * Focuses the rightmost view of a programme row on the current page, used after moving the
     * time window back.
     */
    private void selectLastProgram(int line) {
        EpgChannelPagerViewHolder epgChannelPagerViewHolder = viewHolders.get(channelEpgPager.getCurrentItem());
        if (epgChannelPagerViewHolder != null) {
            ViewGroup epgProgram = (ViewGroup)epgChannelPagerViewHolder.epgProgramContainer.getChildAt(line);
            if (epgProgram.getChildCount() > 0) {
                epgProgram.getChildAt(epgProgram.getChildCount() - 1).requestFocus();
            } else {
                epgProgram.requestFocus();
            }
        }
    }

    /**
     * Only changes bound pages and the flag; channelsVisible lets bind apply the same state to
     * pages bound later.
     */
    public void hideChannels() {
        synchronized (viewHolders) {
            channelsVisible = false;

            for(EpgChannelPagerViewHolder holder : viewHolders.values()) {
                holder.epgChannelsContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showChannels() {
        synchronized (viewHolders) {
            channelsVisible = true;

            for(EpgChannelPagerViewHolder holder : viewHolders.values()) {
                holder.epgChannelsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The filtering is posted, so it runs on the handler's thread whatever thread reports the new
     * list.
     */
    public void onChannelListUpdated(List<Channel> channels) {
        handler.post(() -> filterChannelList(channels));
    }

    /**
     * In the favourites category a toggle can add or remove rows, so the list is filtered again;
     * elsewhere only the heart icon of the matching cell on the current page changes.
     */
    public void onChannelFavoriteToggled(Channel channel) {
        handler.post(() -> {
            if (currentCategory.equals("FAVORITES")) {
                filterChannelList(fragmentEpg.getFragmentVideo().getMainActivity().getChannelLoader().getChannelList());
                // Queued 200 ms later on the same handler, so it runs after the refilter and the
                // rebind request it issues, and focuses the remembered row.
                handler.postDelayed(this::selectCurrentPosition, 200);
            } else {
                EpgChannelPagerViewHolder epgChannelPagerViewHolder = viewHolders.get(channelEpgPager.getCurrentItem());

                if (epgChannelPagerViewHolder != null) {
                    // Compares the toggled channel with each row's tag, which bindChannel keeps
                    // pointing at the channel shown in that cell.
                    for(int i = 0; i < FragmentEpg.ITEMS_PER_PAGE; i++) {
                        RelativeLayout layout = (RelativeLayout)epgChannelPagerViewHolder.epgChannelsContainer.getChildAt(i);
                        if (channel.equals(((ItemEpgChannel)layout.getTag()).channel)) {
                            ImageView favoriteIcon = layout.findViewById(R.id.itemEpgChannelFavoriteIcon);
                            favoriteIcon.setVisibility(channel.isFavorite() ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds one page: a column of channel cells and, beside it, one horizontal programme row for
     * each cell. It acts as the click, long-click, key and focus listener for every cell it
     * creates.
     */
    static class EpgChannelPagerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, View.OnFocusChangeListener {

        private final EpgChannelPagerAdapter epgChannelPagerAdapter;
        /**
         * Adapter position last bound; it is the key under which this holder sits in viewHolders.
         */
        private int position = -1;
        /**
         * Page index, pos % pages, which picks the channels from page * ITEMS_PER_PAGE onwards.
         */
        private int page = -1;
        private final LinearLayout epgChannelsContainer;
        private final LinearLayout epgProgramContainer;

        /**
         * Builds the rows once; later binds only change their content. Each channel cell gets an
         * ItemEpgChannel tag and each programme row an ItemEpgProgram tag holding its row index,
         * which the key handler uses for moves.
         */
        private EpgChannelPagerViewHolder(EpgChannelPagerAdapter epgChannelPagerAdapter, RelativeLayout view) {
            super(view);

            this.epgChannelPagerAdapter = epgChannelPagerAdapter;
            epgChannelsContainer = view.findViewById(R.id.epgChannelsContainer);
            epgProgramContainer = view.findViewById(R.id.epgProgramContainer);

            epgChannelsContainer.setWeightSum(6);
            epgProgramContainer.setWeightSum(6);

            for(int i = 0; i < FragmentEpg.ITEMS_PER_PAGE; i++) {
                View channelLayout = LayoutInflater.from(view.getContext())
                        .inflate(R.layout.item_epg_channel, epgChannelsContainer, false);
                channelLayout.setOnClickListener(this);
                channelLayout.setOnLongClickListener(this);
                channelLayout.setOnKeyListener(this);
                channelLayout.setOnFocusChangeListener(this);
                channelLayout.setTag(new ItemEpgChannel(i));
                epgChannelsContainer.addView(channelLayout);

                LinearLayout programLinearLayout = new LinearLayout(view.getContext());
                programLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                programLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                programLinearLayout.setBackgroundResource(R.drawable.selector_program_container_focusable);
                // One weight unit per minute of the one hour window
                programLinearLayout.setWeightSum(60);
                // The row itself can take focus, so a row with no programmes can still be reached
                // with the keys.
                programLinearLayout.setFocusable(true);
                programLinearLayout.setOnKeyListener(this);
                programLinearLayout.setTag(new ItemEpgProgram(i));
                epgProgramContainer.addView(programLinearLayout);
            }
        }

        /**
         * Rebuilds only the programme strips from the current time; channel cells stay as they
         * are.
         */
        private void updateCurrentTime() {
            for(int i = 0; i < FragmentEpg.ITEMS_PER_PAGE; i++) {
                LinearLayout programLinearLayout = (LinearLayout)epgProgramContainer.getChildAt(i);
                Channel channel = epgChannelPagerAdapter.getChannel((page * FragmentEpg.ITEMS_PER_PAGE) + i);
                bindPrograms(programLinearLayout, channel);
            }
        }

        private void bind(int pos) {
            if (this.position > 0) {
                Log.i("FragmentEpg", "bind(" + page + "): previous: " + this.position);
            }

            if (epgChannelPagerAdapter.channelsVisible) {
                epgChannelsContainer.setVisibility(View.VISIBLE);
            } else {
                epgChannelsContainer.setVisibility(View.INVISIBLE);
            }

            this.position = pos;
            // Example with 3 pages: position 1073741825 gives page 2, so rows show channels 12 to
            // 17, and rows past the end of the list come back null.
            page = pos % epgChannelPagerAdapter.pages;

            Log.i("FragmentEpg", "bind(" + page + "): " + pos);

            // Registers this holder so the adapter's focus, visibility and time methods can reach
            // the page at this position.
            epgChannelPagerAdapter.viewHolders.put(pos, this);

            for(int i = 0; i < FragmentEpg.ITEMS_PER_PAGE; i++) {
                RelativeLayout channelLayout = (RelativeLayout)epgChannelsContainer.getChildAt(i);
                LinearLayout programLinearLayout = (LinearLayout)epgProgramContainer.getChildAt(i);

                Channel channel = epgChannelPagerAdapter.getChannel((page * FragmentEpg.ITEMS_PER_PAGE) + i);
                bindChannel(channelLayout, channel);

                bindPrograms(programLinearLayout, channel);
            }
        }

        /**
         * Fills one channel cell, or hides its contents and clears its tag when channel is null.
         * Rebinding the same channel (by equals) is skipped, so the logo is not loaded again on
         * each bind.
         */
        private void bindChannel(RelativeLayout channelLayout, Channel channel) {
            ImageView channelLogo = channelLayout.findViewById(R.id.itemEpgChannelLogo);
            TextView channelNumber = channelLayout.findViewById(R.id.itemEpgChannelNumber);
            TextView channelName = channelLayout.findViewById(R.id.itemEpgChannelName);
            ImageView favoriteIcon = channelLayout.findViewById(R.id.itemEpgChannelFavoriteIcon);

            if (channel == null) {
                ((ItemEpgChannel)channelLayout.getTag()).channel = null;

                channelLogo.setVisibility(View.GONE);
                channelNumber.setVisibility(View.GONE);
                channelName.setVisibility(View.GONE);
                favoriteIcon.setVisibility(View.GONE);
            } else {
                if (!channel.equals(((ItemEpgChannel)channelLayout.getTag()).channel)) {
                    ((ItemEpgChannel)channelLayout.getTag()).channel = channel;

                    channelLogo.setVisibility(View.VISIBLE);
                    channelNumber.setVisibility(View.VISIBLE);
                    channelName.setVisibility(View.VISIBLE);

                    // A channel with no icon address gets the bundled channel icon; otherwise
                    // Glide loads the image into the logo view.
                    String url = channel.getIconUrl();
                    if (url != null) {
                        Glide.with(channelLogo.getContext()).load(url).into(channelLogo);
                    } else {
                        channelLogo.setImageBitmap(BitmapFactory.decodeResource(epgChannelPagerAdapter.fragmentEpg.getResources(), R.drawable.icon_channel));
                    }
                    channelNumber.setText(channel.getNumber());
                    channelName.setText(channel.getName());
                    favoriteIcon.setVisibility(channel.isFavorite() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        /**
         * Rebuilds a row's programme strip for the hour starting at currentTime. isPopulating is
         * set on the row's tag for the rebuild, and onKey ignores left and right presses while it
         * is set.
         */
        synchronized private void bindPrograms(LinearLayout programLinearLayout, Channel channel) {
            ((ItemEpgProgram)programLinearLayout.getTag()).isPopulating = true;

            programLinearLayout.removeAllViews();

            List<Program> programs = new ArrayList<>();

            // A one-hour window: for 20:00 the end is 21:00, since 1000 * 60 * 60 ms is one hour.
            long start = epgChannelPagerAdapter.currentTime.getTimeInMillis();
            long end = start + (1000 * 60 * 60);

            if (channel != null) {
                Program program = channel.getCurrentProgram();
                // Walks the channel's linked programmes from the current one and stops at the
                // first starting at or after the window end; only those ending after the window
                // start are kept. With a 20:00-21:00 window, 19:30-20:15 and 20:15-21:10 are kept
                // and the walk stops at the programme starting 21:10.
                while ((program != null) && (program.getStart() < end)) {
                    if (program.getEnd() > start) {
                        programs.add(program);
                    }
                    program = program.getNextProgram();
                }
            }

            // A row with programmes loses its own selector background, since its children are
            // focused instead; an empty row gets the selector back so its focus shows.
            if (programs.size() > 0) {
                programLinearLayout.setBackground(null);
                populateChannelPrograms(programLinearLayout, start / 1000 / 60, end / 1000 / 60, programs);
            } else {
                programLinearLayout.setBackgroundResource(R.drawable.selector_program_container_focusable);
            }

            ((ItemEpgProgram)programLinearLayout.getTag()).isPopulating = false;
        }

        /**
         * Lays out the row with widths weighted in minutes, so the weights sum to the 60-minute
         * window. Window minutes 600 to 660 with programmes 590-615 and 615-670 give weights 15
         * and 45; a first programme starting at 610 would get a 10-minute gap view before it.
         */
        synchronized private void populateChannelPrograms(LinearLayout programLinearLayout, long startMinutes, long endMinutes, List<Program> programs) {
            // Minute, counted from the epoch, up to which the row has been filled; it starts at
            // the window start and ends at the end of the last programme.
            long next = startMinutes;

            for(Program program : programs) {
                long start = program.getStart() / 1000 / 60;
                long end = program.getEnd() / 1000 / 60;

                // A gap between the filled part and the next programme gets a focusable blank view
                // of the gap's width, so the keys can still move through it.
                if (next < start) {
                    View emptyProgram = new View(programLinearLayout.getContext());
                    // Gap views share the row's tag object, so they carry the same row index, see
                    // its isPopulating flag and have no programme for onClick.
                    emptyProgram.setTag(programLinearLayout.getTag());
                    emptyProgram.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, start - next));
                    emptyProgram.setBackgroundResource(R.drawable.selector_program_container_focusable);
                    emptyProgram.setFocusable(true);
                    emptyProgram.setOnKeyListener(this);

                    programLinearLayout.addView(emptyProgram);
                }

                RelativeLayout programLayout = (RelativeLayout)LayoutInflater.from(programLinearLayout.getContext())
                        .inflate(R.layout.item_epg_program, epgChannelsContainer, false);
                programLayout.setTag(new ItemEpgProgram(((ItemEpgProgram)programLinearLayout.getTag()).line, program));
                // The width is clipped to the window, so programmes that start before or end after
                // it only take the part inside the hour.
                programLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Math.min(end, endMinutes) - Math.max(start, startMinutes)));
                programLayout.setOnClickListener(this);
                programLayout.setOnKeyListener(this);

                ImageView programAge = programLayout.findViewById(R.id.epgProgramAge);
                TextView programTitle = programLayout.findViewById(R.id.epgProgramTitle);
                TextView programStart = programLayout.findViewById(R.id.epgProgramStart);

                // The rating icon is found by drawable name, made from a fixed prefix and the
                // lower-cased rating; getRating must not be null here.
                String imageAge = "icon_rating_" +program.getRating().toLowerCase();
                int imageResource = programLinearLayout.getResources().getIdentifier(imageAge, "drawable", programLinearLayout.getContext().getPackageName());
                programAge.setImageResource(imageResource);

                // Programmes the parental control does not allow show a restricted notice in place
                // of the title; the cell still opens the synopsis on click.
                if (epgChannelPagerAdapter.fragmentEpg.getFragmentVideo().getMainActivity().getParentalControl().hasPermission(program)) {
                    programTitle.setText(program.getTitle());
                } else {
                    programTitle.setText(epgChannelPagerAdapter.fragmentEpg.getFragmentVideo().getString(R.string.program_restricted));
                }
                programStart.setText(epgChannelPagerAdapter.timeFormat.format(new Date(program.getStart())));

                programLinearLayout.addView(programLayout);
                // Moves the fill mark to the programme's own end, not the clipped one, so the
                // trailing gap check below uses its real end.
                next = end;
            }

            // A window that ends after the last programme, or a list whose programmes all start
            // after it, is padded with a blank focusable view up to the window end.
            if (next < endMinutes) {
                View emptyProgram = new View(programLinearLayout.getContext());
                emptyProgram.setTag(programLinearLayout.getTag());
                emptyProgram.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, endMinutes - next));
                emptyProgram.setBackgroundResource(R.drawable.selector_program_container_focusable);
                emptyProgram.setFocusable(true);
                emptyProgram.setOnKeyListener(this);

                programLinearLayout.addView(emptyProgram);
            }
        }

        /**
         * A channel cell starts playback of its channel and hides the guide; a programme cell
         * opens its synopsis. Blank cells, whose tags hold no channel or programme, do nothing.
         */
        @Override
        public void onClick(View view) {
            if ((view.getTag() instanceof ItemEpgChannel) && ((ItemEpgChannel)view.getTag()).channel != null) {
                epgChannelPagerAdapter.fragmentEpg.getFragmentVideo().hideEPGContainer(false);
                epgChannelPagerAdapter.fragmentEpg.getFragmentVideo().getMediaPlayer().play(((ItemEpgChannel)view.getTag()).channel);
            } else if ((view.getTag() instanceof ItemEpgProgram) && ((ItemEpgProgram)view.getTag()).program != null) {
                epgChannelPagerAdapter.fragmentEpg.getFragmentVideo().getSynopsisLoader().loadSynopsis(((ItemEpgProgram)view.getTag()).program);
            }
        }

        /**
         * Long press on a channel cell toggles that channel's favourite flag through the channel
         * loader and consumes the event; other views fall back to default handling.
         */
        @Override
        public boolean onLongClick(View view) {
            if ((view.getTag() instanceof ItemEpgChannel) && ((ItemEpgChannel)view.getTag()).channel != null) {
                epgChannelPagerAdapter.fragmentEpg.getFragmentVideo().getMainActivity().getChannelLoader().toggleChannelFavorite(((ItemEpgChannel)view.getTag()).channel);
                return true;
            }
            return false;
        }

        /**
         * Handles directional key presses on key-down only; returning false lets the framework's
         * default focus search move within a row.
         */
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left from a channel cell leaves the guide grid for the fragment's left
                        // menu.
                        if (view.getTag() instanceof ItemEpgChannel) {
                            epgChannelPagerAdapter.fragmentEpg.focusLeftMenu();
                            return true;
                        } else if (view.getTag() instanceof ItemEpgProgram) {
                            // While the strip is being rebuilt the press is consumed, so focus
                            // cannot move onto views about to be removed.
                            if (((ItemEpgProgram)view.getTag()).isPopulating) {
                                return true;
                            }

                            // Only the leftmost view of a row, or the empty row itself, moves time
                            // back; other views let default focus move left within the row.
                            if (!((view instanceof LinearLayout) || (((ViewGroup)view.getParent()).getChildAt(0) == view))) {
                                break;
                            }

                            // Focus moves to the row container first, because bindPrograms removes
                            // the row's children when the time window changes.
                            if (!(view instanceof LinearLayout)) {
                                ((ViewGroup)view.getParent()).requestFocus();
                            }

                            // The last programme of the same row is focused only when the fragment
                            // moved the window back; otherwise the key falls through to default
                            // handling.
                            if (epgChannelPagerAdapter.fragmentEpg.goToPreviousTime()) {
                                epgChannelPagerAdapter.selectLastProgram(((ItemEpgProgram)view.getTag()).line);
                                return true;
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up from the first row stores row 5 and moves to the previous page;
                        // selectItem focuses it once the pager settles. Other rows move focus one
                        // cell up.
                        if (view.getTag() instanceof ItemEpgChannel) {
                            if (((ItemEpgChannel)view.getTag()).line == 0) {
                                epgChannelPagerAdapter.selectChannelItem = 5;
                                epgChannelPagerAdapter.channelEpgPager.setCurrentItem(epgChannelPagerAdapter.channelEpgPager.getCurrentItem() - 1, false);
                            } else {
                                epgChannelsContainer.getChildAt(((ItemEpgChannel)view.getTag()).line - 1).requestFocus();
                            }
                            return true;
                        } else if (view.getTag() instanceof ItemEpgProgram) {
                            // The same page move for programme rows; within a page, focus goes to
                            // the first view of the row above, or to that row when it is empty.
                            if (((ItemEpgProgram)view.getTag()).line == 0) {
                                epgChannelPagerAdapter.selectProgramItem = 5;
                                epgChannelPagerAdapter.channelEpgPager.setCurrentItem(epgChannelPagerAdapter.channelEpgPager.getCurrentItem() - 1, false);
                            } else {
                                ViewGroup epgProgram = (ViewGroup)epgProgramContainer.getChildAt(((ItemEpgProgram)view.getTag()).line - 1);
                                if (epgProgram.getChildCount() > 0) {
                                    epgProgram.getChildAt(0).requestFocus();
                                } else {
                                    epgProgram.requestFocus();
                                }
                            }
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right from a channel cell enters the same row's programmes at its first
                        // view.
                        if (view.getTag() instanceof ItemEpgChannel) {
                            ViewGroup epgProgram = (ViewGroup)epgProgramContainer.getChildAt(((ItemEpgChannel)view.getTag()).line);
                            if (epgProgram.getChildCount() > 0) {
                                epgProgram.getChildAt(0).requestFocus();
                            } else {
                                epgProgram.requestFocus();
                            }
                            return true;
                        } else if (view.getTag() instanceof ItemEpgProgram) {
                            // Consumed during a rebuild, as with the left key.
                            if (((ItemEpgProgram)view.getTag()).isPopulating) {
                                return true;
                            }

                            // Only the rightmost view of a row, or the empty row itself, advances
                            // time; other views let default focus move right.
                            if (!((view instanceof LinearLayout) || (((ViewGroup)view.getParent()).getChildAt(((ViewGroup)view.getParent()).getChildCount() - 1) == view))) {
                                break;
                            }

                            if (!(view instanceof LinearLayout)) {
                                ((ViewGroup) view.getParent()).requestFocus();
                            }

                            // Unlike the left key, the window is moved forward without checking a
                            // result, and the first programme of the same row is focused.
                            epgChannelPagerAdapter.fragmentEpg.goToNextTime();
                            epgChannelPagerAdapter.selectFirstProgram(((ItemEpgProgram)view.getTag()).line);

                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Down from the last row stores row 0 and moves to the next page;
                        // otherwise focus moves one cell down. Programme rows below do the same
                        // with programme focus.
                        if (view.getTag() instanceof ItemEpgChannel) {
                            if (((ItemEpgChannel)view.getTag()).line == 5) {
                                epgChannelPagerAdapter.selectChannelItem = 0;
                                epgChannelPagerAdapter.channelEpgPager.setCurrentItem(epgChannelPagerAdapter.channelEpgPager.getCurrentItem() + 1, false);
                            } else {
                                epgChannelsContainer.getChildAt(((ItemEpgChannel)view.getTag()).line + 1).requestFocus();
                            }
                            return true;
                        } else if (view.getTag() instanceof ItemEpgProgram) {
                            if (((ItemEpgProgram)view.getTag()).line == 5) {
                                epgChannelPagerAdapter.selectProgramItem = 0;
                                epgChannelPagerAdapter.channelEpgPager.setCurrentItem(epgChannelPagerAdapter.channelEpgPager.getCurrentItem() + 1, false);
                            } else {
                                ViewGroup epgProgram = (ViewGroup)epgProgramContainer.getChildAt(((ItemEpgProgram)view.getTag()).line + 1);
                                if (epgProgram.getChildCount() > 0) {
                                    epgProgram.getChildAt(0).requestFocus();
                                } else {
                                    epgProgram.requestFocus();
                                }
                            }
                            return true;
                        }
                        break;
                }
            }

            return false;
        }

        @Override
        public void onFocusChange(View view, boolean focus) {
            // The favourite hint is shown only while a channel cell that holds a channel has
            // focus, and hidden on any other focus change.
            epgChannelPagerAdapter.fragmentEpg.setFavoriteInfoVisible(((focus) &&
                    (view.getTag() instanceof ItemEpgChannel) &&
                    (((ItemEpgChannel)view.getTag()).channel != null)));

            if ((focus) && (view.getTag() instanceof ItemEpgChannel)) {
                Channel channel = ((ItemEpgChannel)view.getTag()).channel;

                if (channel != null) {
                    // Records the focused cell's row in the page, e.g. list index 14 with six rows
                    // gives row 2, so selectCurrentPosition can return to it.
                    int channelPosition = epgChannelPagerAdapter.channelList.indexOf(channel);
                    if (channelPosition >= 0) {
                        epgChannelPagerAdapter.currentPosition = channelPosition % FragmentEpg.ITEMS_PER_PAGE;
                    }
                }
            }
        }
    }

    /**
     * Tag of a channel cell: its fixed row index and the channel bindChannel last put in it, or
     * null for a blank cell.
     */
    private static class ItemEpgChannel {
        private final int line;
        private Channel channel;

        private ItemEpgChannel(int line) {
            this.line = line;
        }
    }

    /**
     * Tag of a programme row and its gap views (no programme) or of one programme cell (with its
     * programme). bindPrograms sets isPopulating only on the row's tag, which gap views share;
     * programme cells have their own tag.
     */
    private static class ItemEpgProgram {
        private final int line;
        private boolean isPopulating = false;
        private final Program program;

        private ItemEpgProgram(int line, Program program) {
            this.line = line;
            this.program = program;
        }

        private ItemEpgProgram(int line) {
            this(line, null);
        }
    }
}
