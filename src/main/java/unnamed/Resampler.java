package unnamed;

import java.util.Arrays;

/**
 * Changes the sample rate of a stream given block by block. The input that later output still
 * needs and the place of the next output sample are kept across calls, so consecutive blocks join
 * without a break. Low quality interpolates linearly; high quality uses a Hann-windowed sinc whose
 * cut-off follows the output rate when downsampling.
 */
final class Resampler {
    /** Zero crossings of the sinc on each side, counted at the lower rate. */
    private static final int ZEROS = 8;

    private final boolean highQuality;
    /** Input samples each side of an output sample that its filter reaches. */
    private final int width;
    private double[] buffer;
    private int count;
    /** Place of the next output sample in buffer, in input samples. */
    private double position;

    Resampler(final boolean highQuality, final double minFactor, final double maxFactor) {
        this.highQuality = highQuality;
        // Example: a minFactor of 0.5 gives a width of ceil(8 / 0.5) = 16 input samples.
        width = highQuality ? (int) Math.ceil(ZEROS / Math.min(1.0, minFactor)) : 1;
        // Silence before the first sample, so the first block gives as much output as the rest.
        // The half sample keeps output places clear of block ends that fall exactly on a sample.
        count = 2 * width - 1;
        buffer = new double[count];
        position = width - 0.5;
    }

    /**
     * Takes all inLen samples (consumed[0]) and writes the output samples they complete at
     * factor = output rate / input rate, at most outLen; returns their count. On the last block
     * the stream is ended with silence.
     */
    int process(final double factor, final double[] in, final int inOff, final int inLen, final boolean last,
            final int[] consumed, final double[] out, final int outOff, final int outLen) {
        // Leaves room for the new input plus width samples of closing silence. Doubling the size
        // keeps reallocations few.
        if (count + inLen + width > buffer.length) buffer = Arrays.copyOf(buffer, 2 * (count + inLen + width));
        System.arraycopy(in, inOff, buffer, count, inLen);
        count += inLen;
        if (last) {
            // The width zeros let full-width filters still reach the last input samples.
            Arrays.fill(buffer, count, count + width, 0.0);
            count += width;
        }
        consumed[0] = inLen;
        // Downsampling lowers the cut-off and the gain together; factor 0.5 halves both.
        double scale = highQuality ? Math.min(1.0, factor) : 1.0;
        int n = 0;
        // An output sample reads up to index (int) position + width, so the loop stops when that
        // sample is not yet buffered.
        while (n < outLen && (int) position + width < count) {
            double sum = 0.0;
            for (int i = (int) position - width + 1; i <= (int) position + width; i++) {
                sum += buffer[i] * kernel(position - i, scale);
            }
            out[outOff + n++] = sum;
            // Each step is the number of input samples per output sample; a factor of 2 steps by
            // 0.5.
            position += 1.0 / factor;
        }
        // Drop what the next output sample no longer needs.
        int drop = Math.min((int) position - width + 1, count);
        // Example: width 8 and position 20.5 drop 13 samples and leave position at 7.5, so the
        // next filter starts reading at index 0.
        System.arraycopy(buffer, drop, buffer, 0, count - drop);
        count -= drop;
        position -= drop;
        return n;
    }

    /** Weight of the input sample at distance d from the output place. */
    private double kernel(final double d, final double scale) {
        // This is a triangle that is 1 at the output place and 0 one sample away; with width 1
        // only the two neighbours are read.
        if (!highQuality) return 1.0 - Math.abs(d);
        double x = Math.PI * d * scale;
        // At x == 0 the sinc's limit, scale, is used. The Hann factor reaches zero at distance
        // width.
        return (x == 0.0 ? scale : scale * Math.sin(x) / x) * (0.5 + 0.5 * Math.cos(Math.PI * d / width));
    }

    /** 16-bit little-endian samples to doubles. */
    static void bytesToSamples(final byte[] bytes, final int len, final double[] samples) {
        // An odd len leaves its last byte unread.
        for (int i = 0; i < len / 2; i++) samples[i] = (short) (bytes[2 * i] & 0xFF | bytes[2 * i + 1] << 8);
    }

    /** Doubles to 16-bit little-endian samples, rounded and clipped. */
    static void samplesToBytes(final double[] samples, final int count, final byte[] bytes) {
        for (int i = 0; i < count; i++) {
            // Clipping before rounding keeps the value within 16 bits.
            int s = (int) Math.round(Math.max(-32768.0, Math.min(32767.0, samples[i])));
            bytes[2 * i] = (byte) s;
            bytes[2 * i + 1] = (byte) (s >> 8);
        }
    }
}
