/*
 * Plays channels, recordings and VOD titles or episodes through one ExoPlayer. play(media) leaves
 * the old media, then start() checks parental control and asks a web service for the stream
 * address. The answer is posted back to the main looper, dropped if requestId has moved on, and
 * otherwise turned by prepare() into an HLS, DASH or progressive source. The flags stopped,
 * fullStopped, blocked and paused hold the state the other methods test, and a self-reposting
 * one-second task reports VOD progress and stores the position. The extractors and text renderer
 * are extended so ISDB-T captions get decoded.
 */
package br.tv.ole.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.MediaAddress;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.entities.VodEpisode;
import br.tv.ole.core.entities.VodTitle;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.remote.WebServiceExecutor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.IsdbtReader;
import com.google.android.exoplayer2.extractor.ts.PesReader;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.BundledHlsMediaChunkExtractor;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaChunkExtractor;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.text.isdbt.IsdbtDecoder;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The player behind MediaPlayerInterface, on ExoPlayer. Media addresses are requested from the
 * web services and every state change is reported to the fragment. Runs on the main looper.
 */
public class MediaPlayer implements MediaPlayerInterface {
    private static final String MIME_TYPE_ISDBT = "application/isdbt";
    /**
     * Used by forward() and rewind(); STEP_MS is used by the two step methods.
     */
    private static final long SEEK_MS = 30000;
    private static final long STEP_MS = 10000;
    /**
     * With the one-second updater, a playing VOD has its position sent about every 30 seconds of
     * actual play.
     */
    private static final int POSITION_STORE_TICKS = 30;
    /**
     * Codes handed to onMediaPlayerMediaAddressError. ERROR_UNAVAILABLE is used when the server's
     * answer gives no usable address. ERROR_NETWORK is used when no answer came or ExoPlayer
     * itself failed.
     */
    private static final int ERROR_UNAVAILABLE = 500;
    private static final int ERROR_NETWORK = 700;

    private final FragmentVideoAbstract fragment;
    private final MainActivityAbstract mainActivity;
    private final PlayerView playerView;
    private final ExoPlayer player;
    private final TrackSelectionHelper trackSelectionHelper;
    /**
     * All posted work, including the address answers, runs on the main looper, so the fields below
     * are read and written from that one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scratch buffer for Util.getStringForTime, shared by both time getters.
     */
    private final StringBuilder timeBuilder = new StringBuilder();
    private final java.util.Formatter timeFormatter = new java.util.Formatter(timeBuilder, Locale.getDefault());

