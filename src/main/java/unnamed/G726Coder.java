package unnamed;

import java.util.Arrays;

/**
 * ITU-T G.726 ADPCM at 16, 24 or 32 kbit/s (2, 3 or 4 bits a sample) for 16-bit little-endian
 * 8 kHz mono PCM, 160 samples a frame. The codewords are packed as RFC 3551 gives for
 * G726-16/24/32: the first codeword in the least significant bits of the first octet. An instance
 * holds one encoder's or one decoder's state between calls. Block names are the recommendation's.
 */
final class G726Coder {
    /*
     * Per rate (bits - 2), by quantizer magnitude: decision levels of log2|D| - y, reconstruction
     * levels of log2|DQ| - y, scale factor multipliers W and speed control values F.
     */
    private static final int[][] LEVELS = {{261}, {8, 218, 331}, {-124, 80, 178, 246, 300, 349, 400}};
    private static final int[][] DQLN = {{116, 365}, {-2048, 135, 273, 373},
        {-2048, 4, 135, 213, 273, 323, 373, 425}};
    /**
     * A level of -2048 stays negative after y >> 2 (at most 1280) is added, so ANTILOG turns it
     * into a zero magnitude.
     */
    private static final int[][] W = {{-22, 439}, {-4, 30, 137, 582}, {-12, 18, 41, 64, 112, 198, 355, 1122}};
    private static final int[][] F = {{0, 7}, {0, 1, 2, 7}, {0, 0, 0, 1, 1, 1, 3, 7}};

    private final int bits;
    /**
     * Both start at the smallest scale factor. yl holds yu scaled by 64: 544 * 64 = 34816.
     */
    private int yl = 34816;
    private int yu = 544;
    private int dms;
    private int dml;
    private int ap;
    private boolean td;
    private final int[] a = new int[2];
    private final int[] b = new int[6];
    private final int[] pk = new int[2];
    /** Past quantized differences and reconstructed samples in the 11-bit float form. */
    private final int[] dq = {32, 32, 32, 32, 32, 32};
    /**
     * 32 is toFloat's form of zero, so both histories start at zero.
     */
    private final int[] sr = {32, 32};
    /** Signal estimate, its zero-section part and the scale factor for the current sample. */
    private int se;
    private int sez;
    private int y;

    G726Coder(final int bitsPerSample) {
        bits = bitsPerSample;
    }

    /** Codes the whole 320-byte frames in len; returns the coded bytes written. */
    int encode(final byte[] pcm, final int off, final int len, final byte[] out, final int outOff) {
        int o = outOff;
        int acc = 0;
        int have = 0;
        // Only whole frames are coded, and a trailing partial frame is ignored. 160 codewords take
        // 20 * bits bytes, so every frame ends on a byte boundary and acc is empty afterwards.
        for (int k = 0; k < len / 320 * 160; k++) {
            // 14-bit uniform PCM from 16-bit
            int sl = (pcm[off + 2 * k] & 0xFF | pcm[off + 2 * k + 1] << 8) >> 2;
            // predict must run first, because quantize and update read the se, sez and y it sets
            // for this sample.
            predict();
            int code = quantize(sl - se);
            update(code);
            // The first codeword goes into the lowest bits, as the packing requires.
            acc |= code << have;
            have += bits;
            if (have >= 8) {
                out[o++] = (byte) acc;
                acc >>= 8;
                have -= 8;
            }
        }
        return o - outOff;
    }

    /** Decodes the whole coded frames (20 * bits bytes each) in len; returns the PCM bytes written. */
    int decode(final byte[] in, final int off, final int len, final byte[] pcm, final int pcmOff) {
        int p = off;
        int o = pcmOff;
        int acc = 0;
        int have = 0;
        // A codeword is at most 4 bits, so one 8-bit refill always covers it.
        for (int k = 0; k < len / (20 * bits) * 160; k++) {
            if (have < bits) {
                acc |= (in[p++] & 0xFF) << have;
                have += 8;
            }
            predict();
            // The 14-bit sample is shifted back to 16 bits, and the clamp keeps it within the
            // short range.
            int s = Math.max(-32768, Math.min(32767, update(acc & (1 << bits) - 1) << 2));
            acc >>= bits;
            have -= bits;
            pcm[o++] = (byte) s;
            pcm[o++] = (byte) (s >> 8);
        }
        return o - pcmOff;
    }

