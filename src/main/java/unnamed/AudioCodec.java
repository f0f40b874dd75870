/*
 * Converts between raw PCM byte buffers and coded bytes, one buffer per call. For codes 2 to 4,
 * encode and decode hand the buffer to G726Coder; otherwise they run their own frame loops, using
 * ulaw and linear for u-law and the nested Gsm coder with pack and unpack for GSM. Coder state
 * lives in static fields: one encoding stream and one decoding stream for the whole class, each
 * rebuilt whenever a call names a vocoder other than the last one. Only whole frames are coded,
 * and trailing bytes are neither coded nor kept for the next call.
 */
package unnamed;

/**
 * The five vocoders: 1 GSM 06.10 full rate, 2/3/4 G.726 ADPCM at 16/24/32 kbit/s, 5 G.711 u-law,
 * on 16-bit little-endian 8 kHz mono PCM in frames of 160 samples. Encoder and decoder each keep
 * their own state between calls and start afresh when the vocoder changes.
 */
final class AudioCodec {
    /**
     * Both start at 0, so the first call with any vocoder from 1 to 5 builds fresh coders.
     */
    private static int encoderVocoder, decoderVocoder;
    private static Gsm encoderGsm, decoderGsm;
    /**
     * Null unless the current vocoder is 2, 3 or 4, in which case it handles the whole buffer.
     */
    private static G726Coder encoderG726, decoderG726;

    /** Codes the whole frames of pcm[off..off+len) into out; returns the bytes written. */
    static int encode(final int vocoder, final byte[] pcm, int off, final int len, final byte[] out, final int outOff) {
        // A change of vocoder discards the old history; a Gsm is built for every code but is used
        // only for code 1.
        if (vocoder != encoderVocoder) {
            encoderVocoder = vocoder;
            encoderGsm = new Gsm();
            encoderG726 = vocoder >= 2 && vocoder <= 4 ? new G726Coder(vocoder) : null;
        }
        if (encoderG726 != null) {
            return encoderG726.encode(pcm, off, len, out, outOff);
        }
        final short[] s = new short[160], p = new short[76];
        int n = outOff;
        // Steps 320 bytes (160 samples) at a time; e.g. len 700 gives end = off + 640, which is
        // two frames, and the last 60 bytes are dropped.
        for (final int end = off + len / 320 * 320; off < end; off += 320) {
            for (int i = 0; i < 160; i++) {
                // Little-endian: the low byte is masked and the high byte is sign-extended by the
                // shift, so the bytes 0x18, 0xFC give -1000.
                s[i] = (short) (pcm[off + 2 * i] & 0xff | pcm[off + 2 * i + 1] << 8);
            }
            // u-law writes 160 bytes per frame, GSM writes 33, and any other code writes nothing,
            // so the result is 0.
            if (vocoder == 5) {
                for (int i = 0; i < 160; i++) {
                    out[n++] = ulaw(s[i]);
                }
            } else if (vocoder == 1) {
                encoderGsm.encode(s, p);
                n = pack(p, out, n);
            }
        }
        return n - outOff;
    }

    /** Decodes the whole coded frames of in[off..off+len) into pcm; returns the PCM bytes written. */
    static int decode(final int vocoder, final byte[] in, int off, final int len, final byte[] pcm, final int pcmOff) {
        if (vocoder != decoderVocoder) {
            decoderVocoder = vocoder;
            decoderGsm = new Gsm();
            decoderG726 = vocoder >= 2 && vocoder <= 4 ? new G726Coder(vocoder) : null;
        }
        if (decoderG726 != null) {
            return decoderG726.decode(in, off, len, pcm, pcmOff);
        }
        if (vocoder != 1 && vocoder != 5) {
            return 0;
        }
        // Coded frame size is 33 bytes for GSM (a 4-bit signature plus 260 parameter bits) or 160
        // for u-law; each frame becomes 320 PCM bytes.
        final int size = vocoder == 1 ? 33 : 160;
        final short[] s = new short[160], p = new short[76];
        int n = pcmOff;
        for (final int end = off + len / size * size; off < end; off += size) {
            // The vocoder test makes this loop run for u-law only.
            for (int i = 0; i < 160 && vocoder == 5; i++) {
                s[i] = linear(in[off + i]);
            }
            if (vocoder == 1) {
                unpack(in, off, p);
                decoderGsm.decode(p, s);
            }
            for (int i = 0; i < 160; i++) {
                // Low byte first, mirroring how encode reads samples.
                pcm[n++] = (byte) s[i];
                pcm[n++] = (byte) (s[i] >> 8);
            }
        }
        return n - pcmOff;
    }

