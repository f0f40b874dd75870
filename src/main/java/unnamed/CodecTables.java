package unnamed;

/**
 * The GSM 06.10 tables (section 5.2 of the specification).
 */
final class CodecTables {
    /** A, B, MIC and INVA: LAR quantization and decoding (tables 5.1 and 5.2). */
    static final short[] larFactor = {20480, 20480, 20480, 20480, 13964, 15360, 8534, 9036};
    /**
     * Each array here is indexed by LAR number minus one, so index 0 is LAR 1 and index 7 is LAR
     * 8.
     */
    static final short[] larOffset = {0, 0, 2048, -2560, 94, -1792, -341, -1144};
    static final short[] larMinimum = {-32, -32, -16, -16, -8, -8, -4, -4};
    static final short[] larInverseFactor = {13107, 13107, 13107, 13107, 19223, 17476, 31454, 29708};
    /** DLB and QLB: LTP gain decision levels and quantized gains (table 5.3). */
    static final short[] gainLevels = {6554, 16384, 26214, 32767};
    /**
     * gains[i] is the gain for code i, and gainLevels[i] is the decision level that ends code i.
     */
    static final short[] gains = {3277, 11469, 21299, 32767};
    /** H: the RPE weighting filter (table 5.4). */
    static final short[] windowTaps = {-134, -374, 0, 2054, 5741, 8192, 5741, 2054, 0, -374, -134};
    /** NRFAC and FAC: inverse and plain RPE mantissas (tables 5.5 and 5.6). */
    static final short[] inverseMantissas = {29128, 26215, 23832, 21846, 20165, 18725, 17476, 16384};
    /**
     * Both mantissa tables are indexed by the 3-bit RPE mantissa, 0 to 7.
     */
    static final short[] mantissas = {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};

    /**
     * The class holds only tables and is never instantiated.
     */
    private CodecTables() {
    }
}
