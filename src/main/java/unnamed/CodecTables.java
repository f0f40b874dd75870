package unnamed;

// PLACEHOLDER: replaced by the codec work.
final class CodecTables {
    static final short[] coefA = new short[8], coefB = new short[8], coefC = new short[8];
    static final short[] windowTaps = new short[11], gainTable = new short[8], shiftTable = new short[8];
}
