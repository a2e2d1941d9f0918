package e1;

import com.google.zxing.ResultPoint;

/**
 * A candidate pattern center together with its estimated module size.
 */
public final class AlignmentPattern extends ResultPoint {
    /**
     * When AlignmentPatternFinder merges centers, this is averaged with the repeat hit's size.
     */
    public final float estimatedModuleSize;

  /**
   * The module size is stored as given, with no check.
   */
  public AlignmentPattern(float posX, float posY, float estimatedModuleSize) {
    super(posX, posY);
    this.estimatedModuleSize = estimatedModuleSize;
  }
}
