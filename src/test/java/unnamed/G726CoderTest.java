/*
 * Tests vocoders 2 to 4 of AudioCodec: a 1 kHz tone must survive vocoder 4, and each vocoder must
 * code only whole frames.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class G726CoderTest {
    /** A 1 kHz tone, 16-bit little-endian at 8 kHz. */
    private static byte[] tone(final int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            // pi * i / 4 repeats every 8 samples, which is 1 kHz at 8 kHz.
            short s = (short) (8000 * Math.sin(Math.PI * i / 4));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    void roundTripAt32kFollowsTheTone() {
        byte[] pcm = tone(6400);
        byte[] coded = new byte[1600];
        byte[] back = new byte[6400];
        // 3200 samples into 1600 bytes is 4 bits a sample.
        assertEquals(1600, AudioCodec.encode(4, pcm, 0, 6400, coded, 0));
        assertEquals(6400, AudioCodec.decode(4, coded, 0, 1600, back, 0));
        double signal = 0;
        double noise = 0;
        // Compares only samples 1600 to 3199; a signal over 300 times the noise is about 24.8 dB.
        for (int i = 1600; i < 3200; i++) {
            int s = pcm[2 * i] & 0xFF | pcm[2 * i + 1] << 8;
            int d = s - (back[2 * i] & 0xFF | back[2 * i + 1] << 8);
            signal += s * s;
            noise += d * d;
        }
        assertTrue(signal > 300 * noise);
    }

    @Test
    void ratesCodeWholeFramesTo40And60And80Bytes() {
        for (int v = 2; v <= 4; v++) {
            byte[] coded = new byte[160];
            // Only the two whole frames are coded.
            assertEquals(40 * v, AudioCodec.encode(v, tone(700), 0, 700, coded, 0));
            assertEquals(640, AudioCodec.decode(v, coded, 0, 40 * v + 10, new byte[700], 0));
        }
    }
}
