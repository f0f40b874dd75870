package unnamed;

import javax.sound.sampled.AudioFormat;

/**
 * A capture format with the size of one 20 ms frame in samples and in bytes.
 */
final class CodecFormat {
    final AudioFormat format;
    /**
     * A 20 ms frame at 8 kHz holds 160 samples; the byte count also depends on sample size and
     * channels.
     */
    final int samplesPerFrame;
    final int bytesPerFrame;

    CodecFormat(final AudioFormat format, final int samplesPerFrame, final int bytesPerFrame) {
        this.format = format;
        this.samplesPerFrame = samplesPerFrame;
        this.bytesPerFrame = bytesPerFrame;
    }
}
