package unnamed;

// PLACEHOLDER: replaced by the codec work.
final class AudioCodec {
    static int encode(int vocoder, byte[] pcm, int off, int len, byte[] out, int outOff) {
        return 0;
    }

    static int decode(int vocoder, byte[] in, int off, int len, byte[] pcm, int pcmOff) {
        return 0;
    }
}
