package e1;

import com.google.zxing.ResultPoint;

/**
 * A pattern center with its estimated module size and a count.
 */
public final class FinderPattern extends ResultPoint {

  public final float estimatedModuleSize;
    /**
     * Unlike AlignmentPattern, this also carries a count alongside position and size.
     */
    public final int count;

  /**
   * Count comes first in the arguments, before position and size.
   */
  public FinderPattern(int count, float posX, float posY, float estimatedModuleSize) {
    super(posX, posY);
    this.count = count;
    this.estimatedModuleSize = estimatedModuleSize;
  }

}
