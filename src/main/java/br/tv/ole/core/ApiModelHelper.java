/*
 * Static factory methods that create Android platform objects: a notification channel, audio focus
 * request builders, playback parameters and builders for media metrics events. Each method
 * forwards its arguments straight to one constructor and returns the new object, and the class
 * keeps no state.
 */
package br.tv.ole.core;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;
import android.media.PlaybackParams;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

public final class ApiModelHelper {

    public static NotificationChannel createNotificationChannel(final String id, final CharSequence name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AudioFocusRequest.Builder audioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * The builder starts from the given request's settings, so a caller can change one field and
     * build a new request.
     */
    public static AudioFocusRequest.Builder audioFocusRequestBuilderFrom(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static PlaybackParams playbackParams() {
        return new PlaybackParams();
    }

    public static NetworkEvent.Builder networkEventBuilder() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackErrorEvent.Builder playbackErrorEventBuilder() {
        return new PlaybackErrorEvent.Builder();
    }

    public static PlaybackMetrics.Builder playbackMetricsBuilder() {
        return new PlaybackMetrics.Builder();
    }

    public static PlaybackStateEvent.Builder playbackStateEventBuilder() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * TrackChangeEvent.Builder takes the track type at construction, so it cannot be set later on
     * the builder.
     */
    public static TrackChangeEvent.Builder trackChangeEventBuilder(int trackType) {
        return new TrackChangeEvent.Builder(trackType);
    }

    public static void noOperation() {}

    public static void noOperationSecondary() {}
}