    /** G.711 u-law of a 16-bit sample. */
    private static byte ulaw(final short sample) {
        final int sign = sample < 0 ? 0x80 : 0;
        // The magnitude is clipped to 32635 so that adding the 0x84 bias gives at most 32767.
        int s = Math.min(sign != 0 ? -sample : sample, 32635) + 0x84;
        // Shifts until bit 14 is set, one exponent step per shift; e.g. 1000 + 0x84 = 1132 needs
        // four shifts, giving exponent 3 and mantissa (0x46C0 >> 10) & 0x0f = 1, so the code is
        // ~0x31 = 0xCE.
        int exp = 7;
        while (exp > 0 && (s & 0x4000) == 0) {
            s <<= 1;
            exp--;
        }
        return (byte) ~(sign | exp << 4 | (s >> 10) & 0x0f);
    }

    /** The 16-bit sample of a G.711 u-law byte. */
    private static short linear(final byte code) {
        final int u = ~code & 0xff;
        // Rebuilds the biased magnitude from mantissa and exponent; e.g. 0xCE gives u = 0x31 and t
        // = (8 + 132) << 3 = 1120, so the sample is 988, while 0xFF gives 0.
        final int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }

    /** Bits of GSM parameter i: LARc 6,6,5,5,4,4,3,3, then a subframe's Nc 7, bc 2, Mc 2, xmaxc 6, 13 xMc 3. */
    private static int width(final int i) {
        // j is the position inside a 17-parameter subframe block; e.g. i = 11 gives j = 3, xmaxc,
        // which has 6 bits.
        final int j = (i - 8) % 17;
        return i < 8 ? 6 - i / 2 : j == 0 ? 7 : j < 3 ? 2 : j == 3 ? 6 : 3;
    }

    /** Writes the 0xD signature and the 76 parameters, most significant bit first; returns the next offset. */
    private static int pack(final short[] p, final byte[] out, int n) {
        // The signature fills the top nibble of the first byte. The widths total 260 bits, so a
        // frame is exactly 264 bits (33 bytes) and count ends at 0.
        int bits = 0xD;
        int count = 4;
        for (int i = 0; i < 76; i++) {
            // Each parameter must be non-negative and fit its width. High bits that shift out of
            // the int do no harm, since at most 14 pending bits are read.
            bits = bits << width(i) | p[i];
            for (count += width(i); count >= 8; count -= 8) {
                // Emits the oldest 8 pending bits; the byte cast drops everything above them.
                out[n++] = (byte) (bits >> count - 8);
            }
        }
        return n;
    }

    /** Reads the 76 parameters that follow the signature of the frame at in[off]. */
    private static void unpack(final byte[] in, final int off, final short[] p) {
        // Skips the 4-bit signature without checking it; pos counts bits from the start of in.
        int pos = off * 8 + 4;
        for (int i = 0; i < 76; i++) {
            int v = 0;
            for (int w = width(i); w > 0; w--, pos++) {
                // Takes bit pos, counting each byte's bits from the most significant, and appends
                // it to v.
                v = v << 1 | in[pos >> 3] >> 7 - (pos & 7) & 1;
            }
            p[i] = (short) v;
        }
    }

    /**
     * GSM 06.10 full rate coder of one direction. The parameters of a frame are LARc[0..7], then
     * for each subframe k at 8 + 17 * k: Nc, bc, Mc, xmaxc, xMc[0..12].
     */
    private static final class Gsm {
        /**
         * Each Gsm serves one direction: encode reaches this state through analyze and decode
         * through synthesize.
         */
        private final SynthState state = new SynthState();
        /** Encoder: offset compensation and preemphasis memory, dp[-120..159], e[-5..44]. */
        private short z1, mp;
        private int lz2;
        /**
         * 120 past samples cover the longest lag, 120; e keeps 5 spare slots on each side of a
         * subframe.
         */
        private final short[] dp = new short[280], e = new short[50];
        /** Decoder: drp[-120..39], the last valid lag and the deemphasis memory. */
        private final short[] drp = new short[160];
        /**
         * Starts at the shortest lag, 40.
         */
        private short nrp = 40, msr;

