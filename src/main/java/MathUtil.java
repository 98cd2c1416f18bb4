/**
 * Does signed fixed-point arithmetic with fracBits fraction bits, set to 12 in the static block,
 * so one is 4096 and 1.5 is 6144. toFixed and fixedToInt convert whole numbers, mul and divide
 * widen to long so the product or shifted dividend does not overflow, parse turns decimal text
 * into a fixed value, and sqrt builds on divide. Every scale field starts at 0 and gets its value
 * only in the static block, which also rescales the coefficient tables to fracBits.
 */
public abstract class MathUtil {

    private static int DEFAULT_PRECISION = 12;
    private static int fracBits = 0;
    public static int one;
    public static int two;
    private static int fixedPi;
    private static int halfFixedPi;
    private static int trigScale;
    private static int decimalDigits;
    private static int decimalScale;
    private static final int[] SIN_COEF_A = new int[]{16342350, 356589659};
    private static int[] sinCoefA = new int[SIN_COEF_A.length];
    private static final int[] COEF_B = new int[]{-20110432, 79737141, 227756102, 1686557206};
    private static int[] coefB = new int[COEF_B.length];
    private static final int[] COEF_C = new int[]{1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
    private static int[] coefC = new int[COEF_C.length];
    private static final int[] COEF_D = new int[]{357913941, -5965232, 142029, -3550, 88};
    private static int[] coefD = new int[COEF_D.length];

    public static int toFixed(int value) {
        return value < 0 ? -(-value << fracBits) : value << fracBits;
    }

    public static int fixedToInt(int value) {
        // Shifting the magnitude rounds toward zero: fixedToInt(-6144) is -1, where -6144 >> 12
        // alone would give -2.
        return value < 0 ? -(-value >> fracBits) : value >> fracBits;
    }

    public static int parse(String text) {
        int n = 0;
        String frac = null;
        boolean negative = false;
        // An empty string throws here at charAt(0).
        if (text.charAt(0) == '-') {
            negative = true;
            text = text.substring(1, text.length());
        }

        int dot;
        int whole;
        if ((dot = text.indexOf('.')) < 0) {
            whole = Integer.parseInt(text);
        } else if (dot == 0) {
            whole = 0;
            frac = text.substring(1, text.length());
        } else if (dot == text.length() - 1) {
            whole = Integer.parseInt(text.substring(0, dot));
        } else {
            whole = Integer.parseInt(text.substring(0, dot));
            frac = text.substring(dot + 1, text.length());
        }

        if (frac != null) {
            // Extra digits are cut, not rounded; with 12 bits decimalDigits is 5, so "0.123456"
            // keeps 12345.
            if (frac.length() > decimalDigits) {
                frac = frac.substring(0, decimalDigits);
            }

            if (frac.length() > 0) {
                n = Integer.parseInt(frac);

                for (int i = 0; i < decimalDigits - frac.length(); ++i) {
                    n *= 10;
                }
            }
        }

        // For "-1.5": frac "5" is padded to 50000, 50000 * 4096 / 100000 gives 2048, and (1 << 12)
        // + 2048 = 6144 is negated to -6144.
        int value = (whole << fracBits) + n * one / decimalScale;
        if (negative) {
            value = -value;
        }

        return value;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int mul(int a, int b) {
        long result = (long) a * b;
        // mul(6144, 8192) is 50331648 >> 12 = 12288, that is 1.5 * 2 = 3. The shift floors, so
        // negative products round down.
        return (int) (result >> fracBits);
    }

    public static int divide(int dividend, int divisor) {
        // Shifting by twice fracBits leaves fracBits extra bits after the division: divide(4096,
        // 12288) is (4096 << 24) / 12288 = 5592405, and >> 12 gives 1365, about 0.333. A divisor
        // of 0 throws ArithmeticException.
        long n2 = (long) dividend << (fracBits << 1);
        n2 /= divisor;
        return (int) (n2 >> fracBits);
    }

    public static int sqrt(int n) {
        // Starts from (n + one) / 2 and runs a fixed eight Newton steps. For 4.0 (16384) the guess
        // 10240 becomes 8396 after one step, heading for 8192; for 0 it halves each step and ends
        // at 8.
        int root = n + one >> 1;

        for (int i = 0; i < 8; ++i) {
            root = (root + divide(n, root)) >> 1;
        }

        return root;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int toRadians(int value) {
        // trigScale is fixedPi divided by 180 in fixed point, so a fixed-point degree value comes
        // out in the units of fixedPi.
        return mul(value, trigScale);
    }

    public static final boolean isNonNegative(int value) {
        return value >= 0;
    }

    // Scales the constants to the chosen fixed-point precision.
    static {
        int bits;
        // Precision outside 0 to 30 skips the block and leaves every scale at 0.
        if ((bits = DEFAULT_PRECISION) <= 30 && bits >= 0) {
            fracBits = bits;
            int pi;
            if (bits <= 29) {
                // Shifts the constant by 29 - bits, as if it held 29 fraction bits; the tables
                // below do the same from 31 or 30 bits.
                pi = 1686629713 >> 29 - bits;
            } else {
                pi = 1686629713 << bits - 29;
            }

            fixedPi = pi;
            halfFixedPi = fixedPi >> 1;
            one = 1 << bits;
            two = one << 1;

            for (int i = 0; i < SIN_COEF_A.length; ++i) {
                sinCoefA[i] = bits <= 31 ? SIN_COEF_A[i] >> 31 - bits : SIN_COEF_A[i] << bits - 31;
            }

            for (int i = 0; i < COEF_B.length; ++i) {
                coefB[i] = bits <= 30 ? COEF_B[i] >> 30 - bits : COEF_B[i] << bits - 30;
            }

            for (int i = 0; i < COEF_C.length; ++i) {
                coefC[i] = bits <= 31 ? COEF_C[i] >> 31 - bits : COEF_C[i] << bits - 31;
            }

            for (int i = 0; i < COEF_D.length; ++i) {
                coefD[i] = bits <= 31 ? COEF_D[i] >> 31 - bits : COEF_D[i] << bits - 31;
            }

            trigScale = divide(fixedPi, toFixed(180));
            // Keeps parse in int range: its digit value n stays below decimalScale, at most 2^18
            // with 12 bits, so n * one stays under 2^30.
            int limit = 1 << 30 - bits;
            decimalScale = 1;
            decimalDigits = 0;

            while (decimalScale <= limit) {
                decimalScale *= 10;
                ++decimalDigits;
            }

            // The loop stops one power of ten past the limit, so this backs off: with 12 bits it
            // ends at 1000000 and 6 digits, leaving 100000 and 5.
            decimalScale /= 10;
            --decimalDigits;
        }
    }
}
