/*
 * Tracks acknowledgement tokens and status flags for one exchange, with -1 meaning no token;
 * reset() restores that empty state and hasToken() checks either token.
 */
package app.door;

public final class AckState {
    public long primaryToken;
    public long secondaryToken;
    public boolean confirmed;
    public boolean pending;
    public boolean closed;
    public long lastTime;

    public final void reset() {
        primaryToken = -1;
        secondaryToken = -1;
        confirmed = false;
        pending = false;
        closed = false;
        lastTime = 0;
    }

    public final boolean hasToken() {
        return primaryToken != -1 || secondaryToken != -1;
    }

    /**
     * Example: secondaryToken 5 with programId 5 matches whatever token is; with secondaryToken
     * -1, only a token equal to a set primaryToken matches.
     */
    public final boolean matches(long token, long programId) {
        if (secondaryToken != -1 && programId != -1) {
            return secondaryToken == programId;
        }
        return primaryToken != -1 && primaryToken == token;
    }
}
