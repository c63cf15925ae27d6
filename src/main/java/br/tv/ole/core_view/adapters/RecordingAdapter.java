/*
 * Shows recordings as a three-column grid driven by remote-control keys: those of one channel, or,
 * with no channel, a list requested with channelId 0. setChannel or clear swaps in a fresh list,
 * and setChannel then starts a RecordingLoader thread that asks the web service for recordings and
 * posts each parsed one through the adapter's Handler to be appended. Each loader keeps the list
 * it was started for, so responses that arrive after that list was replaced are dropped. View
 * holders move focus across the grid through FragmentVideo and open a synopsis on click. With no
 * channel, a long press deletes a recording after confirmation.
 */
package br.tv.ole.core_view.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.remote.WebServiceExecutor;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.fragments.FragmentVideo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Used as the request count, so one request asks for everything: at offset 0 the count is
     * Integer.MAX_VALUE - 0 % Integer.MAX_VALUE, which is Integer.MAX_VALUE.
     */
    public static final int ITEMS_PER_PAGE = Integer.MAX_VALUE;

    private final FragmentVideo fragmentVideo;
    private final Context context;

    /**
     * Built on the thread that creates the adapter and bound to that thread's looper; loader and
     * web-service callbacks post list changes through it so they run there.
     */
    private final Handler handler = new Handler();
    /**
     * Null means no channel is chosen: loads then send channelId 0, focusing a cell shows the
     * remove hint, and a long press offers deletion.
     */
    private Channel channel = null;

    /**
     * Replaced, never emptied in place, by clear and setChannel; loaders compare against this
     * reference to spot stale responses.
     */
    private List<Recording> recordings = new ArrayList<>();
    private View currentlyFocused = null;
    /**
     * Server's total for the current list; it stays -1 until a successful response for that list
     * is parsed, and while it is -1 setChannel reloads even for the same channel.
     */
    private int total = -1;

    public RecordingAdapter(FragmentVideo fragmentVideo)
    {
        this.fragmentVideo = fragmentVideo;
        context = fragmentVideo.getContext();
    }

    /**
     * Empties the grid and shows the fragment's loading state without starting a load.
     */
    public void clear()
    {
        channel = null;
        recordings = new ArrayList<>();
        currentlyFocused = null;
        total = -1;

        notifyDataSetChanged();

        fragmentVideo.showRecordingLoading();
    }

    public void setChannel(Channel channel)
    {
        // Channels are compared by reference. A second call with the same channel after a
        // successful load does nothing, but one made while total is still -1 resets the list and
        // starts another load.
        if(this.channel != channel || total == -1)
        {
            this.channel = channel;
            recordings = new ArrayList<>();
            currentlyFocused = null;
            total = -1;

            notifyDataSetChanged();

            fragmentVideo.showRecordingLoading();

            load(0);
        }
    }

    /**
     * Runs on the handler's thread; it hides the fragment's recording info, then appends and
     * notifies a single insertion at the end.
     */
    private void addRecording(Recording recording)
    {
        fragmentVideo.hideRecordingInfo();

        recordings.add(recording);
        notifyItemInserted(recordings.size() - 1);
    }

    /**
     * indexOf uses equals; a recording no longer in the list, for example after the list was
     * replaced, is ignored.
     */
    private void removeRecording(Recording recording)
    {
        int index = recordings.indexOf(recording);
        if(index > -1)
        {
            recordings.remove(index);
            notifyItemRemoved(index);
        }
    }

    public Channel getChannel()
    {
        return channel;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new RecordingViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
    {
        Recording recording = recordings.get(position);

        if(recording != null)
        {
            RecordingViewHolder recordingViewHolder = (RecordingViewHolder)holder;
            recordingViewHolder.recording = recording;

            // Length and position are longs cast to int for the bar.
            recordingViewHolder.recordingProgressBar.get().setMax((int) recording.getLength());
            recordingViewHolder.recordingProgressBar.get().setProgress((int) recording.getPosition());

            // prepara imagem de fundo com a logo do canal
            recordingViewHolder.recordingBackground.get().setVisibility(View.VISIBLE);
            // Drops a load still pending from the row's earlier recording.
            Glide.with(fragmentVideo.requireActivity()).clear(recordingViewHolder.recordingIcon.get());
            // Blanking the icon keeps a recycled row from showing the previous recording's image
            // while the new one loads.
            recordingViewHolder.recordingIcon.get().setImageDrawable(null);

            // The channel logo fills the background; without a URL, any Glide load pending on that
            // view is cleared and the bundled channel icon is used.
            String channelIconUrl = recording.getChannel().getIconUrl();
            if(channelIconUrl != null)
                Glide.with(fragmentVideo.getContext()).load(channelIconUrl).into(recordingViewHolder.recordingBackground.get());
            else
            {
                Glide.with(fragmentVideo.getContext()).clear(recordingViewHolder.recordingBackground.get());
                recordingViewHolder.recordingBackground.get().setImageBitmap(BitmapFactory.decodeResource(fragmentVideo.getResources(), R.drawable.icon_channel));
            }


            // The rating drawable is looked up by name, so rating "12" resolves icon_rating_12 in
            // this package.
            recordingViewHolder.recordingAge.get().setImageResource(context.getResources()
                    .getIdentifier("icon_rating_" + recording.getRating().toLowerCase(), "drawable", context.getPackageName()));

            // Restricted programs show a placeholder title instead of their own.
            if(fragmentVideo.getMainActivity().getParentalControl().hasPermission(recording))
                recordingViewHolder.recordingTitle.get().setText(recording.getTitle());
            else
                recordingViewHolder.recordingTitle.get().setText(fragmentVideo.getString(R.string.program_restricted));

            // The program image loads only when it is permitted and has a URL. When it is ready,
            // the listener hides the logo background and returns false so Glide still sets the
            // image; if the load fails, the logo stays visible.
            if(recording.getIconUrl() != null && fragmentVideo.getMainActivity().getParentalControl().hasPermission(recording))
                Glide.with(fragmentVideo.requireActivity()).load(recording.getIconUrl()).addListener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                    {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                    {
                        recordingViewHolder.recordingBackground.get().setVisibility(View.GONE);
                        return false;
                    }
                }).into(recordingViewHolder.recordingIcon.get());
        }
    }

    @Override
    public int getItemCount()
    {
        return recordings.size();
    }

    public View getCurrentlyFocused()
    {
        return currentlyFocused;
    }

    /**
     * Each call starts a new thread; the offset is used only in the loader's check of whether to
     * send a request.
     */
    private void load(int offset)
    {
        new RecordingLoader(this, offset).start();
    }

    /**
     * Keeps weak references to the adapter and to the cell's child views, and handles focus,
     * click, keys and long press for one grid cell; recording is set on each bind.
     */
    private static class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener, View.OnLongClickListener
    {
        private final WeakReference<RecordingAdapter> adapter;
        private final WeakReference<ImageView> recordingAge;
        private final WeakReference<TextView> recordingTitle;
        private final WeakReference<ImageView> recordingIcon;
        private final WeakReference<ImageView> recordingBackground;
        private final WeakReference<ProgressBar> recordingProgressBar;

        private Recording recording;

        private RecordingViewHolder(RecordingAdapter adapter, View view)
        {
            super(view);

            this.adapter = new WeakReference<>(adapter);
            recordingAge = new WeakReference<>(view.findViewById(R.id.recordingAge));
            recordingTitle = new WeakReference<>(view.findViewById(R.id.recordingTitle));
            recordingIcon = new WeakReference<>(view.findViewById(R.id.recordingIcon));
            recordingBackground = new WeakReference<>(view.findViewById(R.id.recordingBackground));
            recordingProgressBar = new WeakReference<>(view.findViewById(R.id.recordingProgressBar));

            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            view.setOnKeyListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            if(hasFocus)
            {
                // Records the cell for getCurrentlyFocused and plays a scale-in animation that is
                // kept after it ends through fill-after; losing focus scales the cell back and
                // hides the remove hint.
                adapter.get().currentlyFocused = view;

                Animation animation = AnimationUtils.loadAnimation(adapter.get().context, R.anim.scale_in_recording);
                view.startAnimation(animation);
                animation.setFillAfter(true);

                if(adapter.get().channel == null)
                    adapter.get().fragmentVideo.showRecordingRemoveInfo();
            }
            else
            {
                Animation animation = AnimationUtils.loadAnimation(adapter.get().context, R.anim.scale_out_recording);
                view.startAnimation(animation);
                animation.setFillAfter(true);

                adapter.get().fragmentVideo.hideRecordingRemoveInfo();
            }
        }

        @Override
        public void onClick(View view)
        {
            // Hands the bound recording to the fragment's synopsis loader.
            adapter.get().fragmentVideo.getSynopsisLoader().loadSynopsis(recording);
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
        {
            // Only key-down is handled. The four arrows are consumed even when no move happens, so
            // focus leaves the grid only by left from the first column; other keys return false.
            if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            {
                // Three cells per row, so adapter position 4 is column 1.
                int column = getBindingAdapterPosition() % 3;
                switch(keyCode)
                {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // From the first column, left goes to the channel list; from any other
                        // column it goes to the previous index.
                        if(column == 0)
                            adapter.get().fragmentVideo.selectRecordingChannel();
                        else
                        {
                            int index = adapter.get().recordings.indexOf(recording) - 1;
                            adapter.get().fragmentVideo.selectRecording(index);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // Right stays within the row and moves only if a next recording exists.
                        if(column < 2)
                        {
                            int index = adapter.get().recordings.indexOf(recording) + 1;
                            if(index < adapter.get().recordings.size())
                                adapter.get().fragmentVideo.selectRecording(index);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up moves back one row, three items, when that row exists.
                        int index = adapter.get().recordings.indexOf(recording) - 3;
                        if(index >= 0)
                            adapter.get().fragmentVideo.selectRecording(index);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        index = adapter.get().recordings.indexOf(recording) + 3;
                        // index - column is the first slot of the next row, so down works when
                        // that row has any item. With 8 items, from 5 (column 2) the target 8
                        // passes because 6 < 8 and is clamped to 7; from 6, 9 - 0 is not below 8,
                        // so nothing moves.
                        if(index - column < adapter.get().recordings.size())
                        {
                            if(index > adapter.get().recordings.size() - 1)
                                index = adapter.get().recordings.size() - 1;

                            adapter.get().fragmentVideo.selectRecording(index);
                        }
                        return true;
                }
            }

            return false;
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Deletion is offered only when no channel is chosen; otherwise the long press is not
            // consumed.
            if(adapter.get().channel == null)
            {
                removeRecording();

                return true;
            }

            return false;
        }

        private void removeRecording()
        {
            // OK sends the recording's id to the remove web service; cancel only closes the
            // dialog.
            AlertDialog dialog = new AlertDialog.Builder(adapter.get().context)
                    .setMessage(R.string.remove_confirmation)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> adapter.get().fragmentVideo.getMainActivity().getWebServiceExecutor().getWebService(Config.getWebServiceRecordingRemoveWatching())
                    .addData("recordingId", recording.getId())
                    .execute(this::onWebServiceRecordingRemoveSelected))
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();

            // This must come after show, since AlertDialog creates its buttons only when it is
            // shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        }

        /**
         * Only a "success" status removes the row, posted to the handler; a null response, another
         * status or a missing status field leave the list unchanged.
         */
        private void onWebServiceRecordingRemoveSelected(WebServiceExecutor.WebService webService, JSONObject response)
        {
            try
            {
                if(response != null)
                {
                    if("success".equals(response.getString("status")))
                        adapter.get().handler.post(() -> adapter.get().removeRecording(recording));
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread that decides whether to request more recordings; the reply is parsed in the
     * web-service callback.
     */
    private static class RecordingLoader extends Thread
    {
        private final WeakReference<RecordingAdapter> adapter;
        private final int position;
        /**
         * The list this load fills. clear and setChannel put a new one in place, and a response
         * for an earlier one is dropped.
         */
        private final List<Recording> recordings;

        private RecordingLoader(RecordingAdapter adapter, int position)
        {
            this.adapter = new WeakReference<>(adapter);
            this.position = position;
            this.recordings = adapter.recordings;
        }

        @Override
        public void run()
        {
            // While total is -1 the request is always sent; otherwise the list must also hold
            // fewer recordings than total.
            if(adapter.get().total == -1 ||
                    (adapter.get().recordings.size() < position + ITEMS_PER_PAGE && adapter.get().recordings.size() < adapter.get().total))
            {
                // The offset is the number of recordings already held, so the request continues
                // after them; a null channel is sent as channelId 0.
                int offset = adapter.get().recordings.size();
                adapter.get().fragmentVideo.getMainActivity().getWebServiceExecutor().getWebService(Config.getWebServiceRecordingGetList())
                    .addData("channelId", adapter.get().channel != null ? adapter.get().channel.getId() : 0)
                    .addData("offset", offset)
                    .addData("count", ITEMS_PER_PAGE - offset % ITEMS_PER_PAGE)
                    .execute(this::onLoadResponse);
            }
        }

        private void onLoadResponse(WebServiceExecutor.WebService webService, JSONObject response)
        {
            try
            {
                // Drops the whole reply if clear or setChannel replaced the list after this load
                // started.
                if(adapter.get().recordings != recordings)
                    return;
                if(response != null && "success".equals(response.getString("status")))
                {
                    JSONArray records = response.getJSONArray("records");
                    // An empty records array shows the not-found state; total is still stored
                    // below.
                    if(records.length() == 0)
                        adapter.get().fragmentVideo.showRecordingNotFound();

                    for(int i = 0; i < records.length(); i++)
                    {
                        JSONObject record = records.getJSONObject(i);
                        // Records whose channelId the channel loader does not know are skipped.
                        Channel channel = adapter.get().fragmentVideo.getMainActivity().getChannelLoader().getChannelById(record.getInt("channelId"));
                        if(channel != null)
                        {
                            Recording recording = new Recording(
                                    channel,
                                    record.getString("id"),
                                    record.getLong("start"),
                                    record.getLong("end"),
                                    record.getString("title"),
                                    record.getString("titleComplement"),
                                    record.getString("rating"),
                                    record.getString("iconUrl"),
                                    record.getLong("position")
                            );
                            // Each recording is added on the handler's thread. The list check is
                            // repeated there because the list may be replaced between posting and
                            // running.
                            adapter.get().handler.post(() -> {
                                if(adapter.get().recordings == recordings)
                                    adapter.get().addRecording(recording);
                            });
                        }
                    }

                    // A JSONException in any record ends the loop before this line, so recordings
                    // already posted stay but total keeps its old value.
                    adapter.get().total = response.getJSONObject("data").getInt("total");
                }
                else // error
                    adapter.get().fragmentVideo.showRecordingError();
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Watches grid scrolling and calls loadMoreItems once the last visible item is within three of
     * the end.
     */
    public static class PaginationScrollListener extends RecyclerView.OnScrollListener
    {
        private final WeakReference<RecordingAdapter> recordingAdapter;
        private final WeakReference<GridLayoutManager> layoutManager;

        public PaginationScrollListener(RecordingAdapter recordingAdapter, GridLayoutManager layoutManager)
        {
            this.recordingAdapter = new WeakReference<>(recordingAdapter);
            this.layoutManager = new WeakReference<>(layoutManager);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = layoutManager.get().getChildCount();
            int totalItemCount = layoutManager.get().getItemCount();
            int firstVisibleItemPosition = layoutManager.get().findFirstVisibleItemPosition();

            Log.i("PaginationScroll", "dx: " + dx + ", dy: " + dy + ", visibleItemCount: " + visibleItemCount + ", totalItemCount: " + totalItemCount + ", firstVisibleItemPosition: " + firstVisibleItemPosition);

            // With 9 items visible from position 12 of 24, 9 + 12 + 3 = 24 >= 24, so loadMoreItems
            // gets 21. A first position of -1, when nothing is laid out, is skipped.
            if((visibleItemCount + firstVisibleItemPosition + 3) >= totalItemCount && firstVisibleItemPosition >= 0)
                loadMoreItems(visibleItemCount + firstVisibleItemPosition);
        }

        private void loadMoreItems(int position)
        {
            Log.i("PaginationScroll", "loadMoreItems: " + position);
        }
    }
}
