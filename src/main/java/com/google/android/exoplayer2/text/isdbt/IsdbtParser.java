package com.google.android.exoplayer2.text.isdbt;

import com.google.android.exoplayer2.text.Cue;

import java.util.Collections;
import java.util.List;

/**
 * Decodes the caption statement text of one ISDB-Tb caption PES packet (ARIB STD-B24 data group
 * with the Latin 8-bit coding of ABNT NBR 15606-1). The last statement's cues are kept until a new
 * statement or a reset, so caption management packets leave the shown text in place.
 */
public final class IsdbtParser {

  private static final int UNIT_SEPARATOR = 0x1F;
  private static final int UNIT_STATEMENT_BODY = 0x20;

  private List<Cue> cues = Collections.emptyList();

  public void reset() {
    cues = Collections.emptyList();
  }

  public List<Cue> decode(byte[] data, int size) {
    int pos = 0;
    // Synchronized PES data header: data_identifier 0x80, private_stream_id 0xFF, header length.
    if (size >= 3 && (data[0] & 0xFF) == 0x80 && (data[1] & 0xFF) == 0xFF) {
      pos = 3 + (data[2] & 0x0F);
    }
    if (pos + 5 > size) {
      return cues;
    }
    int groupId = (data[pos] & 0xFF) >> 2;
    int end = Math.min(size, pos + 5 + (((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF)));
    pos += 5;
    // Group id 0 (A) or 0x20 (B) is caption management; 1 to 8 are statements per language.
    if ((groupId & 0x0F) == 0 || pos >= end) {
      return cues;
    }
    int tmd = (data[pos++] & 0xFF) >> 6;
    if (tmd == 1 || tmd == 2) {
      pos += 5;
    }
    if (pos + 3 > end) {
      return cues;
    }
    int loopEnd = Math.min(end, pos + 3 + readInt24(data, pos));
    pos += 3;
    StringBuilder text = null;
    while (pos + 5 <= loopEnd && (data[pos] & 0xFF) == UNIT_SEPARATOR) {
      int parameter = data[pos + 1] & 0xFF;
      int unitEnd = Math.min(loopEnd, pos + 5 + readInt24(data, pos + 2));
      if (parameter == UNIT_STATEMENT_BODY) {
        if (text == null) {
          text = new StringBuilder();
        }
        decodeStatement(data, pos + 5, unitEnd, text);
      }
      pos = unitEnd;
    }
    if (text != null) {
      newLine(text);
      String caption = text.toString().trim();
      cues = caption.isEmpty()
          ? Collections.emptyList()
          : Collections.singletonList(new Cue.Builder().setText(caption).build());
    }
    return cues;
  }

  private static int readInt24(byte[] data, int pos) {
    return ((data[pos] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
  }

  /** Ends the current line: trailing spaces are dropped and empty lines are not repeated. */
  private static void newLine(StringBuilder text) {
    int length = text.length();
    while (length > 0 && text.charAt(length - 1) == ' ') {
      length--;
    }
    text.setLength(length);
    if (length > 0 && text.charAt(length - 1) != '\n') {
      text.append('\n');
    }
  }

  private static void decodeStatement(byte[] data, int pos, int end, StringBuilder text) {
    boolean singleShift2 = false;
    while (pos < end) {
      int c = data[pos++] & 0xFF;
      if (c > 0x20 && c < 0x7F) {
        // GL: Latin alphanumeric set; after SS2 the Latin extension set (as in GR).
        text.append((char) (singleShift2 ? c | 0x80 : c));
        singleShift2 = false;
      } else if (c > 0xA0) {
        // GR: Latin extension set, laid out as ISO/IEC 8859-1 (accented letters).
        text.append((char) c);
      } else if (c == 0x20 || c == 0xA0 || c == 0x09) {
        // SP, GR space and APF (one position forward)
        text.append(' ');
      } else if (c == 0x0D || c == 0x0A || c == 0x1C) {
        // APR, APD and APS (position set, two parameters) begin a new line.
        newLine(text);
        if (c == 0x1C) {
          pos += 2;
        }
      } else if (c == 0x0C) {
        // CS clears the screen.
        text.setLength(0);
      } else if (c == 0x19) {
        singleShift2 = true;
      } else if (c == 0x1D) {
        // SS3: one character of the special set, not text.
        pos++;
      } else if (c == 0x1B) {
        // ESC: designation or locking shift; intermediate bytes, then a final byte.
        while (pos < end && (data[pos] & 0xFF) >= 0x20 && (data[pos] & 0xFF) <= 0x2F) {
          pos++;
        }
        pos++;
      } else if (c == 0x9B) {
        // CSI: parameters up to the I1 byte 0x20, then the final byte. ACPS sets a new position.
        while (pos < end && data[pos] != 0x20) {
          pos++;
        }
        if (pos + 1 < end && data[pos + 1] == 0x61) {
          newLine(text);
        }
        pos += 2;
      } else if (c == 0x95 && pos < end && (data[pos] == 0x40 || data[pos] == 0x41)) {
        // MACRO definition: skipped up to MACRO 0x4F.
        while (pos + 1 < end && !((data[pos] & 0xFF) == 0x95 && data[pos + 1] == 0x4F)) {
          pos++;
        }
        pos += 2;
      } else if (c == 0x16 || c == 0x8B || c == 0x91 || c == 0x93 || c == 0x94 || c == 0x95
          || c == 0x97 || c == 0x98) {
        // PAPF, SZX, FLC, POL, WMM, MACRO, HLC and RPC take one parameter.
        pos++;
      } else if (c == 0x90 || c == 0x92) {
        // COL and CDC take one parameter, or two after 0x20.
        pos += pos < end && data[pos] == 0x20 ? 2 : 1;
      } else if (c == 0x9D) {
        // TIME takes two parameters.
        pos += 2;
      }
      // Other C0/C1 codes (colours, sizes, shifts, NUL, BEL, CAN, DEL ...) carry no text.
    }
  }
}
