/*
 * Base class for the fragment that plays live and recorded video. On attach it takes the host
 * MainActivityAbstract and its ParameterLoader and registers itself as the activity's video
 * fragment, which is how ticks and UI type changes reach it. Subclasses create the player with
 * createMediaPlayer once they have a PlayerView and release it with releaseMediaPlayer, and the
 * player reports back through the abstract callbacks. Start-over runs startOver, then a recording
 * web service request, then onWebServiceRecordingGetItem, then a task posted to the handler that
 * plays the recording. Viewing preferences are stored through the loader under the
 * SHARED_PREFERENCES_ID group.
 */
package br.tv.ole.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.entities.Synopsis;
import br.tv.ole.core.loaders.ParameterLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.persistence.entities.Reminder;
import br.tv.ole.core.player.Media;
import br.tv.ole.core.player.MediaPlayer;
import br.tv.ole.core.player.MediaPlayerInterface;
import br.tv.ole.core.player.TrackSelectionHelper;
import br.tv.ole.core.remote.Authentication;

import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FragmentVideoAbstract extends Fragment {
    public static final String SHARED_PREFERENCES_ID = "Setup";
    private final Handler handler = new Handler();
    private MainActivityAbstract mainActivity;
    private ParameterLoader parameterLoader;
    private MediaPlayerInterface mediaPlayer;

    public MainActivityAbstract getMainActivity() {
        return mainActivity;
    }

    @Override
    public void onAttach(Context context) {
        Log.i("FragmentVideoAbstract", "Life Cycle: onAttach");
        super.onAttach(context);

        // The cast throws ClassCastException if the host does not extend MainActivityAbstract.
        mainActivity = (MainActivityAbstract) getActivity();
        if (mainActivity != null) {
            // All the preference methods below read through this loader, so they need onAttach to
            // have run first.
            parameterLoader = mainActivity.getParameterLoader();
            mainActivity.setFragmentVideo(this);
        }
    }

    @Override
    public void onDetach() {
        Log.i("FragmentVideoAbstract", "Life Cycle: onDetach");
        super.onDetach();
    }

    public abstract void updateUiType(Authentication.UiType uiType);

    public abstract void updateUiOptions(String pinCode, boolean changeChannelParentalControl, boolean ratingParentalControl);

    @Override
    public void onDestroyView() {
        Log.i("FragmentVideo", "Life Cycle: onDestroyView");
        super.onDestroyView();
    }

    // Functions to access the player -------------------------------------------------------------------------------------------------------------------------------------------------------
    protected void createMediaPlayer(final PlayerView videoSurface) {
        // Subclasses call this once the PlayerView exists, and every player method in this class
        // dereferences mediaPlayer, so none of them may run before it.
        mediaPlayer = new MediaPlayer(this, videoSurface);
    }

    protected void releaseMediaPlayer() {
        mediaPlayer.release();
        // Clearing the field is what makes the posted tasks in onWebServiceRecordingGetItem skip
        // after release.
        mediaPlayer = null;
    }

    public MediaPlayerInterface getMediaPlayer() {
        return mediaPlayer;
    }

    protected void audioSelector() {
        mediaPlayer.nextAudioTrack();
    }

    protected void startOver() {
        // Only a live Channel can start over; any other media, such as a recording already
        // playing, makes this do nothing and show no message.
        final Media media = mediaPlayer.getCurrentMedia();
        if (media instanceof Channel) {
            final Channel channel = (Channel) media;
            final Program program = channel.getCurrentProgram();
            if (program != null) {
                // Asks the recording service for the recording that holds the program now airing,
                // keyed by channel id and program start time; the callback gets the response
                // object, which may be null.
                getMainActivity().getWebServiceExecutor().getWebService(Config.getWebServiceRecordingGetItem())
                        .addData("channelId", channel.getId())
                        .addData("start", program.getStart())
                        .execute((webService, object) -> onWebServiceRecordingGetItem(channel, object));
            } else {
                showInfoMessage(getResources().getString(R.string.recording_not_available));
            }
        }
    }

    private void onWebServiceRecordingGetItem(Channel channel, JSONObject object) {
        try {
            // Only a non-null response with status "success" plays. A null response or any other
            // status shows the not-available message. A missing field throws JSONException, which
            // is only printed, so the user then sees nothing.
            if (object != null && "success".equals(object.getString("status"))) {
                final JSONObject recordObject = object.getJSONObject("record");
                // The recording is tied to the channel that was asked for, with start and end read
                // as longs from the record object.
                final Recording recording = new Recording(channel,
                        recordObject.getString("id"),
                        recordObject.getLong("start"),
                        recordObject.getLong("end"),
                        recordObject.getString("title"),
                        recordObject.getString("titleComplement"),
                        recordObject.getString("rating"),
                        recordObject.getString("iconUrl"));
                // Posted to the handler, which is bound to the looper of the thread that created
                // this fragment. mediaPlayer is read when the task runs, not when it is posted, and
                // is null once the player has been released with the view; neither task then runs.
                handler.post(() -> {
                    if (mediaPlayer != null)
                        mediaPlayer.play(recording);
                });
            } else {
                // Guarded like the play task, so no message appears once the player has been
                // released.
                handler.post(() -> {
                    if (mediaPlayer != null)
                        showInfoMessage(getResources().getString(R.string.recording_not_available));
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void subtitleSelector() {
        mediaPlayer.nextSubtitleTrack();
    }
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public TrackSelectionHelper.VideoPreference getVideoPreference() {
        // The stored enum name is parsed back with valueOf, and AUTOMATIC is the default when
        // nothing is stored; a stored string that is not a constant name makes valueOf throw
        // IllegalArgumentException.
        return TrackSelectionHelper.VideoPreference.valueOf(parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "videoPreference", TrackSelectionHelper.VideoPreference.AUTOMATIC.name()));
    }

    /**
     * videoPreference must be a VideoPreference constant name, or getVideoPreference will fail to
     * parse it.
     */
    protected void setPreferences(boolean originalAudio, boolean subtitleActive, String videoPreference) {
        parameterLoader.setValue(SHARED_PREFERENCES_ID, "originalAudio", originalAudio);
        parameterLoader.setValue(SHARED_PREFERENCES_ID, "subtitleActive", subtitleActive);
        parameterLoader.setValue(SHARED_PREFERENCES_ID, "videoPreference", videoPreference);
    }

    protected String getLastChannel() {
        return parameterLoader.getValueAsString(SHARED_PREFERENCES_ID, "lastChannel");
    }

    protected void setLastChannel(final String lastChannelId) {
        parameterLoader.setValue(SHARED_PREFERENCES_ID, "lastChannel", lastChannelId);
    }

    public boolean getOriginalAudio() {
        return parameterLoader.getValueAsBoolean(SHARED_PREFERENCES_ID, "originalAudio");
    }

    public boolean getSubtitleActive() {
        return parameterLoader.getValueAsBoolean(SHARED_PREFERENCES_ID, "subtitleActive");
    }

    public String getStringResourceByName(final String key) {
        try {
            // The key is lowercased and looked up as a string resource of this app, e.g.
            // "NO_SIGNAL" looks for no_signal. getIdentifier returns 0 when there is no match, and
            // getString(0) throws Resources.NotFoundException, so an unknown key comes back
            // unchanged as "NO_SIGNAL".
            final int id = getResources().getIdentifier(key.toLowerCase(), "string", requireContext().getPackageName());
            return getString(id);
        } catch (Resources.NotFoundException notFoundException) {
            return key;
        }
    }

    /**
     * Called by the host activity's time receiver on each tick and on clock or time zone changes.
     */
    public abstract void timeTickAction();

    public abstract boolean dispatchKeyEvent(KeyEvent keyEvent);

    public abstract void onMediaPlayerVideoSizeChanged();

    public abstract void onMediaPlayerPaused();

    public abstract void onMediaPlayerUnpaused();

    public abstract void onMediaPlayerEndReached();

    public abstract void onMediaPlayerMediaChanged(Media oldMedia, Media newMedia);

    public abstract void onMediaPlayerAudioTrackChanged(Boolean showAudioTrackErrorMessage);

    public abstract void onMediaPlayerSubtitleTrackChanged(Boolean showSubtitleTrackErrorMessage);

    public abstract void onMediaPlayerBuffering(boolean isLoading);

    public abstract void onMediaPlayerParentalGranted();

    public abstract void onMediaPositionUpdated();

    public abstract void onMediaPlayerPositionChanged(float position, String currentTime, String duration);

    public abstract void onMediaPlayerMediaAddressError(int responseCode);

    public abstract void updateSynopsisButton(Synopsis synopsis);

    public abstract void showSynopsis(final Synopsis synopsis);

    public abstract void notifyReminder(Reminder reminder);

    public abstract void showInfoMessage(final String message);

    public abstract void onMediaPlayerParentalRequested();
}
