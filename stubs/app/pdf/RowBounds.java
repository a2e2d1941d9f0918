// Compile-only stand-in for ZXing's pdf417.decoder.BoundingBox (package-private in core 3.5.4), as
// used by KeyConfig's DetectionResultColumn role (kind 27): the first and last image row.
package app.pdf;

public class RowBounds {
    public final int minY;
    public final int maxY;

    public RowBounds(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    public RowBounds(RowBounds other) {
        this(other.minY, other.maxY);
    }
}
