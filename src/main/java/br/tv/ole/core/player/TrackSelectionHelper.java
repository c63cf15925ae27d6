/*
 * Builds a model of the player's current tracks from the selector's mapped track info and turns
 * audio, subtitle and video choices into DefaultTrackSelector parameters. update(Media, ...) walks
 * each renderer's track groups into Renderer, Group and Track objects, counts tracks per language
 * name, and numbers audio and subtitle tracks with ids that run across every renderer of that
 * type. It then picks the selected ids and calls override on each renderer, which enables the
 * renderer holding that id and disables the others. The second update, the next*Track methods and
 * the name getters all work on the model left by the last full update; before one has run, the
 * renderer lists are empty and those calls change no parameters.
 */
package br.tv.ole.core.player;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class TrackSelectionHelper {
    private final ExoPlayer player;
    private final DefaultTrackSelector selector;

    /**
     * The media the current selection was chosen for; update compares the incoming media against
     * it with equals to decide whether to reset the selected ids.
     */
    private Media media;

    /**
     * AUTOMATIC clears any video override, while MAXIMUM and MINIMUM pin each video renderer to
     * its highest- or lowest-bitrate track.
     */
    public enum VideoPreference { AUTOMATIC, MAXIMUM, MINIMUM }

    // maps track language/label codes to readable names
    private static final TreeMap<String, String> trackDictionary = new TreeMap<>();
    static {
        // Lookups use the trimmed language string exactly and are case-sensitive, so a track
        // tagged "ENG" is not found here and is named "track N" instead.
        trackDictionary.put("leg", "subtitled");
        trackDictionary.put("dub", "dubbed");
        trackDictionary.put("des", "description");
        trackDictionary.put("por", "portuguese");
        trackDictionary.put("pt", "portuguese");
        trackDictionary.put("eng", "english");
        trackDictionary.put("en", "english");
        trackDictionary.put("es", "spanish");
        trackDictionary.put("spa", "spanish");
        trackDictionary.put("fr", "french");
    }

    /**
     * Rebuilt on every full update and only ever hold renderers that kept at least one track.
     */
    private ArrayList<Renderer> audioRenderers = new ArrayList<>();
    private ArrayList<Renderer> subtitleRenderers = new ArrayList<>();
    private ArrayList<Renderer> videoRenderers = new ArrayList<>();

    /**
     * Per-name ordinal counters while building, and afterwards the total number of tracks per name
     * across all renderers of that type, used to decide whether a display name needs a number.
     */
    private final Map<String, Integer> audioTrackCount = new LinkedHashMap<>();
    private final Map<String, Integer> subtitleTrackCount = new LinkedHashMap<>();
    private final Map<String, Integer> videoTrackCount = new LinkedHashMap<>();

    /**
     * Audio ids run from 0 to audioTracks-1 and subtitle ids from 0 to subtitleTracks-1.
     */
    private int audioTracks = 0;
    private int subtitleTracks = 0;

    /**
     * -1 means nothing selected; for subtitles it is the "off" state that override turns into
     * disabled renderers.
     */
    private int selectedAudioTrack = -1;
    private int selectedSubtitleTrack = -1;

    TrackSelectionHelper(ExoPlayer player, DefaultTrackSelector trackSelector) {
        this.player = player;
        this.selector = trackSelector;
    }

    void update(Media media, boolean audioIsPrimary, boolean subtitlesAreOn, VideoPreference videoPreference) {
        // String.matches needs the whole name to match, so only "eng"/"en" (or "por"/"pt"/"dub")
        // in any case qualify, not names such as "english".
        final String audioPattern = audioIsPrimary ? "(?i)eng|en" : "(?i)por|pt|dub";

        int preferredAudioTrack = -1;

        // These resets run before the null check, so with no mapped info yet the method leaves
        // empty lists and zero totals, while the selections and count maps keep their old values.
        audioRenderers = new ArrayList<>();
        subtitleRenderers = new ArrayList<>();
        videoRenderers = new ArrayList<>();

        audioTracks = 0;
        subtitleTracks = 0;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return;

        videoTrackCount.clear();
        audioTrackCount.clear();
        subtitleTrackCount.clear();

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            // The same index i addresses the player's renderer, the mapped info and, later, the
            // selector overrides.
            int rendererType = player.getRendererType(i);
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);

            // The original TrackGroupArray is kept because selection overrides must be set against
            // it.
            Renderer renderer = new Renderer(i,trackGroups);
            for (int j = 0; j < trackGroups.length; j++) {
                TrackGroup trackGroup = trackGroups.get(j);

                // add group
                Group group = new Group(j, trackGroup.length);
                for (int k = 0; k < trackGroup.length; k++) {
                    Format format = trackGroup.getFormat(k);

                    // Plain CEA-608 formats get no Track at all, so they can never be selected or
                    // counted.
                    if (MimeTypes.APPLICATION_CEA608.equals(format.sampleMimeType)) {
                        continue;
                    }

                    String name;
                    // CEA-708 and MP4-embedded CEA-608 share the name "CC", so they are counted
                    // together and labelled "CC 1", "CC 2" and so on.
                    if (MimeTypes.APPLICATION_CEA708.equals(format.sampleMimeType) || MimeTypes.APPLICATION_MP4CEA608.equals(format.sampleMimeType)) {
                        name = "CC";
                    } else {
                        name = format.language;
                    }
                    // A missing language becomes "", so the count maps never see a null key and
                    // all untagged tracks share one counter.
                    name = name==null? "" : name.trim();

                    if (rendererType == C.TRACK_TYPE_VIDEO) {
                        // The count is a 1-based ordinal within the name; two "en" audio tracks
                        // get counts 1 and 2 even if they sit in different renderers.
                        int count = videoTrackCount.get(name)!=null? videoTrackCount.get(name)+1: 1;
                        videoTrackCount.put(name,count);
                        group.addTrack(k,name, format.bitrate,count);
                        continue;
                    }

                    if (rendererType == C.TRACK_TYPE_AUDIO) {
                        int count = audioTrackCount.get(name)!=null? audioTrackCount.get(name)+1: 1;
                        audioTrackCount.put(name,count);
                        group.addTrack(k,name, format.bitrate,count);
                        continue;
                    }

                    if (rendererType == C.TRACK_TYPE_TEXT) {
                        int count = subtitleTrackCount.get(name)!=null? subtitleTrackCount.get(name)+1: 1;
                        subtitleTrackCount.put(name,count);
                        group.addTrack(k,name, format.bitrate,count);
                    }
                }
                // Groups whose formats were all skipped or belong to other renderer types are
                // dropped, and renderers whose type is not handled by the switch are never listed.
                if (group.tracks.size() > 0) {
                    renderer.addGroup(group);
                }
            }

            if (renderer.tracks > 0) {
                switch (rendererType) {
                    case C.TRACK_TYPE_AUDIO:
                        audioRenderers.add(renderer);
                        break;
                    case C.TRACK_TYPE_VIDEO:
                        videoRenderers.add(renderer);
                        break;
                    case C.TRACK_TYPE_TEXT:
                        subtitleRenderers.add(renderer);
                        break;
                }
            }
        }

        // update tracks ids
        for (Renderer renderer: audioRenderers) {
            for (Group group : renderer.groups) {
                for (Track track : group.tracks) {
                    // Ids follow iteration order across renderers and groups; a renderer with
                    // groups of 2 and 1 tracks followed by one with 1 track yields ids 0, 1, 2 and
                    // 3.
                    track.id = audioTracks;

                    // The first matching track wins; if none matches, preferredAudioTrack stays
                    // -1.
                    if (preferredAudioTrack == -1 && track.name != null && track.name.matches(audioPattern)) preferredAudioTrack = track.id;

                    audioTracks++;
                }
            }
        }

        for (Renderer renderer: subtitleRenderers) {
            for (Group group : renderer.groups) {
                for (Track track : group.tracks) {
                    track.id = subtitleTracks;

                    subtitleTracks++;
                }
            }
        }

        // Only a new media resets the choices; re-running for the same media keeps ids picked
        // earlier with next*Track even though the ids were just renumbered.
        if (!media.equals(this.media)) {
            this.media = media;

            if (preferredAudioTrack < 0) selectedAudioTrack = 0;
            else selectedAudioTrack = preferredAudioTrack >= audioTracks ? audioTracks-1: preferredAudioTrack;

            // Subtitles start on the first subtitle track only when they are wanted and one
            // exists, otherwise off.
            if (subtitlesAreOn && subtitleTracks > 0) selectedSubtitleTrack = 0;
            else selectedSubtitleTrack = -1;
        }

        Log.i("TrackSelectionHelper","audioTracks: " + audioTracks);
        Log.i("TrackSelectionHelper","subtitleTracks: " + subtitleTracks);

        // override setup
        Log.i("TrackSelectionHelper","selectedAudioTrack: " + selectedAudioTrack);
        Log.i("TrackSelectionHelper","selectedSubtitleTrack: " + selectedSubtitleTrack);

        // Every renderer of the type gets the call: the one holding the id is enabled with it and
        // the rest are disabled, each call committing its own parameters.
        for (Renderer renderer: audioRenderers) {
            renderer.override(selectedAudioTrack);
        }

        for (Renderer renderer: subtitleRenderers) {
            renderer.override(selectedSubtitleTrack);
        }

        for (Renderer renderer: videoRenderers) {
            renderer.override(videoPreference);
        }
    }

    /**
     * Recomputes the selection from the existing model without rereading tracks; unlike the full
     * update it always resets the audio and subtitle choices, discarding any made with next*Track.
     */
    void update(boolean audioIsPrimary, boolean subtitlesAreOn, VideoPreference videoPreference) {
        final String audioPattern = audioIsPrimary ? "(?i)eng|en" : "(?i)por|pt|dub";

        int preferredAudioTrack = -1;

        // check for track preferences for this media
        for (Renderer renderer: audioRenderers) {
            for (Group group : renderer.groups) {
                for (Track track : group.tracks) {
                    Log.i("TrackSelectionHelper","track.name: " + track.name);
                    if (preferredAudioTrack == -1 && track.name != null && track.name.matches(audioPattern)) preferredAudioTrack = track.id;
                }
            }
        }

        // update player
        if (preferredAudioTrack < 0) selectedAudioTrack = 0;
        else selectedAudioTrack = preferredAudioTrack >= audioTracks ? audioTracks-1: preferredAudioTrack;

        if (subtitlesAreOn && subtitleTracks > 0) selectedSubtitleTrack = 0;
        else selectedSubtitleTrack = -1;

        for(Renderer renderer: audioRenderers) {
            renderer.override(selectedAudioTrack);
        }

        for(Renderer renderer: subtitleRenderers) {
            renderer.override(selectedSubtitleTrack);
        }

        for (Renderer renderer: videoRenderers) {
            renderer.override(videoPreference);
        }
    }

    int getAudioTrackId() {
        return selectedAudioTrack;
    }

    int getAudioTracks() {
        return audioTracks;
    }

    /**
     * Linear search over every track; an id of -1 or one no track carries gives null.
     */
    private Track getTrack(ArrayList<Renderer> renderers, int id) {
        if (renderers != null) {
            for (Renderer renderer: renderers) {
                for (Group group: renderer.groups) {
                    for (Track track: group.tracks) {
                        if (track.id == id) return track;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the dictionary name, with the track's ordinal added when more than one track shares
     * its name, e.g. the second of two "en" tracks gives "english 2"; otherwise "track N" counted
     * from 1, or null with no audio tracks.
     */
    String getAudioTrackName() {
        Track selectedTrack = getTrack(audioRenderers,selectedAudioTrack);
        if (selectedTrack != null && trackDictionary.containsKey(selectedTrack.name)) {
            Integer count = audioTrackCount.get(selectedTrack.name);
            if (count != null && count > 1) {
                return trackDictionary.get(selectedTrack.name) + " " + selectedTrack.count;
            }
            return trackDictionary.get(selectedTrack.name);
        }
        if (audioTracks > 0) return "track " + (selectedAudioTrack + 1);
        return null;
    }

    String getSubtitleTrackName() {
        Track selectedTrack = getTrack(subtitleRenderers,selectedSubtitleTrack);
        if (selectedTrack != null) {
            // "CC" always carries its ordinal, even when there is a single caption track; name is
            // never null here because update stores "" instead.
            if (selectedTrack.name.equals("CC")) return selectedTrack.name + " " + selectedTrack.count;
            if (trackDictionary.containsKey(selectedTrack.name)) {
                Integer count = subtitleTrackCount.get(selectedTrack.name);
                if (count != null && count > 1) {
                    return trackDictionary.get(selectedTrack.name) + " " + selectedTrack.count;
                }
                return trackDictionary.get(selectedTrack.name);
            }
        }
        // When subtitles are off (-1) this returns null rather than a track label.
        if (selectedSubtitleTrack >= 0 && subtitleTracks > 0) return "track " + (selectedSubtitleTrack + 1);
        return null;
    }

    void nextAudioTrack() {
        if (audioTracks > 0) {
            // Wraps around: with 3 tracks, id 2 moves to 0.
            selectedAudioTrack = (selectedAudioTrack+1)%audioTracks;
            Log.i("TrackSelectionHelper","nextAudioTrack: " + selectedAudioTrack);
            for(Renderer renderer: audioRenderers) {
                renderer.override(selectedAudioTrack);
            }
        }
    }

    int getSubtitleTrackId() {
        return selectedSubtitleTrack;
    }

    int getSubtitleTracks() {
        return subtitleTracks;
    }

    void nextSubtitleTrack() {
        if (subtitleTracks > 0) {
            // cycles through -1 (off) and every subtitle track
            selectedSubtitleTrack = ((selectedSubtitleTrack+2)%(subtitleTracks+1))-1;
            Log.i("TrackSelectionHelper","nextSubtitleTrack: " + selectedSubtitleTrack);
            for(Renderer renderer: subtitleRenderers) {
                renderer.override(selectedSubtitleTrack);
            }
        }
    }

    /**
     * One ExoPlayer renderer index with the groups that kept tracks; tracks is the total of those
     * groups' sizes.
     */
    private class Renderer {
        private final int index;
        private final TrackGroupArray trackGroups;
        private final ArrayList<Group> groups;

        private int tracks;

        private Renderer(int rendererIndex, TrackGroupArray trackGroupArray) {
            index = rendererIndex;
            trackGroups = trackGroupArray;
            groups = new ArrayList<>(trackGroupArray.length);
        }

        private void addGroup(Group group) {
            tracks += group.tracks.size();
            groups.add(group);
        }

        /**
         * The stored group and track indices are the original positions j and k in the
         * TrackGroupArray, so skipped formats do not shift them; when no track has the id,
         * including -1, the renderer is disabled and its overrides cleared.
         */
        private void override(int trackId) {
            DefaultTrackSelector.Parameters.Builder parametersBuilder = selector.buildUponParameters();

            DefaultTrackSelector.SelectionOverride override = null;
            for (Group group: groups) {
                for (Track track: group.tracks) {
                    if (track.id == trackId) {
                        override = new DefaultTrackSelector.SelectionOverride(group.index, track.index);
                    }
                }
            }

            if (override == null) {
                parametersBuilder.setRendererDisabled(index, true);
                parametersBuilder.clearSelectionOverrides(index);
            } else {
                parametersBuilder.setRendererDisabled(index, false);
                parametersBuilder.setSelectionOverride(index, trackGroups, override);
            }

            selector.setParameters(parametersBuilder);
        }

        /**
         * AUTOMATIC only clears the override and leaves the renderer's enabled state as is.
         * Otherwise the first track is kept until a strictly lower or higher bitrate replaces it,
         * so ties keep the earliest; for 800k, 1200k, 1200k under MAXIMUM the first 1200k track
         * wins.
         */
        private void override(VideoPreference videoPreference) {
            DefaultTrackSelector.Parameters.Builder parametersBuilder = selector.buildUponParameters();

            if (VideoPreference.AUTOMATIC.equals(videoPreference)) {
                parametersBuilder.clearSelectionOverrides(index);
                selector.setParameters(parametersBuilder);
                return;
            }

            Track selectedTrack = null;
            for (Group group : groups) {
                for (Track track : group.tracks) {
                    if (selectedTrack == null) {
                        selectedTrack = track;
                    } else if (VideoPreference.MINIMUM.equals(videoPreference)?
                            track.bitrate < selectedTrack.bitrate: VideoPreference.MAXIMUM.equals(videoPreference) &&
                            track.bitrate > selectedTrack.bitrate) {
                        selectedTrack = track;
                    }
                }
            }

            if (selectedTrack != null) {
                parametersBuilder.setSelectionOverride(index, trackGroups, new DefaultTrackSelector.SelectionOverride(selectedTrack.group.index, selectedTrack.index));
            } else {
                parametersBuilder.clearSelectionOverrides(index);
            }

            selector.setParameters(parametersBuilder);
        }
    }

    /**
     * index is the group's position j in the renderer's TrackGroupArray.
     */
    private class Group {
        private final int index;
        private final ArrayList<Track> tracks;

        private Group(int groupIndex, int tracksSize) {
            index = groupIndex;
            tracks = new ArrayList<>(tracksSize);
        }

        private void addTrack(int trackIndex, String trackName, int trackBitrate, int trackCount) {
            tracks.add(new Track(this, trackIndex, trackName,trackBitrate, trackCount));
        }
    }

    /**
     * index is the format's position within its group, count its ordinal among same-named tracks
     * of that type.
     */
    private class Track {
        private final Group group;
        private final int index;
        private final String name;
        private final int bitrate;
        private final int count;
        /**
         * Assigned after the model is built and only for audio and subtitle tracks; video tracks
         * keep 0 and are never looked up by id.
         */
        private int id;

        private Track(Group trackGroup, int trackIndex, String trackName, int trackBitrate, int trackCount) {
            group = trackGroup;
            index = trackIndex;
            name = trackName;
            bitrate = trackBitrate;
            count = trackCount;
        }
    }
}
