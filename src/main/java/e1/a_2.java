package e1;

import g0.o_2;

/**
 * A candidate pattern center together with its estimated module size.
 */
public final class a_2 extends o_2 {
    /**
     * When b_2 merges centers, this is averaged with the repeat hit's size.
     */
    public final float estimatedModuleSize;

  public a_2(float posX, float posY, float estimatedModuleSize) {
    super(posX, posY);
    this.estimatedModuleSize = estimatedModuleSize;
  }
}
