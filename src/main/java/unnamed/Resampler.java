package unnamed;

// PLACEHOLDER: replaced by the resampler work.
final class Resampler {
    Resampler(boolean highQuality, double minFactor, double maxFactor) {
    }

    int process(double factor, double[] in, int inOff, int inLen, boolean last, int[] consumed,
            double[] out, int outOff, int outLen) {
        return 0;
    }

    static void bytesToSamples(byte[] bytes, int len, double[] samples) {
    }

    static void samplesToBytes(double[] samples, int count, byte[] bytes) {
    }
}
