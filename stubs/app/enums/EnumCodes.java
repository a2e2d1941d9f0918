// Compile-only stand-in for the int form R8 gave to small Flutter enums (PlatformChannel's
// SystemUiMode and DeviceOrientation): constants are the codes 1..n, ordinal is code - 1.
package app.enums;

public final class EnumCodes {
    private EnumCodes() {}

    /** The codes of an enum with n constants: {1, 2, ..., n}. */
    public static int[] values(int n) {
        int[] codes = new int[n];
        for (int i = 0; i < n; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    public static int ordinal(int code) {
        return code - 1;
    }
}
