package app.provider.codes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    /**
     * @param from Input stream
     * @param to   Output stream
     * @return The number of bytes copied from {@code from} to {@code to}.
     * @throws IOException if reading or writing fails, or the current thread is interrupted before the end of input
     */
    public static int copy(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[65536];
        int read = 0;
        Thread thread = Thread.currentThread();
        do {
            // A zero-length read loops again. The interrupt flag is checked after every read.
            int n = from.read(buffer);
            if (n > 0) {
                to.write(buffer, 0, n);
                read += n;
                continue;
            }
            if (n < 0) {
                // Output is flushed only at end of input. If the thread is interrupted, the bytes
                // already written stay unflushed.
                to.flush();
                return (read);
            }
        } while (!thread.isInterrupted());
        throw (new IOException("Current thread has been interrupted"));
    }
}