    /**
     * Kept after a full stop so play() and toggleFullStop() can resume it; getCurrentMedia() hides
     * it while fullStopped is set.
     */
    private Media currentMedia;
    /**
     * The last channel or recording left for other media; radios and VOD are never stored here.
     * goBack() returns to it.
     */
    private Media previousMedia;
    /**
     * True until start() runs and again after stop(); address answers, seeks and pause toggles are
     * ignored while it is set.
     */
    private boolean stopped = true;
    private boolean fullStopped = false;
    /**
     * Set while parental control refuses the current media; start() and checkParentalControl()
     * clear it once permission returns.
     */
    private boolean blocked = false;
    private boolean paused = false;
    /**
     * Bumped by halt() and release(). Each address answer carries the value it was requested with
     * and is dropped when the two differ.
     */
    private int requestId = 0;
    /**
     * Counts only seconds in which ExoPlayer was actually playing, because the increment sits
     * after the isPlaying() test.
     */
    private int ticks = 0;
    private String videoSize = "";

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlayingVod() && !stopped) {
                fragment.onMediaPlayerPositionChanged(getRelativePosition(), getCurrentPosition(), getDuration());
                // Example: after 30 playing seconds ticks is 30, 30 % 30 == 0, and the position is
                // sent; paused seconds do not advance the count.
                if (player.isPlaying() && ++ticks % POSITION_STORE_TICKS == 0) {
                    storePosition();
                }
            }
            // Reposts itself on every run, VOD or not; only the removal in release() ends the
            // loop.
            handler.postDelayed(this, 1000);
        }
    };

    public MediaPlayer(FragmentVideoAbstract fragment, PlayerView playerView) {
        this.fragment = fragment;
        this.mainActivity = fragment.getMainActivity();
        this.playerView = playerView;
        final Context context = playerView.getContext();
        // Built first so the same selector instance goes to both ExoPlayer and
        // TrackSelectionHelper.
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        player = new ExoPlayer.Builder(context, new IsdbtRenderersFactory(context)).setTrackSelector(trackSelector).build();
        trackSelectionHelper = new TrackSelectionHelper(player, trackSelector);
        player.addListener(new PlayerListener());
        // ExoPlayer's own controls are hidden; seeking and pausing come through this class's
        // methods.
        playerView.setUseController(false);
        playerView.setPlayer(player);
        // The matching DrmServer.stop() call is in release().
        DrmServer.start(mainActivity);
        handler.post(positionUpdater);
    }

    // Playback ----------------------------------------------------------------------------------
    @Override
    public void play() {
        // Restarts the current media with a fresh address request; does nothing before any media
        // was set.
        if (currentMedia != null) {
            start();
        }
    }

    @Override
    public void play(Media media) {
        if (media == null) {
            return;
        }
        // After a full stop, forcedStop() already left the old media, so here it counts as none
        // and is not left twice.
        final Media oldMedia = fullStopped ? null : currentMedia;
        // Replaying the same media skips leave() but still runs start() and requests a new
        // address.
        if (oldMedia != null && !oldMedia.equals(media)) {
            leave(oldMedia);
            if (!oldMedia.isRadio() && !oldMedia.isVod()) {
                previousMedia = oldMedia;
            }
        }
        currentMedia = media;
        fullStopped = false;
        mainActivity.getParentalControl().onTVMediaChanged(media);
        // Radios and adult channels never overwrite the stored lastChannel number.
        if (media instanceof Channel && !media.isRadio() && !media.isAdult()) {
            mainActivity.getParameterLoader().setValue(FragmentVideoAbstract.SHARED_PREFERENCES_ID, "lastChannel", ((Channel) media).getNumber());
        }
        fragment.onMediaPlayerMediaChanged(oldMedia, media);
        start();
    }

    /**
     * Shows the current media when parental control allows it, otherwise asks for the password.
     */
    private void start() {
        // stopped is cleared before halt() so the answer to this request passes the stopped check
        // in onMediaAddress().
        stopped = false;
        // halt() bumps requestId before it is captured below, so answers to older requests no
        // longer match.
        halt();
        if (!hasPermission(currentMedia)) {
            // stopped stays false while blocked, so checkParentalControl() can start the media
            // once permission is given.
            blocked = true;
            fragment.onMediaPlayerParentalRequested();
            return;
        }
        if (blocked) {
            blocked = false;
            fragment.onMediaPlayerParentalGranted();
        }
        final Media media = currentMedia;
        final int request = requestId;
        final WebServiceExecutor webServiceExecutor = mainActivity.getWebServiceExecutor();
        final WebServiceExecutor.WebService webService;
        // Any media that is neither a Channel nor a Recording is sent as VOD, and addVodData casts
        // it to VodEpisode or VodTitle.
        if (media instanceof Channel) {
            webService = webServiceExecutor.getWebService(Config.getWebServiceChannelGetUrl()).addData("channelId", ((Channel) media).getId());
        } else if (media instanceof Recording) {
            webService = webServiceExecutor.getWebService(Config.getWebServiceRecordingGetUrl()).addData("recordingId", ((Recording) media).getId());
        } else {
            webService = addVodData(webServiceExecutor.getWebService(Config.getWebServiceVodGetUrl()), media);
        }
        // Posting the callback runs onMediaAddress() on the main looper, whatever thread the
        // executor answers on.
        webService.execute((service, response) -> handler.post(() -> onMediaAddress(request, media, service, response)));
    }

    private void onMediaAddress(int request, Media media, WebServiceExecutor.WebService webService, JSONObject response) {
        // Example: the user switches from channel A to B before A's address arrives; requestId has
        // moved on, so A's answer is discarded.
        if (request != requestId || stopped) {
            return;
        }
        // Stays ERROR_NETWORK when there is no response or the executor reports a connection
        // error.
        int error = ERROR_NETWORK;
        if (response != null && !webService.getConnectionError()) {
            try {
                if ("success".equals(response.getString("status"))) {
                    final JSONObject data = response.getJSONObject("data");
                    // optString gives an empty string for a missing key; a null result from the
                    // factory is reported as ERROR_UNAVAILABLE.
                    final MediaAddress mediaAddress = MediaAddress.mediaAddressFactory(media, data.optString("url"),
                            data.optString("userAgent"), data.optString("token"), getStoredPosition(media));
                    if (mediaAddress != null) {
                        prepare(mediaAddress);
                        return;
                    }
                    error = ERROR_UNAVAILABLE;
                } else {
                    // A non-success status passes on the server's errorCode, or ERROR_UNAVAILABLE
                    // when the answer has none.
                    error = response.optInt("errorCode", ERROR_UNAVAILABLE);
                }
            } catch (JSONException e) {
                // A missing status or data key lands here and is reported as ERROR_UNAVAILABLE.
                e.printStackTrace();
                error = ERROR_UNAVAILABLE;
            }
        }
        fragment.onMediaPlayerMediaAddressError(error);
    }

    private void prepare(MediaAddress mediaAddress) {
        final Map<String, String> headers = new HashMap<>();
        // The token header is sent only when the token is non-empty.
        if (mediaAddress.getToken() != null && mediaAddress.getToken().length() > 0) {
            headers.put(Config.getWebServiceHeaderToken(), mediaAddress.getToken());
        }
        // Redirects between http and https are followed, and the token header goes out on every
        // request this source makes.
        final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(mediaAddress.getUserAgent())
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        final MediaItem mediaItem = MediaItem.fromUri(mediaAddress.getUri());
        final MediaSource mediaSource;
        switch (mediaAddress.getType()) {
            case HLS:
                // HLS segments go through createHlsExtractor, and progressive streams through
                // EXTRACTORS_FACTORY, so transport streams carrying ISDB-T captions are read in
                // both cases.
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(MediaPlayer::createHlsExtractor).createMediaSource(mediaItem);
                break;
            case DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                break;
            default:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, EXTRACTORS_FACTORY).createMediaSource(mediaItem);
        }
        // A new source always starts unpaused, matching the setPlayWhenReady(true) call below.
        paused = false;
        // Positions of 0 or 1 ms count as none, and C.TIME_UNSET lets ExoPlayer choose its default
        // start, the live edge for live streams.
        player.setMediaSource(mediaSource, mediaAddress.getPosition() > 1 ? mediaAddress.getPosition() : C.TIME_UNSET);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * Drops any pending address answer and stops ExoPlayer.
     */
    private void halt() {
        // Any answer still in flight now carries an old id and will be ignored.
        requestId++;
        player.stop();
    }

    /**
     * Stores the position of a VOD or recording, and tells the loader that a channel was left.
     */
    private void leave(Media media) {
        // storePosition() reads the player's position, so stop() and play() call leave() before
        // halt() runs.
        if (media.isVod()) {
            storePosition();
        } else if (media instanceof Channel) {
            mainActivity.getChannelLoader().notifyStoppedWatching((Channel) media);
        }
    }

    @Override
    public void stop(boolean sendStop) {
        // Acts on the media only once: a second stop() finds stopped already true and only halts
        // again.
        if (currentMedia != null && !stopped) {
            if (sendStop) {
                leave(currentMedia);
            } else if (currentMedia.isVod()) {
                storePosition();
            }
        }
        stopped = true;
        halt();
    }

    @Override
    public void forcedStop() {
        stop(true);
        // Set after stop(true). From now on getCurrentMedia() returns null and the next play()
        // treats the old media as already left.
        fullStopped = true;
    }

    @Override
    public void toggleFullStop(Channel channel) {
        // Example: called with the channel on screen, it stops fully and tells the fragment the
        // media became null. Called again with that channel, fullStopped routes it to play().
        if (!fullStopped && channel.equals(currentMedia)) {
            forcedStop();
            fragment.onMediaPlayerMediaChanged(channel, null);
        } else {
            play(channel);
        }
    }

    @Override
    public void release() {
        // Removes the position loop and any posted address answer; bumping requestId also voids
        // answers not yet posted.
        handler.removeCallbacksAndMessages(null);
        requestId++;
        // The instance cannot be used after this, because ExoPlayer is released.
        playerView.setPlayer(null);
        player.release();
        DrmServer.stop();
    }

    @Override
    public void playNext() {
        if (currentMedia instanceof Channel) {
            play(((Channel) currentMedia).getNextChannel());
        } else if (currentMedia instanceof VodEpisode) {
            play(((VodEpisode) currentMedia).getNextEpisode());
        }
    }

    @Override
    public void playPrevious() {
        if (currentMedia instanceof Channel) {
            play(((Channel) currentMedia).getPreviousChannel());
        } else if (isPlayingVod()) {
            restart();
        }
    }

    @Override
    public void goBack() {
        // Falls back to the current channel, which for a recording is the channel the recording
        // came from.
        final Media media = previousMedia != null ? previousMedia : getCurrentChannel();
        // Replays the same media if it was fully stopped; otherwise returning to what is already
        // playing is skipped.
        if (media != null && (fullStopped || !media.equals(currentMedia))) {
            play(media);
        }
    }

    // Parental control --------------------------------------------------------------------------
    private boolean hasPermission(Media media) {
        final ParentalControl parentalControl = mainActivity.getParentalControl();
        if (media instanceof Channel) {
            // A channel is judged by its current program's rating when the guide has a program,
            // and otherwise by the channel itself.
            final Program program = ((Channel) media).getCurrentProgram();
            return program != null ? parentalControl.hasPermission(program) : parentalControl.hasPermission(media);
        }
        return media instanceof Recording ? parentalControl.hasPermission((Recording) media) : parentalControl.hasPermission(media);
    }

    @Override
    public void checkParentalControl() {
        if (currentMedia == null || stopped || fullStopped) {
            return;
        }
        final boolean permitted = hasPermission(currentMedia);
        // Example: a restricted program ends and the next one is allowed; blocked and permitted
        // are both true, so start() requests the address again.
        if (blocked && permitted) {
            start();
        } else if (!blocked && !permitted) {
            // The VOD position is saved before halt() so playback can resume there later.
            if (currentMedia.isVod()) {
                storePosition();
            }
            halt();
            blocked = true;
            fragment.onMediaPlayerParentalRequested();
        }
    }

    // Positions ---------------------------------------------------------------------------------
    private static WebServiceExecutor.WebService addVodData(WebServiceExecutor.WebService webService, Media media) {
        // VOD calls identify an episode by its title id, season and number, and a title by its id
        // alone; any other media here throws ClassCastException.
        if (media instanceof VodEpisode) {
            final VodEpisode episode = (VodEpisode) media;
            return webService.addData("vodTitleId", episode.getVodTitle().getId())
                    .addData("season", episode.getSeason())
                    .addData("number", episode.getNumber());
        }
        return webService.addData("vodTitleId", ((VodTitle) media).getId());
    }

    private static long getStoredPosition(Media media) {
        if (media instanceof Recording) {
            return ((Recording) media).getPosition();
        } else if (media instanceof VodTitle) {
            // While a title has a watching episode, its stored position belongs to that episode,
            // so the title itself starts at 0.
            return ((VodTitle) media).getWatchingEpisode() == null ? ((VodTitle) media).getPosition() : 0;
        } else if (media instanceof VodEpisode) {
            final VodTitle title = ((VodEpisode) media).getVodTitle();
            // Only the episode being watched resumes; every other episode of the title starts at
            // 0.
            return media.equals(title.getWatchingEpisode()) ? title.getPosition() : 0;
        }
        return 0;
    }

    /**
     * Sends the position of the current VOD or recording when it changed.
     */
    private void storePosition() {
        // Read once, so the stored value and the sent value match.
        final long position = player.getCurrentPosition();
        final WebServiceExecutor webServiceExecutor = mainActivity.getWebServiceExecutor();
        if (currentMedia instanceof Recording) {
            final Recording recording = (Recording) currentMedia;
            // setPosition reports whether the position changed, and an unchanged position is never
            // sent over the network.
            if (recording.setPosition(position)) {
                webServiceExecutor.getWebService(Config.getWebServiceRecordingSetPosition())
                        .addData("recordingId", recording.getId()).addData("position", position).execute();
                fragment.onMediaPositionUpdated();
            }
        } else if (currentMedia instanceof VodTitle || currentMedia instanceof VodEpisode) {
            final VodEpisode episode = currentMedia instanceof VodEpisode ? (VodEpisode) currentMedia : null;
            final VodTitle title = episode != null ? episode.getVodTitle() : (VodTitle) currentMedia;
            // Both cases store through the title, with a null episode when a whole title is
            // playing.
            if (title.setPosition(episode, position)) {
                addVodData(webServiceExecutor.getWebService(Config.getWebServiceVodSetPosition()), currentMedia)
                        .addData("position", position).execute();
                fragment.onMediaPositionUpdated();
                // Also refreshes the VOD page's continue-watching list when that page exists.
                updateContinueWatching();
            }
        }
    }

    /**
     * At the end of a VOD or recording its watching mark is removed.
     */
    private void removeWatching() {
        final WebServiceExecutor webServiceExecutor = mainActivity.getWebServiceExecutor();
        if (currentMedia instanceof Recording) {
            webServiceExecutor.getWebService(Config.getWebServiceRecordingRemoveWatching())
                    .addData("recordingId", ((Recording) currentMedia).getId()).execute();
        } else if (currentMedia instanceof VodTitle || currentMedia instanceof VodEpisode) {
            addVodData(webServiceExecutor.getWebService(Config.getWebServiceVodRemoveWatching()), currentMedia).execute();
            (currentMedia instanceof VodEpisode ? ((VodEpisode) currentMedia).getVodTitle() : (VodTitle) currentMedia).resetPosition();
            updateContinueWatching();
        }
    }

    private void updateContinueWatching() {
        // The VOD fragment may not exist, in which case nothing is refreshed.
        if (mainActivity.getFragmentVod() != null) {
            mainActivity.getFragmentVod().updateContinueWatching();
        }
    }

    @Override
    public void stopRecording() {
        // stop(true) leaves the recording; goBack() then plays previousMedia or, if there is none,
        // the recording's channel.
        stop(true);
        goBack();
    }

    @Override
    public void togglePause() {
        if (currentMedia == null || stopped) {
            return;
        }
        // Works for live media too; storePosition() only acts for VOD and recordings.
        paused = !paused;
        player.setPlayWhenReady(!paused);
        if (paused) {
            storePosition();
            fragment.onMediaPlayerPaused();
        } else {
            fragment.onMediaPlayerUnpaused();
        }
    }

    @Override
    public void restart() {
        seekTo(0);
    }

    @Override
    public void forward() {
        seekTo(player.getCurrentPosition() + SEEK_MS);
    }

    @Override
    public void rewind() {
        seekTo(player.getCurrentPosition() - SEEK_MS);
    }

    @Override
    public void stepBackward() {
        seekTo(player.getCurrentPosition() - STEP_MS);
    }

    @Override
    public void stepForward() {
        seekTo(player.getCurrentPosition() + STEP_MS);
    }

    private void seekTo(long position) {
        // Live channels ignore every seek.
        if (isPlayingVod() && !stopped) {
            final long duration = player.getDuration();
            // Clamped to [0, duration] when the duration is known. Example: at 20 s, rewind gives
            // -10 s and seeks to 0; at 90 s of a 100 s title, forward gives 120 s and seeks to 100
            // s.
            player.seekTo(Math.max(0, duration == C.TIME_UNSET ? position : Math.min(position, duration)));
            fragment.onMediaPlayerPositionChanged(getRelativePosition(), getCurrentPosition(), getDuration());
        }
    }

    @Override
    public float getRelativePosition() {
        final long duration = player.getDuration();
        // C.TIME_UNSET is negative, so an unknown duration gives 0; 30000 ms of a 120000 ms
        // duration gives 0.25.
        return duration > 0 ? (float) player.getCurrentPosition() / duration : 0;
    }

    @Override
    public void setRelativePosition(float relative) {
        final long duration = player.getDuration();
        if (duration > 0) {
            // Example: 0.5 of a 120000 ms duration seeks to 60000 ms.
            seekTo((long) (relative * duration));
        }
    }

    @Override
    public long getPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public String getCurrentPosition() {
        return Util.getStringForTime(timeBuilder, timeFormatter, player.getCurrentPosition());
    }

    @Override
    public String getDuration() {
        final long duration = player.getDuration();
        // An unknown duration is shown as zero.
        return Util.getStringForTime(timeBuilder, timeFormatter, duration == C.TIME_UNSET ? 0 : duration);
    }

    @Override
    public String getVideoSize() {
        return videoSize;
    }

    // Tracks ------------------------------------------------------------------------------------
    @Override
    public String getSubtitleTrackName() {
        return trackSelectionHelper.getSubtitleTrackName();
    }

    @Override
    public void nextSubtitleTrack() {
        trackSelectionHelper.nextSubtitleTrack();
        // Passes true here, while the automatic updates below pass false, so the fragment can tell
        // this call's changes apart.
        fragment.onMediaPlayerSubtitleTrackChanged(true);
    }

    @Override
    public String getAudioTrackName() {
        return trackSelectionHelper.getAudioTrackName();
    }

    @Override
    public void nextAudioTrack() {
        trackSelectionHelper.nextAudioTrack();
        fragment.onMediaPlayerAudioTrackChanged(true);
    }

    @Override
    public void updateDefaultTracks() {
        // Unlike onTracksChanged(), this reapplies the preferences without passing the current
        // media.
        trackSelectionHelper.update(fragment.getOriginalAudio(), fragment.getSubtitleActive(), fragment.getVideoPreference());
        fragment.onMediaPlayerAudioTrackChanged(false);
        fragment.onMediaPlayerSubtitleTrackChanged(false);
    }

    // State -------------------------------------------------------------------------------------
    @Override
    public boolean isFullStopped() {
        return fullStopped;
    }

    @Override
    public boolean isPaused() {
        // stop() does not clear paused, so the flag only counts while the media is not stopped.
        return paused && !stopped;
    }

    @Override
    public boolean isPlaying() {
        final int state = player.getPlaybackState();
        // False while paused, idle or ended, since it needs playWhenReady and a buffering or ready
        // state.
        return !stopped && !fullStopped && player.getPlayWhenReady() && (state == Player.STATE_BUFFERING || state == Player.STATE_READY);
    }

    @Override
    public Channel getCurrentChannel() {
        // Ignores fullStopped, unlike getCurrentMedia(), so goBack() can still find the channel
        // after a full stop.
        if (currentMedia instanceof Recording) {
            return ((Recording) currentMedia).getChannel();
        }
        return currentMedia instanceof Channel ? (Channel) currentMedia : null;
    }

    @Override
    public Media getCurrentMedia() {
        return fullStopped ? null : currentMedia;
    }

    @Override
    public boolean isPlayingChannel() {
        return currentMedia instanceof Channel && !fullStopped;
    }

    @Override
    public boolean isPlayingRadio() {
        return currentMedia != null && currentMedia.isRadio() && !fullStopped;
    }

    @Override
    public boolean isPlayingVod() {
        // Also true while stopped or fully stopped, as long as the media is VOD.
        return currentMedia != null && currentMedia.isVod();
    }

    @Override
    public boolean isPlayingRecording() {
        return currentMedia instanceof Recording;
    }

    private class PlayerListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_BUFFERING) {
                fragment.onMediaPlayerBuffering(true);
            } else if (state == Player.STATE_READY) {
                fragment.onMediaPlayerBuffering(false);
            } else if (state == Player.STATE_ENDED) {
                // The watching mark is cleared on the server and locally before the fragment is
                // told that playback ended.
                removeWatching();
                fragment.onMediaPlayerEndReached();
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            // Example: a 1920 by 1080 frame gives "1920x1080".
            videoSize = size.width + "x" + size.height;
            fragment.onMediaPlayerVideoSizeChanged();
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Empty track lists are skipped, leaving the previous track choice in place.
            if (currentMedia != null && !tracks.isEmpty()) {
                trackSelectionHelper.update(currentMedia, fragment.getOriginalAudio(), fragment.getSubtitleActive(), fragment.getVideoPreference());
                fragment.onMediaPlayerAudioTrackChanged(false);
                fragment.onMediaPlayerSubtitleTrackChanged(false);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The stream fell behind the live window: jump to the default position at the live
            // edge and prepare again, with no error shown.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                player.seekToDefaultPosition();
                player.prepare();
            } else {
                // Every other playback failure is reported as a network error.
                fragment.onMediaPlayerMediaAddressError(ERROR_NETWORK);
            }
        }
    }

    // ISDB-T captions ---------------------------------------------------------------------------
    /**
     * Hands an ISDB-T caption stream (an ARIB caption data component or caption component tag) to
     * IsdbtReader; every other stream goes to the default factory. The extractor passes a private
     * PES stream (0x06) as the type its descriptors give, -1 for the ARIB ones, so only the
     * descriptors tell a caption stream.
     */
    private static final class IsdbtPayloadReaderFactory implements TsPayloadReader.Factory {
        private final DefaultTsPayloadReaderFactory factory;

        private IsdbtPayloadReaderFactory(int flags, List<Format> closedCaptionFormats) {
            factory = new DefaultTsPayloadReaderFactory(flags, closedCaptionFormats);
        }

        @Override
        public android.util.SparseArray<TsPayloadReader> createInitialPayloadReaders() {
            // The initial readers for the program tables come unchanged from the default factory.
            return factory.createInitialPayloadReaders();
        }

        @Override
        public TsPayloadReader createPayloadReader(int streamType, TsPayloadReader.EsInfo esInfo) {
            return isIsdbtCaption(esInfo.descriptorBytes) ? new PesReader(new IsdbtReader()) : factory.createPayloadReader(streamType, esInfo);
        }

        private static boolean isIsdbtCaption(byte[] descriptors) {
            // Walks the descriptor loop. Each entry is a tag byte, a length byte and that many
            // body bytes, so i moves by 2 plus the length. The i + 2 bound ensures a body's first
            // byte exists before it is read.
            for (int i = 0; i + 2 < descriptors.length; i += 2 + (descriptors[i + 1] & 0xFF)) {
                final int tag = descriptors[i] & 0xFF;
                // The first test also reads a fourth byte, hence the extra i + 3 bound.
                if (tag == 0xFD && i + 3 < descriptors.length && descriptors[i + 2] == 0x00 && descriptors[i + 3] == 0x08
                        || tag == 0x52 && ((descriptors[i + 2] & 0xF8) == 0x30 || (descriptors[i + 2] & 0xFF) == 0x87)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final ExtractorsFactory EXTRACTORS_FACTORY = () -> {
        final List<Extractor> extractors = new ArrayList<>();
        // Listed ahead of the default extractors so a transport stream is taken by this
        // caption-aware TsExtractor before the stock one gets to sniff it.
        extractors.add(new TsExtractor(TsExtractor.MODE_SINGLE_PMT, new TimestampAdjuster(0), new IsdbtPayloadReaderFactory(0, Collections.emptyList())));
        Collections.addAll(extractors, new DefaultExtractorsFactory().createExtractors());
        return extractors.toArray(new Extractor[0]);
    };

    private static HlsMediaChunkExtractor createHlsExtractor(Uri uri, Format format, List<Format> muxedCaptionFormats, TimestampAdjuster timestampAdjuster,
                                                             Map<String, List<String>> responseHeaders, ExtractorInput input, PlayerId playerId) throws IOException {
        // Caption formats muxed in by the playlist override the stream's own caption descriptors;
        // without them the flags are 0 and the list is empty.
        final TsExtractor extractor = new TsExtractor(TsExtractor.MODE_HLS, timestampAdjuster, new IsdbtPayloadReaderFactory(
                muxedCaptionFormats != null ? DefaultTsPayloadReaderFactory.FLAG_OVERRIDE_CAPTION_DESCRIPTORS : 0,
                muxedCaptionFormats != null ? muxedCaptionFormats : Collections.emptyList()));
        boolean isTs;
        try {
            isTs = extractor.sniff(input);
        } catch (EOFException e) {
            // A segment too short to sniff counts as not TS.
            isTs = false;
        } finally {
            // The peek position is always rewound, so whichever extractor is chosen reads the
            // segment from its start.
            input.resetPeekPosition();
        }
        // Non-TS segments fall back to ExoPlayer's default HLS extractor choice.
        return isTs ? new BundledHlsMediaChunkExtractor(extractor, format, timestampAdjuster)
                : HlsExtractorFactory.DEFAULT.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, input, playerId);
    }

    private static final SubtitleDecoderFactory SUBTITLE_DECODER_FACTORY = new SubtitleDecoderFactory() {
        @Override
        public boolean supportsFormat(Format format) {
            // Both methods send application/isdbt to IsdbtDecoder and leave every other format to
            // the default factory.
            return MIME_TYPE_ISDBT.equals(format.sampleMimeType) || SubtitleDecoderFactory.DEFAULT.supportsFormat(format);
        }

        @Override
        public SubtitleDecoder createDecoder(Format format) {
            return MIME_TYPE_ISDBT.equals(format.sampleMimeType) ? new IsdbtDecoder() : SubtitleDecoderFactory.DEFAULT.createDecoder(format);
        }
    };

    /**
     * Builds the text renderer with a decoder factory that also knows application/isdbt.
     */
    private static final class IsdbtRenderersFactory extends DefaultRenderersFactory {
        private IsdbtRenderersFactory(Context context) {
            super(context);
        }

        @Override
        protected void buildTextRenderers(Context context, TextOutput output, Looper outputLooper, int extensionRendererMode, ArrayList<Renderer> out) {
            // There is no super call, so this TextRenderer replaces the default one rather than
            // adding a second.
            out.add(new TextRenderer(output, outputLooper, SUBTITLE_DECODER_FACTORY));
        }
    }
}
