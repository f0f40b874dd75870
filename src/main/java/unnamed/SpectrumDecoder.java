package unnamed;

class SpectrumDecoder {
    static void decodeFrame(final short[] table, final int offset, final IntRef scale, final IntRef halfInput, final short[] output, final int index) {
        final short[] sumArray = new short[40];
        final short[] scratch = new short[13];
        final short[] array3 = new short[13];
        final IntRef reference = new IntRef();
        final IntRef extra = new IntRef();

        // step 1: filter the input with the window taps
        for (int n3 = 0; n3 <= 39; ++n3) {
            int n4 = 4096;
            for (int j = 0; j < 11; ++j) {
                n4 += table[n3 + j] * CodecTables.windowTaps[j];
            }
            int n5 = n4 >> 13;
            if (n5 < -32768) {
                n5 = -32768;
            } else if (n5 > 32767) {
                n5 = 32767;
            }
            sumArray[n3] = (short) n5;
        }
        final IntRef force = halfInput;
        final short[] kseq = scratch;

        // step 2: pick the phase of the every-third-sample grid with the most energy
        short array2 = 0;
        int bestSainty = 0;
        // Phases 0 through 3 are tried; phase 3 reads sumArray[39], the last entry.
        for (int step = 0; step < 4; ++step) {
            int sainty = 0;
            for (int j = 0; j < 13; ++j) {
                int sample = sumArray[step + j * 3] >> 2;
                sainty += sample * sample;
            }
            sainty = sainty << 1;
            // Strict comparison, so on a tie the earlier phase wins, and all-zero input picks
            // phase 0.
            if (sainty > bestSainty) {
                bestSainty = sainty;
                array2 = (short) step;
            }
        }
        for (int j = 0; j <= 12; ++j) {
            kseq[j] = sumArray[array2 + j * 3];
        }
        force.value = array2;

        // step 3: block floating point quantization of the selected values
        final IntRef expIntRef = new IntRef();
        final IntRef mantIntRef = new IntRef();

        short peak = 0;
        for (int j = 0; j <= 12; ++j) {
            short absValue = FixedPointMath.abs(kseq[j]);
            if (absValue > peak) {
                peak = absValue;
            }
        }
        expIntRef.value = 0;

        // count the exponent up while the shifted peak stays above zero
        short shifted = (short) (peak >> 9);
        boolean someThreshold = false;
        // Counts how many of the six right shifts keep the value positive, giving an exponent in
        // 0..6.
        for (int bit = 0; bit <= 5; bit++) {
            someThreshold |= shifted <= 0;
            shifted = (short) (shifted >> 1);

            assert (expIntRef.value <= 5);

            if (!someThreshold) {
                expIntRef.value += 1;
            }
        }
        assert (expIntRef.value <= 6 && expIntRef.value >= 0);

        short work = (short) (expIntRef.value + 5);
        assert (work <= 11 && work >= 0);

        final short scaled = FixedPointMath.add((short) (peak >> work), (short) (expIntRef.value << 3));
        computeExponent(scaled, expIntRef, mantIntRef);

        assert (expIntRef.value <= 4096 && expIntRef.value >= -4096);
        assert (mantIntRef.value >= 0 && mantIntRef.value <= 7);

        // quantize each value to an index in 0..7
        final short shift = (short) (6 - expIntRef.value);
        final short gain = CodecTables.inverseMantissas[mantIntRef.value];
        for (int idx = 0; idx <= 12; ++idx) {
            assert (shift < 16 && shift >= 0);
            short product = FixedPointMath.multiply((short) (kseq[idx] << shift), gain);
            // Adding 4 recentres the signed value to an index; quantizeVector asserts it lies in
            // 0..7.
            output[idx + index] = (short) ((short) (product >> 12) + 4);
        }

        reference.value = mantIntRef.value;
        extra.value = expIntRef.value;
        scale.value = scaled;
        quantizeVector(output, index, reference.value, extra.value, array3);
        // Five leading entries are skipped in table before the 39 padded values are written.
        padVector(force.value, array3, table, 5);
    }

    static void decodeSubframe(final short value, final short length,
                               final short[] output, final int offset, final short[] table) {
        final IntRef intExpRef = new IntRef();
        final IntRef intMantRef = new IntRef();
        short[] amplitude = new short[13];
        computeExponent(value, intExpRef, intMantRef);
        quantizeVector(output, offset, intMantRef.value, intExpRef.value, amplitude);
        padVector(length, amplitude, table, 0);
    }

    private static void computeExponent(final short value, final IntRef exp, final IntRef mant) {
        short thing = 0;

        // Values of 15 or less keep thing at 0. Larger ones take (value>>3)-1 as the starting
        // exponent.
        if (value > 15) {
            thing = (short) ((value >> 3) - 1);
        }

        short workItem = (short) (value - (thing << 3));

        final short bad = -4; // lowest exponent
        final short notBad = 7;

        // A zero remainder maps to the lowest exponent, -4, with mantissa 7.
        if (workItem == 0) {
            thing = bad;
            workItem = notBad;
        } else {
            // Normalizes until the value exceeds 7. Example: 3 becomes 7 then 15, exponent -2,
            // mantissa 7.
            while (workItem <= 7) {
                workItem = (short) ((workItem << 1) | 1);
                thing--;
            }

            workItem = (short) (workItem - 8);
        }

        assert (thing >= bad && thing <= 6);
        assert (workItem >= 0 && workItem <= 7);

        exp.value = thing;
        mant.value = workItem;
    }

    private static void quantizeVector(final short[] input, final int offset, final short base,
                                       final short factor, final short[] scratch) {
        assert (base <= 7 && base >= 0);
        short base3 = CodecTables.mantissas[base];
        short hp = FixedPointMath.subtract((short) 6, factor);
        short kick = FixedPointMath.shiftRight((short) 1, FixedPointMath.subtract((short) 1, hp));

        for (int i = 0; i < 13; i++) {
            assert (input[i + offset] <= 7 && input[i + offset] >= 0);
            // Maps indices 0..7 to the odd levels -7..7.
            short work2 = (short) ((input[i + offset] << 1) - 7);

            assert (work2 <= 7 && work2 >= -7);

            short product = FixedPointMath.multiplyRounded(base3, (short) (work2 << 12));
            scratch[i] = FixedPointMath.shiftRight(FixedPointMath.add(product, kick), (int) hp);
        }
    }

    /**
     * The output is always 39 values: bitCount zeros, then 13 values each after two zeros (the
     * first after none), then 3-bitCount trailing zeros.
     */
    private static void padVector(short bitCount, final short[] vector, final short[] output, final int offset) {
        int count = 13;
        final int sourceOffset = 0;
        int destinationOffset = offset;
        int index = 0;

        assert (bitCount >= 0 && bitCount <= 3);
        // leading zeros select the phase of the grid
        switch (bitCount) {
            case 3:
                output[destinationOffset++] = 0;
            case 2:
                output[destinationOffset++] = 0;
            case 1:
                output[destinationOffset++] = 0;
            case 0:
                index++;
                output[destinationOffset++] = vector[sourceOffset + 0];
                break;
            default:
                break;
        }

        // the remaining values, each preceded by two zeros
        count--;
        do {
            output[destinationOffset++] = 0;
            output[destinationOffset++] = 0;
            output[destinationOffset++] = vector[sourceOffset + index++];
        } while (--count > 0);

        // trailing zeros
        while (++bitCount < 4) {
            output[destinationOffset++] = 0;
        }
    }

    private SpectrumDecoder() {
    }
}
