package unnamed;

/**
 * State of the GSM 06.10 short-term filters: the two LAR buffers that alternate between frames,
 * the analysis filter memory and the synthesis filter memory.
 */
final class SynthState {
    final short[][] buffers = new short[2][8];
    /**
     * This is an index into buffers, so it is 0 or 1.
     */
    int bufferIndex;
    final short[] analysisMemory = new short[8];
    final short[] synthesisMemory = new short[9];
}
