/*
 * Shows the recently watched channels as a focusable row of logos that follows the channel
 * loader's last-watched list. The list is read once at construction and afterwards replaced by the
 * list each last-watched update delivers, posted to the adapter's handler. Holders route clicks,
 * long clicks, focus and D-pad keys into the adapter's shared fields. A long click asks the loader
 * to drop the channel and leaves one-shot state for getLongClicked and getLastClicked.
 */
package br.tv.ole.core_view.adapters;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.ChannelGenre;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentVideo;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChannelLastWatchedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ChannelLoader.ChannelLoaderListener {


    /**
     * Posts to the constructing thread, so list swaps from loader callbacks run there.
     */
    private final Handler handler;
    private TextView channelName;
    private TextView channelMessage;
    private List<Channel> items;
    private ChannelLoader channelLoader;
    private FragmentVideo fragmentVideo;
    /**
     * Views last bound at the first and last positions, used to wrap horizontal focus.
     */
    private View firstItem;
    private View lastItem;
    private boolean longClicked = false;
    /**
     * Pending long-click index, consumed by getLastClicked; -1 means none.
     */
    private int lastClicked = -1;


    public ChannelLastWatchedAdapter(FragmentVideo fragmentVideo, TextView channelName, TextView channelMessage) {

        this.handler = new Handler();
        this.fragmentVideo = fragmentVideo;
        this.channelName = channelName;
        this.channelMessage = channelMessage;

        channelLoader = fragmentVideo.getMainActivity().getChannelLoader();
        items = channelLoader.getLastWatched();

        // Registered last, once the list and views are in place.
        channelLoader.addListener(this);
    }


    /**
     * Deregisters from the loader before the references are cleared; after this getItemCount
     * returns 0.
     */
    public void unload() {
        channelLoader.removeListener(this);
        items.clear();

        fragmentVideo = null;
        channelName = null;
        channelMessage = null;
        channelLoader = null;
    }


    /**
     * Weak references keep a recycled holder from holding the adapter or logo view alive; channel
     * is reassigned on every bind.
     */
    private static class ChannelWatchingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener, View.OnKeyListener {
        private final WeakReference<ImageView> channelLogo;
        private final WeakReference<ChannelLastWatchedAdapter> adapter;
        private Channel channel;


        private ChannelWatchingViewHolder(ChannelLastWatchedAdapter adapter, View itemView) {
            super(itemView);

            this.adapter = new WeakReference<>(adapter);
            channelLogo = new WeakReference<>(itemView.findViewById(R.id.channelWatchingLogo));

            itemView.setOnKeyListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            adapter.get().fragmentVideo.hideButtonsPane();
            adapter.get().fragmentVideo.getMediaPlayer().play(channel);
        }

        @Override
        public boolean onLongClick(View view) {
            // The index is captured before removeWatching so it still points at the item being
            // removed; the new list arrives later through onChannelLastWatchedUpdated.
            adapter.get().lastClicked = adapter.get().items.indexOf(channel);
            adapter.get().channelLoader.removeWatching(channel);
            adapter.get().longClicked = true;
            return true;
        }

        @Override
        public void onFocusChange(View view, boolean focus) {
            if (focus) {
                // For number 7, name News and program Weather this shows "7 News: Weather".
                String channelLabel = String.format("%s %s: %s", channel.getNumber(), channel.getName(), channel.getCurrentProgram().getTitle());

                adapter.get().channelName.setText(channelLabel);
                adapter.get().channelName.setVisibility(View.VISIBLE);
                adapter.get().channelMessage.setVisibility(View.VISIBLE);
            } else {
                adapter.get().channelName.setVisibility(View.INVISIBLE);
                adapter.get().channelMessage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Handles key-down only; anything else returns false and the default focus search
            // runs.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // This row's up key always goes to the back button.
                        adapter.get().fragmentVideo.focusButtonBack();
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Down tries the favourites row first and falls back to the back button
                        // when it has nothing to focus.
                        if (! adapter.get().fragmentVideo.focusFirstFavorite()) {
                            adapter.get().fragmentVideo.focusButtonBack();
                        }

                        return true;

                    // Left on the first item wraps to the last; elsewhere the key falls through.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (v == adapter.get().firstItem) {
                            adapter.get().lastItem.requestFocus();
                            return true;
                        }

                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (v == adapter.get().lastItem) {
                            adapter.get().firstItem.requestFocus();
                            return true;
                        }

                        break;
                }
            }

            return false;
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChannelWatchingViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_watching, parent, false));
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChannelWatchingViewHolder channelWatchingViewHolder = (ChannelWatchingViewHolder) holder;
        channelWatchingViewHolder.channel = items.get(position);

        // A one-item list makes this view both first and last, so wrapping refocuses it.
        if (position == 0) {
            firstItem = channelWatchingViewHolder.itemView;
        }
        if (position == items.size() - 1) {
            lastItem = channelWatchingViewHolder.itemView;
        }

        String logoURL = channelWatchingViewHolder.channel.getIconUrl();

        // A remote logo is loaded by Glide; with no URL the bundled icon is decoded.
        if (logoURL != null) {
            Glide.with(fragmentVideo.getContext()).load(logoURL).into(channelWatchingViewHolder.channelLogo.get());
        } else {
            channelWatchingViewHolder.channelLogo.get().setImageBitmap(BitmapFactory.decodeResource(fragmentVideo.getResources(), R.drawable.icon_channel));
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Takes the list from the callback as it is and redraws every item.
     */
    private void updateLastWatched(List<Channel> channelList) {
        items = channelList;
        notifyDataSetChanged();
    }


    @Override
    public void onChannelListUpdated(List<Channel> channelList, List<Channel> radioList, List<ChannelGenre> genreList) { }


    @Override
    public void onChannelFavoriteToggled(Channel channel) { }


    @Override
    public void onChannelLastWatchedUpdated(List<Channel> channelList) {
        // Hands the swap to the handler so the list is replaced and the view notified on the
        // adapter's thread.
        handler.post(() -> updateLastWatched(channelList));
    }


    /**
     * Returns false on an empty row so the caller can pick another target.
     */
    public boolean focusFirstItem() {
        if (items.size() > 0) {
            firstItem.requestFocus();
            return true;
        }

        return false;
    }


    /**
     * Reports a long click only once: the flag is cleared as it is read.
     */
    public boolean getLongClicked() {
        if (longClicked) {
            longClicked = false;
            return true;
        }

        return false;
    }


    /**
     * Clamps to the shrunk list: with 4 channels and a long click on index 3, if the list now
     * holds 3, 2 is returned. An empty list gives -1. The stored value is reset to -1.
     */
    public int getLastClicked() {
        if (lastClicked >= items.size()) {
            lastClicked = items.size() - 1;
        }

        int last = lastClicked;
        lastClicked = -1;
        return last;
    }
}
