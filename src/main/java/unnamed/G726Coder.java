package unnamed;

// PLACEHOLDER: replaced by the G.726 work.
final class G726Coder {
    G726Coder(int bitsPerSample) {
    }

    int encode(byte[] pcm, int off, int len, byte[] out, int outOff) {
        return 0;
    }

    int decode(byte[] in, int off, int len, byte[] pcm, int pcmOff) {
        return 0;
    }
}
