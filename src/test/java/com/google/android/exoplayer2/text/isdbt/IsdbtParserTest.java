/*
 * Tests IsdbtParser on hand-built caption packets. packet wraps one data unit carrying the given
 * statement bytes in a PES payload, and text extracts the single resulting cue's text. One test
 * checks which statement bytes become text. The other checks what packets with group id 0 return
 * before and after reset.
 */
package com.google.android.exoplayer2.text.isdbt;

import com.google.android.exoplayer2.text.Cue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IsdbtParserTest {

    /** One caption PES packet: synchronized PES header, data group, caption data with one statement body unit. */
    public static byte[] packet(int groupId, int... statement) {
        // A unit is a 0x1F byte, a 0x20 byte and a 24-bit big-endian length, then the bytes; write
        // keeps only the low 8 bits of each int.
        final ByteArrayOutputStream units = new ByteArrayOutputStream();
        units.write(0x1F);
        units.write(0x20);
        units.write(statement.length >> 16);
        units.write(statement.length >> 8);
        units.write(statement.length);
        for (int b : statement) {
            units.write(b);
        }
        final int unitsLength = units.size();
        // The 1 and 3 count the 0x00 byte and the three length bytes written before the units:
        // three statement bytes give 8 unit bytes and a size of 12.
        final int groupSize = 1 + 3 + unitsLength;
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // groupId goes into the fourth byte shifted left 2, and write keeps only its low byte, so
        // 0x21 becomes 0x84.
        for (int b : new int[] {0x80, 0xFF, 0xF0, groupId << 2, 0, 0, groupSize >> 8, groupSize & 0xFF, 0x00,
                unitsLength >> 16, (unitsLength >> 8) & 0xFF, unitsLength & 0xFF}) {
            packet.write(b);
        }
        packet.write(units.toByteArray(), 0, unitsLength);
        packet.write(new byte[] {0x12, 0x34}, 0, 2); // CRC_16, not read
        return packet.toByteArray();
    }

    private static String text(List<Cue> cues) {
        // Fails the test unless exactly one cue came out.
        assertEquals(1, cues.size());
        return cues.get(0).text.toString();
    }

    @Test
    public void statementBecomesCueTextWithAccentsAndLineBreak() {
        final byte[] data = packet(1,
                0x1B, 0x28, 0x4A, 0x0C,                     // designation, clear screen
                0x90, 0x47, 'O', 'l', 0xE1, ' ', 0x9D, 0x01, 0x02,  // COL, "Olá ", TIME
                0x0D,                                       // APR: new line
                0x9B, '1', '0', ';', '2', '0', 0x20, 0x61,  // CSI ACPS: position set
                'a', 0xE7, 0xE3, 'o', 0x19, 0x41, '!', 0x1D, 0x21, 0x89);  // "ação", SS2 'Á', '!', SS3 one char, MSZ
        // Per the expected text, the space before the new line, the control sequences and the
        // single-shift-3 character add nothing, while the single-shift-2 byte gives Á.
        assertEquals("Olá\nação\u00c1!", text(new IsdbtParser().decode(data, data.length)));
    }

    @Test
    public void managementKeepsTheLastStatementUntilReset() {
        final IsdbtParser parser = new IsdbtParser();
        final byte[] statement = packet(1, 'B', 'o', 'm');
        final byte[] management = packet(0, 'x');
        parser.decode(statement, statement.length);
        // The group-0 packet yields the previous statement's text again.
        assertEquals("Bom", text(parser.decode(management, management.length)));
        final byte[] other = packet(0x21, 'D', 'i', 'a');
        assertEquals("Dia", text(parser.decode(other, other.length)));
        parser.reset();
        // After reset, the same packet yields no cue.
        assertTrue(parser.decode(management, management.length).isEmpty());
    }
}