        /** Codes the 160 samples of s (overwritten) into the parameters p (section 4.2). */
        void encode(final short[] s, final short[] p) {
            for (int k = 0; k < 160; k++) {
                // downscaling, offset compensation and preemphasis
                final short so = (short) (s[k] >> 3 << 2);
                // Offset compensation splits the 32-bit memory lz2 into msp and its low 15 bits
                // for the Q15 multiply by 32735.
                final short s1 = (short) (so - z1);
                z1 = so;
                final short msp = (short) (lz2 >> 15);
                final int ls2 = (s1 << 15) + FixedPointMath.multiplyRounded((short) (lz2 - (msp << 15)), (short) 32735);
                lz2 = FixedPointMath.addLong(msp * 32735, ls2);
                // Must use mp from the previous sample, so it is taken before mp is updated.
                final short previous = FixedPointMath.multiplyRounded(mp, (short) -28180);
                mp = (short) (FixedPointMath.addLong(lz2, 16384) >> 15);
                s[k] = FixedPointMath.add(mp, previous);
            }
            lpcAnalysis(s, p);
            LpcSynthesizer.analyze(state, p, s);
            for (int k = 0; k < 4; k++) {
                // b indexes this subframe's 17 parameters and d its place in dp after the 120 past
                // samples; e.g. subframe 2 has b = 42 and d = 200.
                final int b = 8 + 17 * k;
                final int d = 120 + 40 * k;
                ltpParameters(s, 40 * k, d, p, b);
                // long-term analysis filtering; dp[d..d+39] holds the prediction until updated
                for (int i = 0; i < 40; i++) {
                    // Nc is at least 40, so d + i - Nc always points before this subframe, at
                    // values already final.
                    dp[d + i] = FixedPointMath.multiplyRounded(CodecTables.gains[p[b + 1]], dp[d + i - p[b]]);
                    e[5 + i] = FixedPointMath.subtract(s[40 * k + i], dp[d + i]);
                }
                final IntRef xmaxc = new IntRef();
                final IntRef mc = new IntRef();
                SpectrumDecoder.encodeSubframe(e, 5, xmaxc, mc, p, b + 4);
                p[b + 2] = mc.value;
                p[b + 3] = xmaxc.value;
                // The sum of the prediction and e, as encodeSubframe leaves it, is what later lag
                // searches read.
                for (int i = 0; i < 40; i++) {
                    dp[d + i] = FixedPointMath.add(e[5 + i], dp[d + i]);
                }
            }
            // The last 120 samples become the past for the next frame.
            System.arraycopy(dp, 160, dp, 0, 120);
        }

        /** Autocorrelation, Schur recursion, LAR transformation and coding into larc[0..7] (4.2.4-4.2.7). */
        private static void lpcAnalysis(final short[] s, final short[] larc) {
            short smax = 0;
            for (int k = 0; k < 160; k++) {
                smax = (short) Math.max(smax, FixedPointMath.abs(s[k]));
            }
            // A silent frame is not scaled; otherwise a positive scalauto shrinks s before the
            // nine 32-bit correlation sums are taken.
            final int scalauto = smax == 0 ? 0 : 4 - FixedPointMath.norm(smax << 16);
            for (int k = 0; k < 160 && scalauto > 0; k++) {
                // 16384 >> (scalauto - 1) is 2^(15 - scalauto), so for scalauto 2 the factor is
                // 8192, a quarter.
                s[k] = FixedPointMath.multiplyRounded(s[k], (short) (16384 >> scalauto - 1));
            }
            final int[] acf = new int[9];
            for (int k = 0; k < 9; k++) {
                for (int i = k; i < 160; i++) {
                    acf[k] += s[i] * s[i - k];
                }
                acf[k] <<= 1;
            }
            for (int k = 0; k < 160 && scalauto > 0; k++) {
                // Restores the scale; the bits lost to rounding stay zero.
                s[k] <<= scalauto;
            }
            final short[] r = new short[8];
            // With acf[0] zero, every reflection coefficient stays 0.
            if (acf[0] != 0) {
                final short[] pp = new short[9], kk = new short[9];
                for (int i = 0; i < 9; i++) {
                    pp[i] = kk[i] = (short) (acf[i] << FixedPointMath.norm(acf[0]) >> 16);
                }
                // Stops once |pp[1]| exceeds pp[0], leaving the remaining coefficients at 0.
                for (int n = 0; n < 8 && pp[0] >= FixedPointMath.abs(pp[1]); n++) {
                    r[n] = FixedPointMath.divide(FixedPointMath.abs(pp[1]), pp[0]);
                    if (pp[1] > 0) {
                        r[n] = (short) -r[n];
                    }
                    pp[0] = FixedPointMath.add(pp[0], FixedPointMath.multiplyRounded(pp[1], r[n]));
                    for (int m = 1; m < 8 - n; m++) {
                        pp[m] = FixedPointMath.add(pp[m + 1], FixedPointMath.multiplyRounded(kk[m], r[n]));
                        kk[m] = FixedPointMath.add(kk[m], FixedPointMath.multiplyRounded(pp[m + 1], r[n]));
                    }
                }
            }
            for (int i = 0; i < 8; i++) {
                int t = FixedPointMath.abs(r[i]);
                // Piecewise: below 22118 the value is halved, below 31130 it is reduced by 11059,
                // and otherwise it is reduced by 26112 and quadrupled; the sign is put back next.
                t = t < 22118 ? t >> 1 : t < 31130 ? t - 11059 : (t - 26112) << 2;
                t = FixedPointMath.multiply(CodecTables.larFactor[i], (short) (r[i] < 0 ? -t : t));
                t = FixedPointMath.add(FixedPointMath.add((short) t, CodecTables.larOffset[i]), (short) 256) >> 9;
                final int mic = CodecTables.larMinimum[i];
                // Clamps to mic..-mic - 1 and shifts the range to start at 0; e.g. a minimum of
                // -32 gives codes 0 to 63, which is six bits.
                larc[i] = (short) (t > -mic - 1 ? -2 * mic - 1 : t < mic ? 0 : t - mic);
            }
        }

