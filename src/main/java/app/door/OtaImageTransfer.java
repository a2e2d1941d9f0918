/*
 * Holds a private copy of one firmware image as a stream, along with the phase of its BLE
 * transfer. The constructor validates the image against its FirmwareInfo. setPhase guards phase
 * transitions, which callers then perform by assigning phase.
 */
package app.door;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

public final class OtaImageTransfer {
    public final FirmwareInfo info;
    public final long totalLength;
    public final InputStream stream;
    public long sentLength;
    public int chunkLength;
    public int chunkSize = 20;
    public int phase = 1;

    public OtaImageTransfer(long generation, FirmwareInfo info, byte[] image) {
        // Because of the copy, later changes to the caller's array don't reach the stream. A null
        // image leaves length at 0 and fails the check below.
        ByteArrayInputStream inputStream = image == null ? null : new ByteArrayInputStream(Arrays.copyOf(image, image.length));
        long length = image == null ? 0L : image.length;
        // The image length must be positive and equal info.sizeBytes, and generation must be
        // nonzero.
        if (generation == 0L || info == null || inputStream == null || length <= 0L || length != info.sizeBytes) {
            throw new IllegalArgumentException("BLE_OTA_SESSION_INVALID");
        }
        this.info = info;
        this.stream = inputStream;
        this.totalLength = length;
        // With these constants this evaluates to 20.
        chunkSize = Math.max(20, Math.min(512, 20));
    }

    // Throws unless the transfer is already in the given phase.
    public final void setPhase(int phase) {
        if (this.phase == phase) return;
        // The message names the current phase: phase 3 checked against 2 throws
        // BLE_OTA_PHASE_SENDING. Values outside 1..6 give BLE_OTA_PHASE_null.
        String name = this.phase == 1 ? "IDLE" : this.phase == 2 ? "BEGIN_PENDING" : this.phase == 3 ? "SENDING" : this.phase == 4 ? "FINISH_PENDING" : this.phase == 5 ? "COMPLETE" : this.phase == 6 ? "FAILED" : "null";
        throw new IllegalStateException("BLE_OTA_PHASE_".concat(name));
    }
}
