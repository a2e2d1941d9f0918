// Compile-only stand-in for ZXing's pdf417.decoder.Codeword (package-private in core 3.5.4), as
// read by KeyConfig's DetectionResultColumn role (kind 27): its row number and value.
package app.pdf;

public class CodewordEntry {
    public final int row;
    public final int value;

    public CodewordEntry(int row, int value) {
        this.row = row;
        this.value = value;
    }
}
