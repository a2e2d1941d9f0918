package e1;

import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

/**
 * Collects pattern centers found in a region of an image and merges repeated hits.
 */
public final class AlignmentPatternFinder {

  public final BitMatrix image;
  public final ArrayList<AlignmentPattern> possibleCenters;
  public final ResultPointCallback resultPointCallback;
  public final int startX;
  public final int startY;
  public final int searchHeight;
  public final float moduleSize;
    public final int searchWidth;
    /**
     * Shared scratch space for vertical checks that each call resets, so calls on one instance
     * must not overlap.
     */
    public final int[] crossCheckStates;

  public AlignmentPatternFinder(BitMatrix image,
             int startX, int startY,
             int searchWidth, int searchHeight,
             float moduleSize,
             ResultPointCallback resultPointCallback) {
    this.image = image;
    // Capacity 5 is only the initial size; the list grows as needed.
    this.possibleCenters = new ArrayList<>(5);
      this.startX = startX;
    this.startY = startY;
      this.searchWidth = searchWidth;
    this.searchHeight = searchHeight;
      this.moduleSize = moduleSize;
      // Three slots: the run above the center, the center run and the run below.
      this.crossCheckStates = new int[3];
    this.resultPointCallback = resultPointCallback;
  }

  /**
   * @param stateCount counts of the three runs just read
   * @return true if every run is close enough to the expected module size
   */
    public final boolean isStateRatioValid(int[] stateCount) {
    // Each run must differ from moduleSize by less than half a module. With moduleSize 4, runs of
    // 3 to 5 pass and runs of 2 or 6 fail.
    float maxVariance = moduleSize / 2.0f;
        // Only the first three entries are read, so stateCount needs at least three.
        for (int i = 0; i < 3; i++) {
        if (Math.abs(moduleSize - stateCount[i]) >= maxVariance) return false;
    }
    return true;
  }

  /**
   * Checks a horizontally found candidate by scanning vertically through its center,
   * then records it or merges it with a nearby known center.
   *
   * @param startI row where the candidate was detected
   * @param endJ column just past the end of the horizontal runs
   * @param stateCount counts of the three horizontal runs
   * @return the merged center if the candidate matched a known one, otherwise null
   */
    public final AlignmentPattern crossCheckVertical(int startI, int endJ, int[] stateCount) {
        // Horizontal pattern width, compared with the vertical total below.
        int stateCountTotal = stateCount[0] + stateCount[1] + stateCount[2];
        // This is the center of the middle run. For example, endJ 30 with runs 4, 4, 4 gives 30 -
        // 4 - 2 = 24.
        float centerJ = endJ - stateCount[2] - stateCount[1] / 2.0f;
        // Truncation picks the column, so centerJ 24.5 reads column 24.
        int centerJInt = (int) centerJ;
        // Any vertical run longer than twice the middle horizontal run ends the check.
        int maxCount = stateCount[1] * 2;
    BitMatrix image = this.image;

    int maxI = image.getHeight();
    int[] crossCheck = this.crossCheckStates;
    crossCheck[0] = 0;
    crossCheck[1] = 0;
    crossCheck[2] = 0;

    // Row startI is counted by the upward pass only, so the downward pass starts one row below it.
    int i = startI;
    // Start counting up from center
    while (i >= 0 && image.get(centerJInt, i) && crossCheck[1] <= maxCount) {
      crossCheck[1]++;
      i--;
    }
    // If already too many modules in this state or ran off the edge:
    if (i < 0 || crossCheck[1] > maxCount) {
            return null;
    }
    // The outer runs may reach the image edge; only the middle run must end inside the image.
    while (i >= 0 && !image.get(centerJInt, i) && crossCheck[0] <= maxCount) {
      crossCheck[0]++;
      i--;
    }
    if (crossCheck[0] > maxCount) {
            return null;
    }

    // Now also count down from center
    i = startI + 1;
    while (i < maxI && image.get(centerJInt, i) && crossCheck[1] <= maxCount) {
      crossCheck[1]++;
      i++;
    }
    // Reaching maxI means the middle run ran off the bottom edge.
    if (i == maxI || crossCheck[1] > maxCount) {
            return null;
    }
    while (i < maxI && !image.get(centerJInt, i) && crossCheck[2] <= maxCount) {
      crossCheck[2]++;
      i++;
    }
    if (crossCheck[2] > maxCount) {
            return null;
    }

        // The vertical total must be within 40% of the horizontal total. With a total of 12, a
        // difference of 4 passes and 5 fails.
        if (5 * Math.abs(crossCheck[0] + crossCheck[1] + crossCheck[2] - stateCountTotal) >= 2 * stateCountTotal) {
            return null;
    }

        if (!isStateRatioValid(crossCheck)) {
            return null;
    }
    // i is one past the bottom run, so subtracting that run and half the middle run gives the
    // middle run's center. With i 40 and runs 4, 4, 4 this is 40 - 4 - 2 = 34.
    float centerI = (i - crossCheck[2]) - crossCheck[1] / 2.0f;

        // The module size comes from the horizontal runs only.
        float estimatedModuleSize = (stateCount[0] + stateCount[1] + stateCount[2]) / 3.0f;
    // Only the first matching center is merged; later matches are not looked at.
    for (AlignmentPattern center : possibleCenters) {
      // Look for about the same center and module size:
      if (Math.abs(centerI - center.getY()) <= estimatedModuleSize &&
          Math.abs(centerJ - center.getX()) <= estimatedModuleSize) {
        float moduleSizeDiff = Math.abs(estimatedModuleSize - center.estimatedModuleSize);
          // Sizes match when they differ by at most 1.0 or by no more than the known center's own
          // size.
          if (moduleSizeDiff <= 1.0f || moduleSizeDiff <= center.estimatedModuleSize) {
          // The averaged center is returned, but the stored one stays unchanged.
          return new AlignmentPattern(
              (center.getX() + centerJ) / 2.0f,
              (center.getY() + centerI) / 2.0f,
              (center.estimatedModuleSize + estimatedModuleSize) / 2.0f);
        }
      }
    }
      // A first sighting is stored and reported but returns null, so a center is returned only
      // when a later hit confirms it.
      AlignmentPattern result = new AlignmentPattern(centerJ, centerI, estimatedModuleSize);
      // Stored centers are never removed or changed here, so the list grows with each new
      // candidate.
      possibleCenters.add(result);
    // The callback is optional; null skips the report.
    if (resultPointCallback != null) {
        resultPointCallback.foundPossibleResultPoint(result);
    }
      return null;
  }

}
