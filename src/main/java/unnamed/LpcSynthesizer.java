package unnamed;

/**
 * Decodes one frame as four blocks, 13+14+13+120 = 160 samples, in place in the output array.
 */
final class LpcSynthesizer {
    static void synthesize(SynthState state, short[] coeffs, short[] output) {
        // Two buffers from state are alternated.
        // This merges the two in different ways and filters four blocks.

        short[] interp = new short[8];

        // Take the current buffer, then switch to the other one.
        short[] interp_a = state.buffers[state.bufferIndex];
        // Toggling the index means the coefficients written this frame become the blending partner
        // for the next frame.
        state.bufferIndex ^= 1;
        short[] interp_b = state.buffers[state.bufferIndex];

        // Convert the coefficients into InterpA.
        transform(coeffs, interp_a);

        // Interpolate 1/4 of InterpA with 3/4 of InterpB
        mix(interp_b, interp_a, interp);
        compress(interp);
        filterBlock(state, interp, 13, output, 0);

        // Interpolate 1/2 of InterpA with 1/2 of InterpB
        halfMix(interp_b, interp_a, interp);
        compress(interp);
        filterBlock(state, interp, 14, output, 13);

        // Interpolate 3/4 of InterpA with 1/4 of InterpB
        mixQuarter(interp_b, interp_a, interp);
        compress(interp);
        filterBlock(state, interp, 13, output, 27);

        // Just copy InterpA
        copy(interp_a, interp);
        compress(interp);
        // The last block uses the new coefficients alone for the remaining 120 samples, starting
        // at offset 40.
        filterBlock(state, interp, 120, output, 40);
    }

    static void synthesizeWithTable(SynthState state, short[] coeffs, short[] table, short[] output) {
        // Two buffers from state are alternated.
        // This merges the two in different ways and filters four blocks.

        short[] interp = new short[8];

        // Take the current buffer, then switch to the other one.
        short[] interp_a = state.buffers[state.bufferIndex];
        state.bufferIndex ^= 1;
        short[] interp_b = state.buffers[state.bufferIndex];

        // Convert the coefficients into InterpA.
        transform(coeffs, interp_a);

        // Interpolate 1/4 of InterpA with 3/4 of InterpB
        mix(interp_b, interp_a, interp);
        compress(interp);
        filterBlockWithTable(state, interp, 13, table, output, 0);

        // Interpolate 1/2 of InterpA with 1/2 of InterpB
        halfMix(interp_b, interp_a, interp);
        compress(interp);
        filterBlockWithTable(state, interp, 14, table, output, 13);

        // Interpolate 3/4 of InterpA with 1/4 of InterpB
        mixQuarter(interp_b, interp_a, interp);
        compress(interp);
        filterBlockWithTable(state, interp, 13, table, output, 27);

        // Just copy InterpA
        copy(interp_a, interp);
        compress(interp);
        filterBlockWithTable(state, interp, 120, table, output, 40);
    }

    private static void transform(short[] input, short[] output) {
        int index = 0;

        do {
            short newValue =
                    (short) (FixedPointMath.add(input[index], CodecTables.larMinimum[index]) << 10);
            short oldValue = (short) (CodecTables.larOffset[index] << 1);

            short filterShort = FixedPointMath.subtract(newValue, oldValue);

            filterShort = FixedPointMath.multiplyRounded(CodecTables.larInverseFactor[index], filterShort);

            filterShort = FixedPointMath.add(filterShort, filterShort);

            output[index] = filterShort;

        } while (++index < 8);
    }

    private static void mix(short[] inputA, short[] inputB, short[] output) {
        int index = 0;

        do {
            // Gives inputA/4 + inputB/4 + inputA/2, which is 3/4 of the first argument. Callers
            // pass the previous buffer first.
            output[index] = FixedPointMath.add((short) (inputA[index] >> 2), (short) (inputB[index] >> 2));
            output[index] = FixedPointMath.add(output[index], (short) (inputA[index] >> 1));

        } while (++index < 8);
    }