        /** LTP lag p[b] and coded gain p[b + 1] of the subframe d[off..off+39], whose past is dp[..dpo) (4.2.11). */
        private void ltpParameters(final short[] d, final int off, final int dpo, final short[] p, final int b) {
            short dmax = 0;
            for (int k = 0; k < 40; k++) {
                dmax = (short) Math.max(dmax, FixedPointMath.abs(d[off + k]));
            }
            final int t = dmax == 0 ? 0 : FixedPointMath.norm(dmax << 16);
            // A zero subframe gives t = 0 and so the largest scal, 6.
            final int scal = t > 6 ? 0 : 6 - t;
            int lmax = 0;
            p[b] = 40;
            // Only a strictly larger sum replaces the best, so ties keep the shorter lag, and if
            // no sum is positive the lag stays 40.
            for (int lambda = 40; lambda <= 120; lambda++) {
                int sum = 0;
                for (int k = 0; k < 40; k++) {
                    // Never below index 0, since dpo is at least 120 and lambda at most 120.
                    sum += (d[off + k] >> scal) * dp[dpo + k - lambda];
                }
                if (sum > lmax) {
                    p[b] = (short) lambda;
                    lmax = sum;
                }
            }
            lmax = lmax << 1 >> 6 - scal;
            int power = 0;
            for (int k = 0; k < 40; k++) {
                final int v = dp[dpo + k - p[b]] >> 3;
                power += v * v;
            }
            power <<= 1;
            short bc = 3;
            // No positive correlation gives code 0, and lmax at or above power keeps 3; otherwise
            // bc climbs while rr exceeds ss times the next level.
            if (lmax <= 0) {
                bc = 0;
            } else if (lmax < power) {
                final int n = FixedPointMath.norm(power);
                final short rr = (short) (lmax << n >> 16);
                final short ss = (short) (power << n >> 16);
                for (bc = 0; bc < 3 && rr > FixedPointMath.multiply(ss, CodecTables.gainLevels[bc]); bc++) {
                }
            }
            p[b + 1] = bc;
        }

        /** Decodes the parameters p into 160 samples s (section 4.3). */
        void decode(final short[] p, final short[] s) {
            final short[] erp = new short[40], wt = new short[160];
            for (int k = 0; k < 4; k++) {
                final int b = 8 + 17 * k;
                SpectrumDecoder.decodeSubframe(p[b + 3], p[b + 2], p, b + 4, erp);
                // long-term synthesis filtering
                nrp = p[b] < 40 || p[b] > 120 ? nrp : p[b];
                for (int i = 0; i < 40; i++) {
                    drp[120 + i] = FixedPointMath.add(erp[i],
                            FixedPointMath.multiplyRounded(CodecTables.gains[p[b + 1]], drp[120 + i - nrp]));
                }
                System.arraycopy(drp, 120, wt, 40 * k, 40);
                // Slides the history by one subframe, keeping the latest 120 samples.
                System.arraycopy(drp, 40, drp, 0, 120);
            }
            LpcSynthesizer.synthesize(state, p, wt, s);
            for (int k = 0; k < 160; k++) {
                // deemphasis, upscaling and truncation
                msr = FixedPointMath.add(s[k], FixedPointMath.multiplyRounded(msr, (short) 28180));
                // The mask clears the low three bits before the cast back to short.
                s[k] = (short) (FixedPointMath.add(msr, msr) & 0xfff8);
            }
        }
    }

    private AudioCodec() {
    }
}
