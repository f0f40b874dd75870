package unnamed;

/**
 * Saturating 16-bit fixed-point arithmetic of GSM 06.10 (section 5.1).
 */
final class FixedPointMath {
    /**
     * Clamps to the short range: 40000 gives 32767 and -40000 gives -32768.
     */
    static short saturate(final int value) {
        return (short) (value < -32768 ? -32768 : value > 32767 ? 32767 : value);
    }

    static short add(final short a, final short b) {
        return saturate(a + b);
    }

    static short subtract(final short a, final short b) {
        return saturate(a - b);
    }

    /** mult: the Q15 product, truncated. */
    static short multiply(final short a, final short b) {
        // -1 times -1 in Q15 is +1, which does not fit in a short, so it saturates to 32767.
        if (a == -32768 && b == -32768) {
            return 32767;
        }
        // Example: 16384 * 16384 >> 15 = 8192, which is 0.5 * 0.5 = 0.25.
        return (short) ((a * b) >> 15);
    }

    /** mult_r: the Q15 product, rounded. */
    static short multiplyRounded(final short a, final short b) {
        if (a == -32768 && b == -32768) {
            return 32767;
        }
        // Adding half an LSB rounds the result. multiplyRounded(1, 16384) gives 1, where multiply
        // gives 0.
        return (short) ((a * b + 16384) >> 15);
    }

    static short abs(final short a) {
        // Negating -32768 would overflow a short, so it saturates to 32767.
        return a == -32768 ? 32767 : (short) (a < 0 ? -a : a);
    }

    /** Arithmetic shift right; a negative count shifts left. */
    static short shiftRight(final short a, final int count) {
        // Large counts leave only the sign. Java masks int shift counts, so a count of 32 or more
        // would otherwise wrap.
        if (count >= 16) {
            return (short) (a < 0 ? -1 : 0);
        }
        if (count <= -16) {
            return 0;
        }
        // Left shifts do not saturate: the cast keeps only the low 16 bits.
        return count < 0 ? (short) (a << -count) : (short) (a >> count);
    }

    /** L_add: the saturating 32-bit sum. */
    static int addLong(final int a, final int b) {
        final long sum = (long) a + b;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum));
    }

    /** norm: the left shifts that bring a positive value to 0x40000000..0x7fffffff. */
    static short norm(final int a) {
        // Example: 0x00400000 gives 8. The result only has meaning for positive a: zero gives 31
        // and a negative value gives -1.
        return (short) (Integer.numberOfLeadingZeros(a) - 1);
    }

    /** div: num / denum in Q15, for 0 &lt;= num &lt;= denum. */
    static short divide(final short num, final short denum) {
        int rest = num;
        short quotient = 0;
        // Fifteen restoring steps give the Q15 quotient. divide(1, 2) gives 16384 (0.5), and num
        // == denum gives 32767.
        for (int k = 0; k < 15; k++) {
            quotient <<= 1;
            rest <<= 1;
            if (rest >= denum) {
                rest -= denum;
                quotient++;
            }
        }
        return quotient;
    }

    private FixedPointMath() {
    }
}
