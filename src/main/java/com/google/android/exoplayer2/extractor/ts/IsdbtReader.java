/*
 * Passes a transport stream's ISDB-T payload to a text track as "application/isdbt", one sample
 * per PES packet. createTracks must run first, because it sets output. For each packet,
 * packetStarted records the timestamp and resets the byte count, consume appends every remaining
 * byte, and packetFinished commits the sample as a key frame. seek keeps no state, so it does
 * nothing.
 */
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * Parses a continuous ISDBT byte stream and extracts individual ISDBT samples.
 */
public class IsdbtReader implements ElementaryStreamReader {
    private TrackOutput output;
    private long sampleTimeUs;
    private int sampleBytesWritten;

    public void seek() {
    }

    public void createTracks(final ExtractorOutput extractorOutput, final TsPayloadReader.TrackIdGenerator idGenerator) {
        idGenerator.generateNewId();
        output = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_TEXT);
        output.format(new Format.Builder().setId(idGenerator.getFormatId()).setSampleMimeType("application/isdbt").build());
    }

    public void packetStarted(long pesTimeUs, @TsPayloadReader.Flags int flags) {
        sampleTimeUs = pesTimeUs;
        sampleBytesWritten = 0;
    }

    public void packetFinished() {
        // Offset 0 means the sample ends at the last byte written; no encryption data.
        output.sampleMetadata(sampleTimeUs, C.BUFFER_FLAG_KEY_FRAME, sampleBytesWritten, 0, null);
    }

    @Override
    public void consume(ParsableByteArray data) {
        // Bytes accumulate across calls: consuming 100 and then 84 gives a 184-byte sample.
        int bytesLeft = data.bytesLeft();

        output.sampleData(data,bytesLeft);
        sampleBytesWritten += bytesLeft;
    }
}