    /** FMULT, ACCUM, MIX: the signal estimate and the scale factor for the next sample. */
    private void predict() {
        int sezi = 0;
        // Coefficients are passed at a quarter of their value, which is the form fmult takes.
        for (int i = 0; i < 6; i++) sezi += fmult(b[i] >> 2, dq[i]);
        // The recommendation's sums are 16-bit two's complement and wrap.
        sez = (short) sezi >> 1;
        se = (short) (sezi + fmult(a[0] >> 2, sr[0]) + fmult(a[1] >> 2, sr[1])) >> 1;
        int ylp = yl >> 6;
        // ap blends the fast and slow scale factors, with the weight capped at 64/64 (fully fast)
        // once ap reaches 256. ap = 128 gives a point halfway between them.
        y = ylp + (yu - ylp) * Math.min(ap >> 2, 64) / 64;
    }

    /** LOG, SUBTB, QUAN: the codeword of difference d; a positive zero level is sent as all ones. */
    private int quantize(final int d) {
        int m = Math.abs(d);
        // The log form is 128 times log2 m. For m = 96, exp is 6 and the fraction is 64, giving
        // 832 (6.5 * 128) before y >> 2 is subtracted.
        int exp = 32 - Integer.numberOfLeadingZeros(m >> 1);
        int dln = (exp << 7) + ((m << 7) >> exp & 0x7F) - (y >> 2);
        int[] levels = LEVELS[bits - 2];
        int i = 0;
        while (i < levels.length && dln >= levels[i]) i++;
        // Negative differences count down from all ones. Example: 4 bits, d < 0 and i = 2 give
        // code 13.
        return d < 0 || i == 0 && bits > 2 ? (1 << bits) - 1 - i : i;
    }

