/*
 * Pages through the channel list in a ViewPager, one page per channel with its logo, genre and
 * current and next programs. Each page is a ChannelObject that keeps its inflated view and child
 * views; pages in use are tracked so updateChannelPrograms can refresh program details in place.
 * Adapter positions are channel indexes plus one, with one extra page at each end that repeats the
 * opposite end of the list. The channel list starts empty and is replaced by each loader update,
 * posted to the adapter's handler.
 */
package br.tv.ole.core_view.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import br.tv.ole.core.entities.Program;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentVideo;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ChannelPagerAdapter extends PagerAdapter implements ChannelLoader.ChannelLoaderListener {
    private static final String TAG = "ChannelPagerAdapter";
    private final Context context;
    private final FragmentVideo fragmentVideo;
    /**
     * Start and end times show as 24-hour hours and minutes in the device locale.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final Handler handler;
    /**
     * Pages created by instantiateItem and not yet destroyed; the public updateChannelPrograms
     * walks this list.
     */
    private final List<ChannelObject> channelObjects;
    /**
     * Starts empty, so getCount returns 0 until the loader's first channel-list update.
     */
    private List<Channel> channelList;


    public ChannelPagerAdapter(FragmentVideo fragmentVideo) {
        this.handler = new Handler();
        this.channelObjects = new ArrayList<>();
        this.channelList = new ArrayList<>();
        this.context = fragmentVideo.getContext();
        this.fragmentVideo = fragmentVideo;

        // From here the loader drives the page set through onChannelListUpdated.
        fragmentVideo.getMainActivity().getChannelLoader().addListener(this);
    }


    /**
     * Deregistering is the only teardown; pages still in channelObjects stay attached until the
     * ViewPager destroys them.
     */
    public void unload() {
        fragmentVideo.getMainActivity().getChannelLoader().removeListener(this);
    }


    /**
     * One page: the channel it shows, its root view used to match pages in isViewFromObject, and
     * the child views looked up once.
     */
    private class ChannelObject {
        private final View channelPage;
        private final Channel channel;
        
        private final RelativeLayout programContainer;
        private final RelativeLayout nextProgramContainer;
        
        private final TextView channelNumber;
        private final TextView channelName;
        private final TextView channelGenre;

        private final ImageView programAge;
        private final TextView programTitle;
        private final TextView programStart;
        private final TextView programEnd;
        private final ProgressBar programBar;

        private final ImageView nextProgramAge;
        private final TextView nextProgramTitle;
        private final TextView nextProgramStart;
        private final TextView nextProgramEnd;


        private ChannelObject(View channelPage, Channel channel) {
            this.channelPage = channelPage;
            this.channel = channel;

            programContainer = channelPage.findViewById(R.id.programContainer);

            channelNumber = channelPage.findViewById(R.id.channelNumber);
            channelName = channelPage.findViewById(R.id.channelName);
            channelGenre = channelPage.findViewById(R.id.channelGenre);

            programAge = channelPage.findViewById(R.id.programAge);
            programTitle = channelPage.findViewById(R.id.programTitle);
            programStart = channelPage.findViewById(R.id.progressStart);
            programEnd = channelPage.findViewById(R.id.progressEnd);
            programBar = channelPage.findViewById(R.id.seekBar);

            nextProgramContainer = channelPage.findViewById(R.id.nextProgramContainer);

            nextProgramAge = channelPage.findViewById(R.id.nextProgramAge);
            nextProgramTitle = channelPage.findViewById(R.id.nextProgramTitle);
            nextProgramStart = channelPage.findViewById(R.id.nextProgressStart);
            nextProgramEnd = channelPage.findViewById(R.id.nextProgressEnd);
        }


        /**
         * Fills the fixed channel details and then the program details.
         */
        private void populate() {
            Log.i(TAG, "populate(" + channel + ")");
            ImageView channelLogo = channelPage.findViewById(R.id.channelLogo);
            // Tapping the logo starts playback of this page's channel.
            channelLogo.setOnClickListener(v -> fragmentVideo.getMediaPlayer().play(channel));

            channelNumber.setText(channel.getNumber());
            channelName.setText(channel.getName());
            // The genre string is resolved through the fragment by resource name.
            channelGenre.setText(fragmentVideo.getStringResourceByName(channel.getGenre()));

            String logoUrl = channel.getIconUrl();

            if (logoUrl != null) {
                Glide.with(fragmentVideo.getContext()).load(logoUrl).into(channelLogo);
            } else {
                channelLogo.setImageBitmap(BitmapFactory.decodeResource(fragmentVideo.getResources(), R.drawable.icon_channel));
            }

            updateChannelPrograms();
        }


        /**
         * Rewrites both program panels from the channel's current and next program; populate calls
         * it, and the adapter calls it again on every live page.
         */
        private void updateChannelPrograms() {
            Log.i(TAG, "updateChannelPrograms(" + channel + ")");

            final Program currentProgram = channel.getCurrentProgram();
            final Program nextProgram = channel.getNextProgram();

            if (currentProgram != null) {
                // Tapping the panel loads the synopsis of the program captured when the listener
                // was set.
                programContainer.setOnClickListener(view -> fragmentVideo.getSynopsisLoader().loadSynopsis(currentProgram));

                // Removes the placeholder background the no-program branch may have left on this
                // reused view.
                programAge.setBackground(null);

                // The rating icon is found by name: a rating "X" looks up drawable icon_rating_x,
                // and getIdentifier returns 0 when no such drawable exists.
                programAge.setImageResource(context.getResources().getIdentifier("icon_rating_" + currentProgram.getRating().toLowerCase(), "drawable", context.getPackageName()));

                // Without parental-control permission the title is replaced by the restricted
                // text; times and progress are still shown.
                if (!fragmentVideo.getMainActivity().getParentalControl().hasPermission(currentProgram)) {
                    programTitle.setText(fragmentVideo.getString(R.string.program_restricted));
                } else {
                    programTitle.setText(currentProgram.getTitle());
                }

                // Start and end are used as epoch milliseconds.
                programStart.setText(timeFormat.format(new Date(currentProgram.getStart())));
                programEnd.setText(timeFormat.format(new Date(currentProgram.getEnd())));
                programBar.setProgress(currentProgram.getProgress());
            } else {
                // With no current program the listener is cleared and the panel reset, so a reused
                // page keeps nothing from a previous program.
                programContainer.setOnClickListener(null);

                programAge.setBackgroundResource(R.drawable.age_empty);
                programAge.setImageBitmap(null);
                programTitle.setText(R.string.program_unavailable);
                programStart.setText(R.string.empty_time);
                programEnd.setText(R.string.empty_time);
                programBar.setProgress(0);
            }

            // The next-program panel follows the same rules, without a progress bar.
            if (nextProgram != null) {
                nextProgramContainer.setOnClickListener(view -> fragmentVideo.getSynopsisLoader().loadSynopsis(nextProgram));

                nextProgramAge.setBackground(null);

                nextProgramAge.setImageResource(context.getResources().getIdentifier("icon_rating_" + nextProgram.getRating().toLowerCase(), "drawable", context.getPackageName()));

                if (!fragmentVideo.getMainActivity().getParentalControl().hasPermission(nextProgram)) {
                    nextProgramTitle.setText(fragmentVideo.getString(R.string.program_restricted));
                } else {
                    nextProgramTitle.setText(nextProgram.getTitle());
                }

                nextProgramStart.setText(timeFormat.format(new Date(nextProgram.getStart())));
                nextProgramEnd.setText(timeFormat.format(new Date(nextProgram.getEnd())));
            } else {
                nextProgramContainer.setOnClickListener(null);

                nextProgramAge.setBackgroundResource(R.drawable.age_empty);
                nextProgramAge.setImageBitmap(null);
                nextProgramTitle.setText(fragmentVideo.getString(R.string.program_unavailable));
                nextProgramStart.setText(fragmentVideo.getString(R.string.empty_time));
                nextProgramEnd.setText(fragmentVideo.getString(R.string.empty_time));
            }
        }
    }


    @Override
    public int getCount() {
        // Two extra pages wrap around to the last and first channel
        if (channelList.size() > 0) {
            // For 3 channels this gives 5 pages.
            return channelList.size() + 2;
        }

        // An empty list gives no pages at all rather than just the two wrap pages.
        return 0;
    }


    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A bare placeholder Object from instantiateItem would fail this cast.
        return ((ChannelObject) object).channelPage == view;
    }


    @Override
    public int getItemPosition(@NonNull Object object) {
        ChannelObject channelObject = (ChannelObject) object;

        // Every page of a channel still in the list, including a wrap page, is reported at its
        // middle position; a channel at index 0 answers 1.
        int result = channelList.indexOf(channelObject.channel);

        if (result >= 0) {
            return result + 1;
        }

        // A channel dropped from the list makes ViewPager destroy its page after
        // notifyDataSetChanged.
        return POSITION_NONE;
    }


    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final int listSize = channelList.size();
        int channelPosition;

        // Maps pages to channels: with 3 channels, positions 0 to 4 show channels 2, 0, 1, 2 and
        // 0.
        if (position == 0) {
            channelPosition = listSize - 1;
        } else if (position == listSize + 1) {
            channelPosition = 0;
        } else {
            channelPosition = position - 1;
        }

        // On an empty list, or a mapped index greater than the list size, a plain Object is
        // returned and no view is added.
        if (listSize == 0 || listSize < channelPosition) {
            return new Object();
        }
        
        final Channel channel = channelList.get(channelPosition);
        View view = fragmentVideo.getLayoutInflater().inflate(R.layout.item_channel, container, false);
        ChannelObject channelObject = new ChannelObject(view, channel);
        channelObject.populate();

        container.addView(view);
        // Tracking the page lets updateChannelPrograms refresh it until destroyItem removes it.
        channelObjects.add(channelObject);
        return channelObject;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        final ChannelObject channelObject = (ChannelObject) object;
        // Removing it here stops later program refreshes from touching a detached page.
        channelObjects.remove(channelObject);
        container.removeView(channelObject.channelPage);
    }


    @Override
    public void onChannelListUpdated(List<Channel> channelList, List<Channel> radioList, List<ChannelGenre> genreList) {
        // The new list is swapped on the handler's thread; notifyDataSetChanged then asks
        // getItemPosition about each page.
        handler.post(() -> {
            this.channelList = channelList;
            notifyDataSetChanged();
        });
    }


    @Override
    public void onChannelFavoriteToggled(Channel channel) { }


    @Override
    public void onChannelLastWatchedUpdated(List<Channel> channelList) { }


    /**
     * Refreshes program details on every live page without rebuilding any page.
     */
    public void updateChannelPrograms() {
        Log.i(TAG, "updateChannelPrograms()");

        for (ChannelObject channelObject : channelObjects) {
            channelObject.updateChannelPrograms();
        }
    }


    public int getChannelPosition(Channel channel) {
        // Adds one for the leading wrap page; a channel not in the list gives -1 + 1 = 0.
        return channelList.indexOf(channel) + 1;
    }


    public Channel getChannel(int position) {
        // Only positions 1 to size map to a channel; 0 and the trailing wrap page size + 1 return
        // null.
        if (position > 0 && channelList.size() > position - 1) {
            return channelList.get(position - 1);
        }

        return null;
    }
}
