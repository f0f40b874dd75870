/*
 * Feeds Resampler five back-to-back 0.2 s blocks of a 44.1 kHz tone. The 8 kHz output must join
 * the blocks without clicks and keep the tone's frequency.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResamplerTest {
    @Test
    void blocksOf44kToneJoinInto8kToneOfSameFrequency() {
        double ratio = 8000.0 / 44100.0;
        // 8820 * 8000 / 44100 = 1600 output samples per block.
        Resampler resampler = new Resampler(true, ratio, ratio);
        byte[] block = new byte[17640];
        double[] in = new double[8820];
        double[] out = new double[1700];
        byte[] bytes = new byte[3400];
        int[] consumed = new int[1];
        int crossings = 0;
        int last = 0;
        int sign = 1;
        for (int b = 0; b < 5; b++) {
            for (int i = 0; i < 8820; i++) {
                // The sample index runs on across blocks, so the input tone has no break at the
                // joins.
                short s = (short) (10000 * Math.sin(2 * Math.PI * 1000 * (b * 8820 + i) / 44100));
                block[2 * i] = (byte) s;
                block[2 * i + 1] = (byte) (s >> 8);
            }
            Resampler.bytesToSamples(block, block.length, in);
            int count = resampler.process(ratio, in, 0, 8820, false, consumed, out, 0, out.length);
            Resampler.samplesToBytes(out, count, bytes);
            assertEquals(1600, count);
            // Each call must take the whole block; the 1700-sample output buffer holds the 1600
            // produced.
            assertEquals(8820, consumed[0]);
            for (int i = 0; i < count; i++) {
                int s = (short) (bytes[2 * i] & 0xFF | bytes[2 * i + 1] << 8);
                // A 1 kHz tone of 10000 moves at most 7654 an 8 kHz sample; a click at a join more.
                assertTrue(Math.abs(s - last) < 7800);
                // A sign change counts only beyond ±1000, so noise near zero adds no crossings.
                if (Math.abs(s) > 1000 && (s < 0) != (sign < 0)) {
                    crossings++;
                    sign = s;
                }
                last = s;
            }
        }
        // One second of 1 kHz crosses zero 2000 times (less the filter's delay).
        assertTrue(Math.abs(crossings - 2000) <= 4, "crossings " + crossings);
    }
}
