/*
 * Decides whether an incoming connection state frame is new enough to apply. It orders frames by
 * sequence, then by timestamp, then by rank, and keeps the last accepted values of all three.
 */
package app.door;

public final class FrameOrdering {

    public long lastStamp;
    public long lastSeq;
    public int rank;

    // Accepts a state only if it is not older than the last accepted one.
    public final boolean accept(BleConnectionState state) {
        // A null state is accepted, and so is any state with sequence 0. Neither one changes the
        // stored values.
        if (state != null) {
            long stamp = state.timestamp;
            int frameRank = state.rank;
            long seq = state.sequence;
            if (seq != 0L) {
                if (seq < lastSeq) {
                    return false;
                }
                if (seq > lastSeq) {
                    lastSeq = seq;
                    lastStamp = stamp;
                    // A frame without a rank is stored as rank 0.
                    if (!state.hasRank()) {
                        frameRank = 0;
                    }
                    rank = frameRank;
                    return true;
                }
                if (stamp < lastStamp) {
                    return false;
                }
                if (stamp > lastStamp) {
                    lastStamp = stamp;
                    if (!state.hasRank()) {
                        frameRank = 0;
                    }
                    rank = frameRank;
                    return true;
                }
                // Example with the same sequence and timestamp: if the stored rank is 0 and the
                // frame has rank 3, it is accepted and the rank becomes 3. A later frame with rank
                // 4 is then rejected. Once rank 7 is stored, only another rank-7 frame passes.
                int currentRank = rank;
                if (currentRank == 7 && frameRank != 7) {
                    return false;
                }
                // When a rank is already stored, a frame without a rank is rejected. When none is
                // stored (rank 0), the frame is accepted with no change.
                if (currentRank != 0 && !state.hasRank()) {
                    return false;
                }
                if (!state.hasRank()) {
                    return true;
                }
                if (currentRank == 0 || currentRank == frameRank) {
                    rank = frameRank;
                    return true;
                }
                return false;
            }
        }
        return true;
    }

}
