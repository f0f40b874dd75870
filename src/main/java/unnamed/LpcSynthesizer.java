package unnamed;

/**
 * Short-term filtering of one frame as four blocks, 13+14+13+120 = 160 samples: analysis in place
 * in the output array, synthesis from a separate residual.
 */
final class LpcSynthesizer {
    static void analyze(SynthState state, short[] larc, short[] output) {
        // Two buffers from state are alternated.
        // This merges the two in different ways and filters four blocks.

        short[] interp = new short[8];

        // Take the current buffer, then switch to the other one.
        short[] interpA = state.buffers[state.bufferIndex];
        // Toggling the index means the coefficients written this frame become the blending partner
        // for the next frame.
        state.bufferIndex ^= 1;
        short[] interpB = state.buffers[state.bufferIndex];

        // Convert the coefficients into InterpA.
        decodeLar(larc, interpA);

        // Interpolate 1/4 of InterpA with 3/4 of InterpB
        mix(interpB, interpA, interp);
        toReflection(interp);
        analysisFilter(state, interp, 13, output, 0);

        // Interpolate 1/2 of InterpA with 1/2 of InterpB
        halfMix(interpB, interpA, interp);
        toReflection(interp);
        analysisFilter(state, interp, 14, output, 13);

        // Interpolate 3/4 of InterpA with 1/4 of InterpB
        mixQuarter(interpB, interpA, interp);
        toReflection(interp);
        analysisFilter(state, interp, 13, output, 27);

        // Just copy InterpA
        copy(interpA, interp);
        toReflection(interp);
        // The last block uses the new coefficients alone for the remaining 120 samples, starting
        // at offset 40.
        analysisFilter(state, interp, 120, output, 40);
    }

    static void synthesize(SynthState state, short[] larc, short[] residual, short[] output) {
        // Two buffers from state are alternated.
        // This merges the two in different ways and filters four blocks.

        short[] interp = new short[8];

        // Take the current buffer, then switch to the other one.
        short[] interpA = state.buffers[state.bufferIndex];
        state.bufferIndex ^= 1;
        short[] interpB = state.buffers[state.bufferIndex];

        // Convert the coefficients into InterpA.
        decodeLar(larc, interpA);

        // Interpolate 1/4 of InterpA with 3/4 of InterpB
        mix(interpB, interpA, interp);
        toReflection(interp);
        synthesisFilter(state, interp, 13, residual, output, 0);

        // Interpolate 1/2 of InterpA with 1/2 of InterpB
        halfMix(interpB, interpA, interp);
        toReflection(interp);
        synthesisFilter(state, interp, 14, residual, output, 13);

        // Interpolate 3/4 of InterpA with 1/4 of InterpB
        mixQuarter(interpB, interpA, interp);
        toReflection(interp);
        synthesisFilter(state, interp, 13, residual, output, 27);

        // Just copy InterpA
        copy(interpA, interp);
        toReflection(interp);
        synthesisFilter(state, interp, 120, residual, output, 40);
    }

    private static void decodeLar(short[] input, short[] output) {
        int index = 0;

        do {
            short coded =
                    (short) (FixedPointMath.add(input[index], CodecTables.larMinimum[index]) << 10);
            short offset = (short) (CodecTables.larOffset[index] << 1);

            short lar = FixedPointMath.subtract(coded, offset);

            lar = FixedPointMath.multiplyRounded(CodecTables.larInverseFactor[index], lar);

            lar = FixedPointMath.add(lar, lar);

            output[index] = lar;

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

    private static void toReflection(short[] samples) {
        int index = 0;

        do {
            short magnitude = samples[index];
            boolean negative = magnitude < 0;
            if (negative) {
                // negate, saturating at the most negative value
                magnitude = (short) (magnitude == -32768 ? 32767 : -magnitude);
            }

            // if (magnitude < 11059) magnitude <<= 1
            // else if (magnitude < 20070) magnitude += 11059
            // else magnitude = (magnitude >> 2) + 26112
            int result;
            if (magnitude < 11059) {
                // Piecewise map: 11058 becomes 22116, 11059 becomes 22118, and 20070 becomes
                // 5017+26112 = 31129.
                result = magnitude << 1;
            } else if (magnitude < 20070) {
                result = magnitude + 11059;
            } else {
                result = FixedPointMath.add((short) (magnitude >> 2), (short) 26112);
            }

            // -result fits in a short because result is at most 32767.
            samples[index] = (short) (negative ? -result : result);

        } while (++index < 8);
    }

    private static void analysisFilter(SynthState state, short[] coeffs, int length, short[] output, int offset) {
        short sample;
        short input;

        short[] stateValues = state.analysisMemory;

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

    private static void synthesisFilter(SynthState state, short[] coeffs, int length, short[] residual,
                                 short[] output, int offset) {
        short[] stateValues = state.synthesisMemory;
        int cursor = offset;

        while (length-- > 0) {
            // Unlike analysisFilter, input comes from the separate residual at the same offset, and
            // output is written to output.
            short filterValue = residual[cursor];
            int tap = 7;

            do {
                short coeff = coeffs[tap];
                short previous = stateValues[tap];

                // rounded Q15 product, saturating -1 * -1
                short product = (short) (coeff == -32768 && previous == -32768
                        ? 32767 : 0xffff & ((coeff * previous + 16384) >> 15));

                filterValue = FixedPointMath.subtract(filterValue, product);

                product = (short) (coeff == -32768 && filterValue == -32768
                        ? 32767 : 0xffff & ((coeff * filterValue + 16384) >> 15));

                // Writes index tap+1 up to 8, so synthesisMemory must hold at least 9 entries.
                stateValues[tap + 1] = FixedPointMath.add(stateValues[tap], product);

            } while (--tap >= 0);

            stateValues[0] = filterValue;

            output[cursor] = filterValue;
            cursor++;
        }
    }

    private LpcSynthesizer() {}
}
