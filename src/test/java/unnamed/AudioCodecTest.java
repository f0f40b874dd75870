/*
 * Runs a synthetic tone through AudioCodec.encode and decode. Two vocoder numbers must round-trip
 * one second of tone above a set signal-to-noise ratio. Switching vocoders must not carry state
 * from one into the next.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AudioCodecTest {
    /** A 440 Hz tone, 16-bit little-endian 8 kHz. */
    private static byte[] tone(final int samples) {
        final byte[] pcm = new byte[2 * samples];
        for (int i = 0; i < samples; i++) {
            final int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** SNR in dB of one second of tone through the vocoder, after its first five frames. */
    private static double roundTripSnr(final int vocoder, final int frameSize) {
        final byte[] pcm = tone(8000), coded = new byte[8000], out = new byte[16000];
        // One second is 8000 samples, or 50 frames of 160; vocoder 1 codes a frame in 33 bytes
        // (1650 in all), vocoder 5 in 160 (8000).
        assertEquals(50 * frameSize, AudioCodec.encode(vocoder, pcm, 0, pcm.length, coded, 0));
        assertEquals(16000, AudioCodec.decode(vocoder, coded, 0, 50 * frameSize, out, 0));
        double signal = 0, noise = 0;
        // Starts at byte 1600, which is sample 800, so the first five frames are skipped.
        for (int i = 1600; i < 16000; i += 2) {
            // The low byte is masked and the high byte sign-extended; the cast keeps the 16-bit
            // sign.
            final int x = (short) (pcm[i] & 0xff | pcm[i + 1] << 8), y = (short) (out[i] & 0xff | out[i + 1] << 8);
            signal += (double) x * x;
            noise += (double) (x - y) * (x - y);
        }
        return 10 * Math.log10(signal / noise);
    }

    @Test
    void gsmRoundTripFollowsTone() {
        assertTrue(roundTripSnr(1, 33) > 20);
    }

    @Test
    void ulawRoundTripFollowsTone() {
        assertTrue(roundTripSnr(5, 160) > 30);
    }

    @Test
    void vocoderChangeStartsAfresh() {
        // 1650 samples make ten whole frames with 50 left over, so 3300 bytes encode to 330 and
        // decode to 3200.
        final byte[] pcm = tone(1650), scratch = new byte[1600], first = new byte[330], again = new byte[330];
        final byte[] firstPcm = new byte[3200], againPcm = new byte[3200];
        AudioCodec.encode(5, pcm, 0, 3200, scratch, 0);
        AudioCodec.decode(5, scratch, 0, 1600, firstPcm, 0);
        assertEquals(330, AudioCodec.encode(1, pcm, 0, 3300, first, 0));
        assertEquals(3200, AudioCodec.decode(1, first, 0, 330, firstPcm, 0));
        // Running vocoder 5 again before vocoder 1 must give the same bytes and PCM as the first
        // time.
        AudioCodec.encode(5, pcm, 0, 3200, scratch, 0);
        AudioCodec.decode(5, scratch, 0, 1600, againPcm, 0);
        AudioCodec.encode(1, pcm, 0, 3300, again, 0);
        AudioCodec.decode(1, first, 0, 330, againPcm, 0);
        assertArrayEquals(first, again);
        assertArrayEquals(firstPcm, againPcm);
        // Each 33-byte frame must carry 0xD in its high nibble.
        for (int i = 0; i < 330; i += 33) {
            assertEquals(0xD, first[i] >> 4 & 0xf);
        }
    }
}