    private static void halfMix(short[] inputA, short[] inputB, short[] output) {
        int index = 0;

        do {
            output[index] = FixedPointMath.add((short) (inputA[index] >> 1), (short) (inputB[index] >> 1));

        } while (++index < 8);
    }

    private static void mixQuarter(short[] inputA, short[] inputB, short[] output) {
        int index = 0;

        do {
            output[index] = FixedPointMath.add((short) (inputA[index] >> 2), (short) (inputB[index] >> 2));
            // Same as mix but weighted 3/4 toward the second argument, the new coefficients.
            output[index] = FixedPointMath.add(output[index], (short) (inputB[index] >> 1));

        } while (++index < 8);
    }

    private static void copy(short[] input, short[] output) {
        int index = 0;

        do {
            output[index] = input[index];

        } while (++index < 8);
    }

    private static void compress(short[] samples) {
        int index = 0;

        do {
            short work1 = samples[index];
            boolean negative = work1 < 0;
            if (negative) {
                // negate, saturating at the most negative value
                work1 = (short) (work1 == -32768 ? 32767 : -work1);
            }

            // if (work1 < 11059) work1 <<= 1
            // else if (work1 < 20070) work1 += 11059
            // else work1 = (work1 >> 2) + 26112
            int work;
            if (work1 < 11059) {
                // Piecewise map: 11058 becomes 22116, 11059 becomes 22118, and 20070 becomes
                // 5017+26112 = 31129.
                work = work1 << 1;
            } else if (work1 < 20070) {
                work = work1 + 11059;
            } else {
                work = FixedPointMath.add((short) (work1 >> 2), (short) 26112);
            }

            // -work fits in a short because work is at most 32767.
            samples[index] = (short) (negative ? -work : work);

        } while (++index < 8);
    }

    private static void filterBlock(SynthState state, short[] coeffs, int length, short[] output, int offset) {
        short sample;
        short input;

        short[] stateValues = state.lpcState;

        int cursor = offset;

        while (length-- > 0) {
            sample = output[cursor++];
            input = sample;
            int tap = 0;

            // run the sample through the eight filter stages
            do {
                short previous = stateValues[tap];
                short coeff = coeffs[tap];

                // The state is written with the stage input before the new value is computed from
                // the old state.
                stateValues[tap] = input;

                input = FixedPointMath.add(previous, FixedPointMath.multiplyRounded(coeff, sample));
                sample = FixedPointMath.add(sample, FixedPointMath.multiplyRounded(coeff, previous));

            } while (++tap < 8);

            // The result overwrites the same slot it was read from, so the output array is both
            // input and output.
            output[cursor - 1] = sample;
        }
    }

    private static void filterBlockWithTable(SynthState state, short[] coeffs, int length, short[] table,
                                 short[] output, int offset) {
        short[] stateValues = state.filterState;
        int cursor = offset;

        while (length-- > 0) {
            // Unlike filterBlock, input comes from the separate table at the same offset, and
            // output is written to output.
            short filterValue = table[cursor];
            int tap = 7;

            do {
                short coeff = coeffs[tap];
                short previous = stateValues[tap];

                // rounded Q15 product, saturating -1 * -1
                short filterShort = (short) (coeff == -32768 && previous == -32768
                        ? 32767 : 0xffff & ((coeff * previous + 16384) >> 15));

                filterValue = FixedPointMath.subtract(filterValue, filterShort);

                filterShort = (short) (coeff == -32768 && filterValue == -32768
                        ? 32767 : 0xffff & ((coeff * filterValue + 16384) >> 15));

                // Writes index tap+1 up to 8, so filterState must hold at least 9 entries.
                stateValues[tap + 1] = FixedPointMath.add(stateValues[tap], filterShort);

            } while (--tap >= 0);

            stateValues[0] = filterValue;

            output[cursor] = filterValue;
            cursor++;
        }
    }

    private LpcSynthesizer() {}
}
