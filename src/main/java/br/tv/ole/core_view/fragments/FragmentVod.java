package br.tv.ole.core_view.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.FragmentVodAbstract;
import br.tv.ole.core.entities.VodEpisode;
import br.tv.ole.core.entities.VodGenre;
import br.tv.ole.core.entities.VodTitle;
import br.tv.ole.core.loaders.VodLoader;
import br.tv.ole.core.player.Media;
import br.tv.ole.core.player.ParentalControl;
import br.tv.ole.core_view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The VOD screen: sections (top 10, continue watching, then the genres) on the left, the chosen
 * section's titles or a series' episodes by season on the right, a search field above. Choosing a
 * movie or an episode plays it in the player and hides the lists until back is pressed.
 */
public class FragmentVod extends FragmentVodAbstract {
    private static final int LIMIT = 100;
    private static final int TOP10 = 0;
    private static final int WATCHING = 1;
    private static final int SEARCH = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VodGenre> genres = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();
    private List<VodTitle> titles = new ArrayList<>();
    private VodLoader loader;
    private ArrayAdapter<String> sectionsAdapter;
    private ArrayAdapter<String> itemsAdapter;
    private View content;
    private FrameLayout videoSlot;
    private ViewGroup.LayoutParams videoSlotParams;
    private ListView sectionsList;
    private TextView message;
    private int section = TOP10;
    /**
     * Raised by every request whose answer replaces the right list, so a late answer is dropped.
     */
    private int request;
    private VodTitle series;
    private boolean playing;
    private boolean parentalControl;
    private boolean ratingFilter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vod_main, container, false);
        content = view.findViewById(R.id.vodContent);
        videoSlot = view.findViewById(R.id.vodVideoSlot);
        videoSlotParams = videoSlot.getLayoutParams();
        message = view.findViewById(R.id.vodMessage);

        sectionsAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.item_vod_text);
        sectionsAdapter.add(getString(R.string.vod_top10));
        sectionsAdapter.add(getString(R.string.vod_watching));
        sectionsList = view.findViewById(R.id.vodSections);
        sectionsList.setAdapter(sectionsAdapter);
        sectionsList.setOnItemClickListener((parent, v, position, id) -> loadSection(position));

        itemsAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.item_vod_text);
        ListView itemsList = view.findViewById(R.id.vodItems);
        itemsList.setAdapter(itemsAdapter);
        itemsList.setOnItemClickListener((parent, v, position, id) -> choose(items.get(position)));

        EditText search = view.findViewById(R.id.vodSearch);
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                String text = v.getText().toString();
                section = SEARCH;
                showMessage(R.string.vod_loading);
                loadTitles(titlesLoader -> titlesLoader.search(text, 0, LIMIT));
            }
            return true;
        });
        view.findViewById(R.id.vodTv).setOnClickListener(v -> playTV());

        loader = new VodLoader(getMainActivity());
        loader.loadGenres(listener(result -> {
            genres.addAll(result);
            for (VodGenre genre : result) sectionsAdapter.add(genre.getName());
        })).load();
        loadSection(TOP10);
        if (!isMobile()) sectionsList.requestFocus();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loader.unload();
        loader = null;
    }

    /**
     * Keeps the parental options; adult and over-rated titles are left out of the lists the way
     * the player blocks channels (ParentalControl's blocked adult channels and maximum rating).
     */
    @Override
    public void updateUiOptions(final String pin, final boolean parentalControl, final boolean ratingFilter) {
        this.parentalControl = parentalControl;
        this.ratingFilter = ratingFilter;
        ui(() -> {
            if (series == null && !titles.isEmpty()) showTitles(titles);
        });
    }

    /**
     * Back shows the lists again while playing, leaves a series' episodes, or pops this screen.
     * While playing the other keys go to the player; while browsing they are left to the views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                if (playing) setPlaying(false);
                else if (series != null) showTitles(titles);
                else getMainActivity().popVodFragment();
            }
            return true;
        }
        FragmentVideoAbstract fragmentVideo = getMainActivity().getFragmentVideo();
        return playing && fragmentVideo != null && fragmentVideo.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean isMobile() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Takes the video view out of its parent into this screen's video slot.
     */
    @Override
    public void addVideoContainer(FrameLayout videoContainer) {
        if (videoContainer.getParent() != null) ((ViewGroup) videoContainer.getParent()).removeView(videoContainer);
        videoSlot.addView(videoContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the video view taken out of the slot, or null when the slot is empty.
     */
    @Override
    public FrameLayout removeVideoContainer() {
        if (videoSlot == null || videoSlot.getChildCount() == 0) return null;
        FrameLayout videoContainer = (FrameLayout) videoSlot.getChildAt(0);
        videoSlot.removeView(videoContainer);
        return videoContainer;
    }

    @Override
    public void playTV() {
        getMainActivity().closeVod();
    }

    /**
     * Reloads the continue-watching list; it is shown when that section is the chosen one.
     */
    @Override
    public void updateContinueWatching() {
        if (loader == null) return;
        loader.loadTitles(listener(result -> {
            if (section == WATCHING && series == null) showTitles(result);
        })).loadWatching(0, LIMIT);
    }

    private void loadSection(int position) {
        section = position;
        request++;
        showMessage(R.string.vod_loading);
        if (position == WATCHING) updateContinueWatching();
        else if (position == TOP10) loadTitles(VodLoader.VodLoaderTitles::loadTop10);
        else loadTitles(titlesLoader -> titlesLoader.loadByGenre(genres.get(position - 2).getId(), 0, LIMIT));
    }

    private void loadTitles(Consumer<VodLoader.VodLoaderTitles> query) {
        int current = ++request;
        query.accept(loader.loadTitles(listener(result -> {
            if (current == request) showTitles(result);
        })));
    }

    /**
     * A series opens its episodes; a movie or an episode plays.
     */
    private void choose(Object item) {
        if (item instanceof VodTitle && ((VodTitle) item).isSeries()) {
            VodTitle title = (VodTitle) item;
            int current = ++request;
            showMessage(R.string.vod_loading);
            title.loadEpisodes(getMainActivity());
            title.onLoadEpisodes(episodes -> ui(() -> {
                if (current == request) showEpisodes(title, episodes);
            }));
        } else if (item instanceof Media) {
            if (item instanceof VodEpisode) ((VodEpisode) item).getVodTitle().setCurrentEpisode((VodEpisode) item);
            FragmentVideoAbstract fragmentVideo = getMainActivity().getFragmentVideo();
            if (fragmentVideo != null && fragmentVideo.getMediaPlayer() != null) {
                fragmentVideo.getMediaPlayer().play((Media) item);
                setPlaying(true);
            }
        }
    }

    /**
     * While playing the lists are hidden and the video slot fills the screen, so the video shows
     * whether it was moved into the slot or stays under this screen.
     */
    private void setPlaying(boolean playing) {
        this.playing = playing;
        content.setVisibility(playing ? View.GONE : View.VISIBLE);
        videoSlot.setLayoutParams(playing ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) : videoSlotParams);
        if (!playing) sectionsList.requestFocus();
    }

    private void showTitles(List<VodTitle> list) {
        titles = list;
        series = null;
        ParentalControl control = getMainActivity().getParentalControl();
        List<Object> shown = new ArrayList<>();
        for (VodTitle title : list) {
            if (!(parentalControl && control.getBlockAdultChannels() && title.isAdult())
                    && !(ratingFilter && title.getIntRating() > control.getMaxUnblocked())) shown.add(title);
        }
        showItems(shown);
    }

    /**
     * Each season's number comes before its episodes.
     */
    private void showEpisodes(VodTitle title, Map<Integer, List<VodEpisode>> episodes) {
        List<Object> shown = new ArrayList<>();
        for (Map.Entry<Integer, List<VodEpisode>> season : episodes.entrySet()) {
            shown.add(season.getKey());
            shown.addAll(season.getValue());
        }
        showItems(shown);
        series = title;
    }

    private void showItems(List<Object> list) {
        items.clear();
        items.addAll(list);
        itemsAdapter.clear();
        for (Object item : list) {
            if (item instanceof VodTitle) itemsAdapter.add(((VodTitle) item).getTitle() + "\n" + ((VodTitle) item).getInfo());
            else if (item instanceof VodEpisode) itemsAdapter.add(getString(R.string.vod_episode, ((VodEpisode) item).getNumber(), ((VodEpisode) item).getTitle()));
            else itemsAdapter.add(getString(R.string.vod_season, (Integer) item));
        }
        showMessage(list.isEmpty() ? R.string.vod_empty : 0);
    }

    /**
     * 0 hides the message.
     */
    private void showMessage(int resId) {
        message.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
        if (resId != 0) message.setText(resId);
    }

    /**
     * Runs the loader's answers on the UI thread while the view exists; an error shows the message.
     */
    private <T> VodLoader.VodLoaderListener<T> listener(Consumer<T> onSuccess) {
        return new VodLoader.VodLoaderListener<T>() {
            @Override
            public void onSuccess(T result) {
                ui(() -> onSuccess.accept(result));
            }

            @Override
            public void onError() {
                ui(() -> showMessage(R.string.vod_error));
            }
        };
    }

    private void ui(Runnable runnable) {
        handler.post(() -> {
            if (getView() != null) runnable.run();
        });
    }
}
