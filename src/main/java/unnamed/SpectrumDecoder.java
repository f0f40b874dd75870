package unnamed;

class SpectrumDecoder {
    static void encodeSubframe(final short[] residual, final int offset, final IntRef xmaxc, final IntRef mc, final short[] output, final int index) {
        final short[] weighted = new short[40];
        final short[] selected = new short[13];
        final short[] decoded = new short[13];

        // step 1: filter the input with the window taps
        for (int k = 0; k <= 39; ++k) {
            int sum = 4096;
            for (int j = 0; j < 11; ++j) {
                sum += residual[k + j] * CodecTables.windowTaps[j];
            }
            int result = sum >> 13;
            if (result < -32768) {
                result = -32768;
            } else if (result > 32767) {
                result = 32767;
            }
            weighted[k] = (short) result;
        }

        // step 2: pick the phase of the every-third-sample grid with the most energy
        short grid = 0;
        int maxEnergy = 0;
        // Phases 0 through 3 are tried; phase 3 reads weighted[39], the last entry.
        for (int phase = 0; phase < 4; ++phase) {
            int energy = 0;
            for (int j = 0; j < 13; ++j) {
                int sample = weighted[phase + j * 3] >> 2;
                energy += sample * sample;
            }
            energy = energy << 1;
            // Strict comparison, so on a tie the earlier phase wins, and all-zero input picks
            // phase 0.
            if (energy > maxEnergy) {
                maxEnergy = energy;
                grid = (short) phase;
            }
        }
        for (int j = 0; j <= 12; ++j) {
            selected[j] = weighted[grid + j * 3];
        }
        mc.value = grid;

        // step 3: block floating point quantization of the selected values
        final IntRef exp = new IntRef();
        final IntRef mant = new IntRef();

        short peak = 0;
        for (int j = 0; j <= 12; ++j) {
            short absValue = FixedPointMath.abs(selected[j]);
            if (absValue > peak) {
                peak = absValue;
            }
        }
        exp.value = 0;

        // count the exponent up while the shifted peak stays above zero
        short shifted = (short) (peak >> 9);
        boolean done = false;
        // Counts how many of the six right shifts keep the value positive, giving an exponent in
        // 0..6.
        for (int bit = 0; bit <= 5; bit++) {
            done |= shifted <= 0;
            shifted = (short) (shifted >> 1);

            assert (exp.value <= 5);

            if (!done) {
                exp.value += 1;
            }
        }
        assert (exp.value <= 6 && exp.value >= 0);

        short peakShift = (short) (exp.value + 5);
        assert (peakShift <= 11 && peakShift >= 0);

        final short scaled = FixedPointMath.add((short) (peak >> peakShift), (short) (exp.value << 3));
        computeExponent(scaled, exp, mant);

        assert (exp.value <= 4096 && exp.value >= -4096);
        assert (mant.value >= 0 && mant.value <= 7);

        // quantize each value to an index in 0..7
        final short shift = (short) (6 - exp.value);
        final short gain = CodecTables.inverseMantissas[mant.value];
        for (int idx = 0; idx <= 12; ++idx) {
            assert (shift < 16 && shift >= 0);
            short product = FixedPointMath.multiply((short) (selected[idx] << shift), gain);
            // Adding 4 recentres the signed value to an index; dequantize asserts it lies in 0..7.
            output[idx + index] = (short) ((product >> 12) + 4);
        }

        xmaxc.value = scaled;
        dequantize(output, index, mant.value, exp.value, decoded);
        // Five leading entries are skipped in residual before the 39 padded values are written.
        padVector(mc.value, decoded, residual, 5);
    }

    static void decodeSubframe(final short xmaxc, final short mc,
                               final short[] xmc, final int offset, final short[] residual) {
        final IntRef exp = new IntRef();
        final IntRef mant = new IntRef();
        short[] amplitude = new short[13];
        computeExponent(xmaxc, exp, mant);
        dequantize(xmc, offset, mant.value, exp.value, amplitude);
        padVector(mc, amplitude, residual, 0);
    }

    private static void computeExponent(final short value, final IntRef exp, final IntRef mant) {
        short exponent = 0;

        // Values of 15 or less keep exponent at 0. Larger ones take (value>>3)-1 as the starting
        // exponent.
        if (value > 15) {
            exponent = (short) ((value >> 3) - 1);
        }

        short mantissa = (short) (value - (exponent << 3));

        final short lowestExponent = -4;
        final short highestMantissa = 7;

        // A zero remainder maps to the lowest exponent, -4, with mantissa 7.
        if (mantissa == 0) {
            exponent = lowestExponent;
            mantissa = highestMantissa;
        } else {
            // Normalizes until the value exceeds 7. Example: 3 becomes 7 then 15, exponent -2,
            // mantissa 7.
            while (mantissa <= 7) {
                mantissa = (short) ((mantissa << 1) | 1);
                exponent--;
            }

            mantissa = (short) (mantissa - 8);
        }

        assert (exponent >= lowestExponent && exponent <= 6);
        assert (mantissa >= 0 && mantissa <= 7);

        exp.value = exponent;
        mant.value = mantissa;
    }

    private static void dequantize(final short[] input, final int offset, final short mant,
                                   final short exp, final short[] output) {
        assert (mant <= 7 && mant >= 0);
        short factor = CodecTables.mantissas[mant];
        short shift = FixedPointMath.subtract((short) 6, exp);
        short rounding = FixedPointMath.shiftRight((short) 1, FixedPointMath.subtract((short) 1, shift));

        for (int i = 0; i < 13; i++) {
            assert (input[i + offset] <= 7 && input[i + offset] >= 0);
            // Maps indices 0..7 to the odd levels -7..7.
            short level = (short) ((input[i + offset] << 1) - 7);

            assert (level <= 7 && level >= -7);

            short product = FixedPointMath.multiplyRounded(factor, (short) (level << 12));
            output[i] = FixedPointMath.shiftRight(FixedPointMath.add(product, rounding), shift);
        }
    }

    /**
     * The output is always 39 values: grid zeros, then 13 values each after two zeros (the first
     * after none), then 3-grid trailing zeros.
     */
    private static void padVector(short grid, final short[] vector, final short[] output, final int offset) {
        int count = 13;
        int destinationOffset = offset;
        int index = 0;

        assert (grid >= 0 && grid <= 3);
        // leading zeros select the phase of the grid
        switch (grid) {
            case 3:
                output[destinationOffset++] = 0;
            case 2:
                output[destinationOffset++] = 0;
            case 1:
                output[destinationOffset++] = 0;
            case 0:
                index++;
                output[destinationOffset++] = vector[0];
                break;
            default:
                break;
        }

        // the remaining values, each preceded by two zeros
        count--;
        do {
            output[destinationOffset++] = 0;
            output[destinationOffset++] = 0;
            output[destinationOffset++] = vector[index++];
        } while (--count > 0);

        // trailing zeros
        while (++grid < 4) {
            output[destinationOffset++] = 0;
        }
    }

    private SpectrumDecoder() {
    }
}
