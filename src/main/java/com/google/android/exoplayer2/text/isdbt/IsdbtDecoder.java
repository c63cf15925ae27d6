/*
 * Turns ISDB-T subtitle samples into subtitles by passing each one to a single parser that is kept
 * across calls.
 */
package com.google.android.exoplayer2.text.isdbt;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;

public class IsdbtDecoder extends SimpleSubtitleDecoder {

  private final IsdbtParser parser;

  public IsdbtDecoder() {
    super("IsdbtDecoder");
    parser = new IsdbtParser();
  }

  @Override
  protected IsdbtSubtitle decode(byte[] data, int size, boolean reset) {
    // Resetting before decoding means this sample is parsed from a cleared parser.
    if (reset) {
      parser.reset();
    }
    return new IsdbtSubtitle(parser.decode(data, size));
  }
}
