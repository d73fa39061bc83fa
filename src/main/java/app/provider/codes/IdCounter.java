/*
 * Hands out ids from one shared AtomicInteger, so next, nextEven and nextOdd all draw from the
 * same sequence and cannot return the same value until the counter wraps.
 */
package app.provider.codes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide counter handing out unique integer ids
 */
public final class IdCounter {
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Values of the wrong parity are used up and skipped. The method throws only if the thread is
     * interrupted while it is still searching.
     */
    public static final int nextEven() throws RuntimeException {
        do {
            int counter = IdCounter.counter.getAndIncrement();
            if ((counter % 2) == 0) return (counter);
        } while (!Thread.currentThread().isInterrupted());
        throw (new RuntimeException(new InterruptedException()));
    }

    public static final int nextOdd() throws RuntimeException {
        do {
            int counter = IdCounter.counter.getAndIncrement();
            if ((counter % 2) == 1) return (counter);
        } while (!Thread.currentThread().isInterrupted());
        throw (new RuntimeException(new InterruptedException()));
    }

    public static final int next() {
        return (IdCounter.counter.getAndIncrement());
    }
}
