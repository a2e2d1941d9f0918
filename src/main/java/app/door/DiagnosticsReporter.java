/*
 * Runnable that copies one discovery run's service, resolution, candidate and duration counts into
 * the owning LanDiscoveryController's status fields when it runs.
 */
package app.door;

public final class DiagnosticsReporter implements Runnable {
  public final DiscoveryRequest owner;
  public final long expectedGeneration;
  public final int bonjourServiceCount;
  public final int resolvedServiceCount;
  public final int acceptedCandidateCount;
  public final long durationMs;

  public DiagnosticsReporter(
      DiscoveryRequest owner,
      long expectedGeneration,
      int bonjourServiceCount,
      int resolvedServiceCount,
      int acceptedCandidateCount,
      long durationMs) {
    this.owner = owner;
    this.expectedGeneration = expectedGeneration;
    this.bonjourServiceCount = bonjourServiceCount;
    this.resolvedServiceCount = resolvedServiceCount;
    this.acceptedCandidateCount = acceptedCandidateCount;
    this.durationMs = durationMs;
  }

  @Override
  public void run() {
    LanDiscoveryController controller = owner.controller;
    // Drops the counts if the controller has moved to another request id or has no result
    // callback, so a superseded discovery run cannot overwrite the current run's fields.
    if (controller.requestId != expectedGeneration
        || controller.resultCallback == null) {
      return;
    }
    controller.statusFields.put("bonjourServiceSeenCount", bonjourServiceCount);
    controller.statusFields.put("resolvedServiceCount", resolvedServiceCount);
    controller.statusFields.put("candidateAcceptedCount", acceptedCandidateCount);
    controller.statusFields.put("durationMs", durationMs);
  }
}
