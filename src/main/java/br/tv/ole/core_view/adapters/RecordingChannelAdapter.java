/*
 * Feeds a looping column of recording sources: slot 0 is a start-over entry with no channel,
 * followed by the list from getRecordingChannels. The sequence repeats 10000 times, and each
 * position maps to its slot modulo the channel count plus one. Focusing a row passes its channel,
 * null for start-over, to goToRecordingChannel. Up and down ask the fragment to select the
 * neighbouring row in the middle copy, while left and right hand focus to the close control and
 * the recording grid.
 */
package br.tv.ole.core_view.adapters;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentVideo;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.List;

public class RecordingChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final FragmentVideo fragmentVideo;
    private final RecyclerView recordingChannelList;
    private final List<Channel> channels;

    private final Handler handler = new Handler();

    /**
     * Last row that gained focus; focusCurrentChannel returns focus to it.
     */
    private View currentChannelView = null;

    public RecordingChannelAdapter(FragmentVideo fragmentVideo, RecyclerView channelRecordingList)
    {
        this.fragmentVideo = fragmentVideo;
        this.recordingChannelList = channelRecordingList;
        channels = fragmentVideo.getMainActivity().getChannelLoader().getRecordingChannels();
    }

    public void focusCurrentChannel()
    {
        if(currentChannelView != null)
            currentChannelView.requestFocus();
    }

    @Override
    public int getItemCount()
    {
        // With 4 channels this gives 50000 rows, leaving a long run on both sides of the middle
        // copy.
        return (channels.size() + 1) * 10000;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording_channel, parent, false);
        return new RecordingViewHolder(this, item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        RecordingViewHolder viewHolder = (RecordingViewHolder)holder;
        // With 4 channels, position 12 is slot 2, the second channel.
        int channelPosition = position % (channels.size() + 1);

        // A logo still loading for the row's earlier channel is dropped, so it cannot land here.
        Glide.with(fragmentVideo.getContext()).clear(viewHolder.channelLogo.get());
        if(channelPosition == 0)
        {
            viewHolder.channel = null;
            viewHolder.channelLogo.get().setImageBitmap(BitmapFactory.decodeResource(fragmentVideo.getResources(), R.drawable.icon_start_over_black));
        }
        else
        {
            viewHolder.channel = channels.get(channelPosition - 1);
            String iconUrl = viewHolder.channel.getIconUrl();
            if(iconUrl != null)
                Glide.with(fragmentVideo.getContext()).load(iconUrl).into(viewHolder.channelLogo.get());
            else
                viewHolder.channelLogo.get().setImageBitmap(BitmapFactory.decodeResource(fragmentVideo.getResources(), R.drawable.icon_channel));
        }
    }

    /**
     * Returns a slot, not an adapter position; a null channel and a channel not in the list both
     * give 0.
     */
    public int getChannelPosition(Channel channel)
    {
        if(channel == null)
            return 0;
        return channels.indexOf(channel) + 1;
    }

    public static class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnKeyListener, View.OnFocusChangeListener, View.OnTouchListener
    {
        private final WeakReference<RecordingChannelAdapter> adapter;
        private final WeakReference<ImageView> channelLogo;

        private Channel channel;

        private RecordingViewHolder(RecordingChannelAdapter adapter, View itemView)
        {
            super(itemView);
            this.adapter = new WeakReference<>(adapter);

            channelLogo = new WeakReference<>(itemView.findViewById(R.id.channelLogo));

            itemView.setOnKeyListener(this);
            itemView.setOnFocusChangeListener(this);
            itemView.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Turns a touch into focus so that onFocusChange selects the channel; the touch is
            // consumed.
            view.requestFocus();
            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Aims at the middle copy: (n+1)*10000/2 is a multiple of n+1, so it is always a
            // slot-0 row. With 4 channels it is 25000, and the second channel sits at 25002.
            int channelPosition = adapter.get().getItemCount() / 2;
            if(channel != null)
                channelPosition = channelPosition + adapter.get().channels.indexOf(channel) + 1;

            // Key-up and held-key repeats are left unhandled and return false.
            if(event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
                return false;

            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)
            {
                adapter.get().fragmentVideo.focusRecordingWindowClose();
                return true;
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                adapter.get().fragmentVideo.focusRecordingList();
                return true;
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
            {
                // Up and down select the row beside this channel in the middle copy, not beside
                // this holder's own position, so focus recentres there.
                adapter.get().fragmentVideo.selectRecordingChannel(channelPosition - 1);
                return true;
            }
            else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                adapter.get().fragmentVideo.selectRecordingChannel(channelPosition + 1);
                return true;
            }

            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // The activated state follows focus.
            v.setActivated(hasFocus);

            if(hasFocus)
            {
                // Stored for focusCurrentChannel before the fragment is told which channel is now
                // selected.
                adapter.get().currentChannelView = v;
                adapter.get().fragmentVideo.goToRecordingChannel(channel, false);
            }
        }
    }
}
