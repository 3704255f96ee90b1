package es.belratix.menu.media;

/**
 * Bounded PCM byte ring decoupling the decode thread from the audio
 * path. All state transitions go through one monitor so producer and
 * consumer waits can never lose a wakeup.
 */
final class MediaRing {

    /** Capacity: 768 KiB (≈ 4.4 s of 44.1 kHz stereo 16-bit PCM). */
    static final int CAPACITY = 768 * 1024;

    private final byte[] buffer = new byte[CAPACITY];
    private int head; // next byte to read
    private int tail; // next byte to write
    private int count;

    /** Writes up to {@code len} bytes; returns the count actually
     *  written, limited by the free room.
     *  @param len bytes to write */
    synchronized int write(byte[] src, int off, int len) {
        // When the ring is full, room is 0 and nothing is written; the caller must retry with the
        // rest.
        int room = CAPACITY - count;
        int n = Math.min(len, room);
        // Splits the copy at the array end. With tail = CAPACITY - 10 and n = 30, 10 bytes go at
        // the end and 20 at the start.
        int first = Math.min(n, CAPACITY - tail);
        System.arraycopy(src, off, buffer, tail, first);
        if (n > first) {
            System.arraycopy(src, off + first, buffer, 0, n - first);
        }
        tail = (tail + n) % CAPACITY;
        count += n;
        // One monitor serves both sides, so this wakes waiting readers and writers alike.
        notifyAll();
        return n;
    }

    /** Reads up to {@code len} bytes; returns the count actually read
     *  (0 when empty).
     *  @param len bytes to read */
    synchronized int read(byte[] dst, int off, int len) {
        int n = Math.min(len, count);
        if (n <= 0) {
            return 0;
        }
        int first = Math.min(n, CAPACITY - head);
        System.arraycopy(buffer, head, dst, off, first);
        if (n > first) {
            System.arraycopy(buffer, 0, dst, off + first, n - first);
        }
        head = (head + n) % CAPACITY;
        count -= n;
        notifyAll();
        return n;
    }

    /** Producer wait: blocks up to {@code millis} for the ring to have
     *  free room; returns the free byte count (0 = still full/timeout).
     *  @param millis wait cap */
    synchronized int awaitRoom(int millis) throws InterruptedException {
        // Waits at most once and never loops, so a timeout or an early wakeup can still return 0;
        // callers must recheck.
        if (CAPACITY - count <= 0) {
            wait(millis);
        }
        return CAPACITY - count;
    }

    /** Consumer wait: blocks up to {@code millis} for data; returns the
     *  available byte count (0 = empty/timeout).
     *  @param millis wait cap */
    synchronized int awaitData(int millis) throws InterruptedException {
        if (count <= 0) {
            wait(millis);
        }
        return count;
    }

    /** Bytes currently buffered. */
    synchronized int available() {
        return count;
    }

    /** Empties the ring and wakes any waiter. */
    synchronized void clear() {
        // Resetting both indices is consistent because count becomes 0.
        head = 0;
        tail = 0;
        count = 0;
        notifyAll();
    }
}
