/*
 * Shows the favourite channels as a focusable row of logos and keeps it in step with the channel
 * loader. The list is read from the loader when the adapter is built and read again each time the
 * loader reports a favourite toggle. Each holder sends clicks, long clicks, focus changes and
 * D-pad keys back into the adapter's shared fields: the fragment, the two label views and the
 * first and last bound item views. A long click leaves one-shot state that getLongClicked and
 * getLastClicked hand out once and then reset.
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

public class ChannelFavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ChannelLoader.ChannelLoaderListener {


    /**
     * Built without a looper argument, so it posts to the thread that constructed the adapter;
     * loader callbacks go through it before touching the list.
     */
    private final Handler handler;
    private TextView channelName;
    private TextView channelMessage;
    private List<Channel> items;
    private ChannelLoader channelLoader;
    private FragmentVideo fragmentVideo;
    /**
     * Item views last bound at position 0 and at the final position; the key handler uses them to
     * wrap focus left and right.
     */
    private View firstItem;
    private View lastItem;
    /**
     * Set by a long click and consumed by the getters below; -1 means no position is pending.
     */
    private boolean longClicked = false;
    private int lastClicked = -1;


    public ChannelFavoritesAdapter(FragmentVideo fragmentVideo, TextView channelName, TextView channelMessage) {

        this.handler = new Handler();
        this.fragmentVideo = fragmentVideo;
        this.channelName = channelName;
        this.channelMessage = channelMessage;


        channelLoader = fragmentVideo.getMainActivity().getChannelLoader();
        items = channelLoader.getFavoriteChannelList();


        // Row visibility follows the initial list; the same check runs again after every toggle.
        if (items.size() > 0) {
            fragmentVideo.showChannelFavorites();
        } else {
            fragmentVideo.hideChannelFavorites();
        }

        channelLoader.addListener(this);
    }


    /**
     * Deregisters first so the loader stops calling back before the fields are cleared.
     */
    public void unload() {
        channelLoader.removeListener(this);
        // A refresh posted by a toggle reads the loader and fragment dropped below.
        handler.removeCallbacksAndMessages(null);
        items.clear();

        fragmentVideo = null;
        channelName = null;
        channelMessage = null;
        channelLoader = null;
    }


    /**
     * Holds the adapter and logo only through weak references, so a holder kept by the
     * RecyclerView does not keep the adapter alive; channel is replaced on each bind.
     */
    private static class ChannelWatchingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener, View.OnKeyListener {
        private final WeakReference<ImageView> channelLogo;
        private final WeakReference<ChannelFavoritesAdapter> adapter;
        private Channel channel;


        private ChannelWatchingViewHolder(ChannelFavoritesAdapter adapter, View itemView) {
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
            // The index is taken before toggling, because after the refresh the channel may no
            // longer be in the list. Returning true consumes the event, so no click follows.
            adapter.get().lastClicked = adapter.get().items.indexOf(channel);
            adapter.get().channelLoader.toggleChannelFavorite(channel);
            adapter.get().longClicked = true;
            return true;
        }

        @Override
        public void onFocusChange(View view, boolean focus) {
            if (focus) {
                // For number 7, name News and program Weather the label is "7 News: Weather".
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
            // Only key-down events are handled; key-up events and unlisted keys return false so
            // default focus search takes over.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up goes to the last-watched row when it can take focus, otherwise to the
                        // back button.
                        if (! adapter.get().fragmentVideo.focusFirstLastWatched()) {
                            adapter.get().fragmentVideo.focusButtonBack();
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        adapter.get().fragmentVideo.focusButtonBack();
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left on the first item wraps to the last one; on any other item the key
                        // falls through to normal focus movement.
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

        // With a single favourite, position 0 is also the last position, so both ends refer to the
        // same view and wrapping keeps focus on it.
        if (position == 0) {
            firstItem = channelWatchingViewHolder.itemView;
        }
        if (position == items.size() - 1) {
            lastItem = channelWatchingViewHolder.itemView;
        }

        String logoURL = channelWatchingViewHolder.channel.getIconUrl();

        // Glide loads the remote logo into the bound view; without a URL the bundled channel icon
        // is decoded instead.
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


    @Override
    public void onChannelListUpdated(List<Channel> channelList, List<Channel> radioList, List<ChannelGenre> genreList) { }


    @Override
    public void onChannelFavoriteToggled(Channel channel) {
        // The toggled channel is ignored; the whole favourites list is reloaded, fully re-notified
        // and the row shown or hidden, all on the handler's thread.
        handler.post(() -> {
            items = channelLoader.getFavoriteChannelList();
            notifyDataSetChanged();

            if (items.size() > 0) {
                fragmentVideo.showChannelFavorites();
            } else {
                fragmentVideo.hideChannelFavorites();
            }
        });
    }


    @Override
    public void onChannelLastWatchedUpdated(List<Channel> channelList) { }


    public boolean focusFirstItem() {
        if (items.size() > 0) {
            firstItem.requestFocus();
            return true;
        }

        return false;
    }


    public boolean getLongClicked() {
        if (longClicked) {
            longClicked = false;
            return true;
        }

        return false;
    }


    /**
     * Clamps the stored index to the shrunk list: after a long click on index 2 of 3 favourites,
     * if the list now holds 2 items, 1 is returned. An empty list gives -1. Reading resets the
     * value to -1.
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
