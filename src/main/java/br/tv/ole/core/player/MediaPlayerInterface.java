/*
 * Declares the player contract: stopping and releasing, playback and seeking, channel and track
 * switching, state queries, position reporting and parental checks, all to be supplied by
 * implementations.
 */
package br.tv.ole.core.player;

import br.tv.ole.core.persistence.entities.Channel;

public interface MediaPlayerInterface
{
    void forcedStop();
    void stop(boolean sendStop);
    void release();

    void play();
    void play(Media media);
    void togglePause();
    void restart();

    void forward();
    void rewind();

    void playPrevious();
    void playNext();
    void goBack();

    void toggleFullStop(Channel channel);

    String getSubtitleTrackName();
    void nextSubtitleTrack();
    String getAudioTrackName();
    void nextAudioTrack();
    void updateDefaultTracks();

    boolean isFullStopped();
    boolean isPaused();
    boolean isPlaying();

    /**
     * Position and duration are returned as strings, while getPosition returns a long; the format
     * and units are left to implementations.
     */
    String getCurrentPosition();
    String getDuration();
    String getVideoSize();
    long getPosition();

    float getRelativePosition();
    void setRelativePosition(float relative);

    void stepBackward();
    void stepForward();

    Channel getCurrentChannel();
    Media getCurrentMedia();

    void checkParentalControl();

    boolean isPlayingChannel();
    boolean isPlayingRadio();
    boolean isPlayingVod();

    boolean isPlayingRecording();
    void stopRecording();
}