    /**
     * Inverse quantizer, reconstruction, scale factor adaptation, adaptation speed control,
     * predictor update, tone and transition detection for one codeword; returns the 14-bit
     * reconstructed sample.
     */
    private int update(final int code) {
        // The codeword's top bit is the sign.
        boolean neg = code >> (bits - 1) != 0;
        int m = neg ? (1 << bits) - 1 - code : code;
        int r = bits - 2;
        // RECONST, ADDA, ANTILOG
        int dql = DQLN[r][m] + (y >> 2);
        // The low 7 bits become a mantissa of 128 to 255, and bits 7 to 10 set the shift. Example:
        // dql = 832 gives 192 << 7 >> 8 = 96.
        int dqm = dql < 0 ? 0 : (128 + (dql & 127)) << 7 >> (14 - (dql >> 7 & 15));
        int d = neg ? -dqm : dqm;
        // Both sums wrap to 16 bits, as the recommendation's adders do; since s - se is the
        // difference, dqsez is that difference plus sez.
        int s = (short) (se + d);
        int dqsez = (short) (s - se + sez);
        // TRANS
        int ylint = yl >> 15;
        int thr = ylint > 9 ? 31 << 10 : (32 + (yl >> 10 & 31)) << ylint;
        // A transition needs a tone flagged on the previous sample and dqm above 3/4 of the
        // threshold.
        boolean tr = td && dqm > (thr + (thr >> 1)) >> 1;
        // FUNCTW, FILTD, LIMB, FILTE
        yu = Math.max(544, Math.min(5120, y + W[r][m] + (-y >> 5)));
        // yl moves 1/64 of the way toward yu * 64, the steady state.
        yl += yu + (-yl >> 6);
        int pk0 = dqsez < 0 ? 1 : 0;
        if (tr) {
            a[0] = 0;
            a[1] = 0;
            Arrays.fill(b, 0);
        } else {
            // UPA2, LIMC, UPA1, LIMD
            int a2 = a[1] - (a[1] >> 7);
            int a1 = a[0] - (a[0] >> 8);
            // With a zero dqsez the pole coefficients only leak.
            if (dqsez != 0) {
                int fa1 = pk0 == pk[0] ? -a[0] : a[0];
                a2 = Math.max(-12288, Math.min(12288, a2 + Math.max(-256, Math.min(255, fa1 >> 5))
                    + (pk0 == pk[1] ? 128 : -128)));
                a1 += pk0 == pk[0] ? 192 : -192;
            }
            a[1] = a2;
            // The bound on a1 narrows as a2 grows: |a1| <= 15360 - a2.
            a[0] = Math.max(a2 - 15360, Math.min(15360 - a2, a1));
            // UPB
            for (int i = 0; i < 6; i++) {
                // Each b leaks by 1/256 and moves 128 up or down depending on whether this
                // sample's sign agrees with that past dq's sign.
                b[i] = (short) (b[i] - (b[i] >> 8) + (dqm == 0 ? 0 : neg == dq[i] < 0 ? 128 : -128));
            }
        }
        // DELAY, FLOATA, FLOATB
        System.arraycopy(dq, 0, dq, 1, 5);
        dq[0] = toFloat(dqm, neg);
        sr[1] = sr[0];
        sr[0] = toFloat(Math.abs(s), s < 0);
        pk[1] = pk[0];
        pk[0] = pk0;
        // TONE, FUNCTF, FILTA, FILTB, SUBTC, FILTC, TRIGA
        td = !tr && a[1] < -11776;
        int fi = F[r][m] << 9;
        dms += (fi - dms) >> 5;
        dml += ((fi << 2) - dml) >> 7;
        if (tr) {
            ap = 256;
        } else {
            // ap moves 1/16 of the way toward 512 (fast adaptation) under these conditions, and
            // otherwise 1/16 of the way toward 0.
            ap += y < 1536 || td || Math.abs((dms << 2) - dml) >= dml >> 3 ? (512 - ap) >> 4 : -ap >> 4;
        }
        return s;
    }

    /** FMULT: coefficient an (its 16-bit value >> 2) times the 11-bit float srn. */
    private static int fmult(final int an, final int srn) {
        // -an & 0x1FFF is the magnitude of a 13-bit two's-complement value.
        int mag = an > 0 ? an : -an & 0x1FFF;
        int exp = 26 - Integer.numberOfLeadingZeros(mag);
        // The mantissa is normalized to 6 bits (32 to 63). Zero uses 32, the same as the float
        // form.
        int mant = mag == 0 ? 32 : exp >= 0 ? mag >> exp : mag << -exp;
        int wexp = exp + (srn >> 6 & 15) - 13;
        // Adding 48 rounds the product before its low 4 bits are dropped.
        int wmant = (mant * (srn & 63) + 48) >> 4;
        int v = wexp >= 0 ? wmant << wexp & 0x7FFF : wmant >> -wexp;
        return (an ^ srn) < 0 ? -v : v;
    }

    /** The 11-bit float form (4-bit exponent, 6-bit mantissa) of a 15-bit magnitude, negative for a set sign. */
    private static int toFloat(final int magnitude, final boolean negative) {
        int mag = magnitude & 0x7FFF;
        int exp = 32 - Integer.numberOfLeadingZeros(mag);
        // Example: magnitude 96 gives exponent 7 and mantissa 48, so f = 7 * 64 + 48 = 496.
        int f = mag == 0 ? 32 : (exp << 6) + ((mag << 6) >> exp);
        // f is at most 1023, so subtracting 0x400 always gives a negative int, which fmult and UPB
        // read as the sign.
        return negative ? f - 0x400 : f;
    }
}
