package app.door;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

/** Applies a surface transaction on the next draw (API 31+). */
public abstract class SurfaceTransactions {
  /**
   * Requires API 31; callers must guard the SDK level before calling.
   */
  public static void applyTransaction(
      final AttachedSurfaceControl surfaceControl,
      final SurfaceControl.Transaction transaction) {
    surfaceControl.applyTransactionOnDraw(transaction);
  }
}
