/*
 * Generation counter that lets asynchronous work confirm it is still current: begin starts a
 * generation, accepts checks a result's generation and owner, and close rejects all later work.
 */
package app.garnotro.nativeclient;

final class NativeUiState {
    private long generation;
    private boolean closed;

    long begin() {
        if (closed) {
            throw new IllegalStateException("closed");
        }
        return ++generation;
    }

    long current() {
        return generation;
    }

    boolean accepts(long candidate, long ownerId, long currentOwnerId) {
        return !closed && candidate == generation && ownerId == currentOwnerId;
    }

    void close() {
        closed = true;
        generation += 1;
    }

    /**
     * 64-bit FNV-1a over UTF-16 chars, giving the same id for equal strings.
     */
    static long stableId(String value) {
        long hash = 0xcbf29ce484222325L;
        for (int index = 0; index < value.length(); index += 1) {
            hash ^= value.charAt(index);
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
