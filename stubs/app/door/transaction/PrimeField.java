// Compile-only stand-in for ZXing's pdf417.decoder.ec.ModulusGF (its members are package-private in
// core 3.5.4): arithmetic modulo 929 with generator 3, as used by KeyConfig's ModulusPoly role
// (kind 0). zero is the zero polynomial of this field.
package app.door.transaction;

public final class PrimeField {
    public final int modulus;
    public final KeyConfig zero;
    private final int[] expTable;
    private final int[] logTable;

    public PrimeField(int modulus, int generator) {
        this.modulus = modulus;
        expTable = new int[modulus];
        logTable = new int[modulus];
        int x = 1;
        for (int i = 0; i < modulus; i++) {
            expTable[i] = x;
            x = (x * generator) % modulus;
        }
        for (int i = 0; i < modulus - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new KeyConfig(this, new int[] {0});
    }

    /**
     * Unlike ModulusGF, there is no subtract, inverse, exp or log here.
     */
    public int add(int a, int b) {
        return (a + b) % modulus;
    }

    public int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % (modulus - 1)];
    }
}
