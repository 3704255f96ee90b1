package es.belratix.menu.media;

/**
 * Producer/consumer ring buffer of PCM bytes connecting the decoder
 * (producer) to the mixer streaming source (consumer).
 *
 * <p>Writes and reads never block; they transfer as many bytes as fit or are
 * available. A producer can wait for free space with {@link #awaitRoom(int)}.
 *
 * <p>Thread-safe via intrinsic locking; size is fixed.
 */
final class MediaRing {

    /** 768 KiB, about 4.5s of 16-bit / 44.1kHz / stereo PCM. */
    static final int CAPACITY = 786432;

    private final byte[] buffer = new byte[CAPACITY];
    private int head;
    private int tail;
    private int count;

    /**
     * Write up to {@code len} bytes without blocking. Returns the bytes
     * actually written, limited by the free space.
     */
    synchronized int write(byte[] src, int off, int len) {
        // Never writes more than the free space. The caller must resend the remainder.
        int free = CAPACITY - count;
        int chunk = Math.min(len, free);
        // Split at the array end. Example: tail at CAPACITY-100 with chunk 300 copies 100 bytes to
        // the end and 200 to the front, leaving tail at 200.
        int firstPart = Math.min(chunk, CAPACITY - tail);
        System.arraycopy(src, off, buffer, tail, firstPart);
        if (chunk > firstPart) {
            System.arraycopy(src, off + firstPart, buffer, 0, chunk - firstPart);
        }
        tail = (tail + chunk) % CAPACITY;
        count += chunk;
        // Wakes threads blocked in awaitRoom.
        notifyAll();
        return chunk;
    }

    /**
     * Read up to {@code maxLen} bytes into {@code dst} at {@code off}. Never
     * blocks; returns the bytes actually available (possibly 0).
     */
    synchronized int read(byte[] dst, int off, int maxLen) {
        int avail = Math.min(maxLen, count);
        if (avail <= 0) {
            return 0;
        }
        // Same wrap split as write. head advances modulo CAPACITY.
        int firstPart = Math.min(avail, CAPACITY - head);
        System.arraycopy(buffer, head, dst, off, firstPart);
        int secondPart = avail - firstPart;
        if (secondPart > 0) {
            System.arraycopy(buffer, 0, dst, off + firstPart, secondPart);
        }
        head = (head + avail) % CAPACITY;
        count -= avail;
        // Reading frees space, so a producer waiting in awaitRoom is woken.
        notifyAll();
        return avail;
    }

    /** If the ring is full, wait up to {@code millis}; returns the free bytes. */
    synchronized int awaitRoom(int millis) throws InterruptedException {
        // Waits at most once. After a timeout or early wakeup it may still return 0, so callers
        // must loop.
        if ((CAPACITY - count) <= 0) {
            wait(millis);
        }
        return CAPACITY - count;
    }

    /** Currently buffered bytes. */
    synchronized int available() {
        return count;
    }

    /** Drop all buffered bytes. Wakes any waiting producer. */
    synchronized void clear() {
        head = 0;
        tail = 0;
        count = 0;
        notifyAll();
    }
}
