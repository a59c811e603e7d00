package codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.IntConsumer;

/**
 * Pushes a whole input stream through an encoding output stream (e.g. Base64OutputStream): the bytes are copied in
 * chunks, the progress listener hears the percent copied (of in.available() at the start; 100 at the end), and out
 * is closed at the end, so an encoder writes its last group before the caller reads the result.
 */
public final class StreamEncoder {

    private static final StreamEncoder INSTANCE = new StreamEncoder();
    private static final int CHUNK = 8 * 1024;

    private StreamEncoder() {
    }

    public static StreamEncoder getInstance() {
        return INSTANCE;
    }

    public void encode(InputStream in, OutputStream out, IntConsumer progress) throws IOException {
        long total = in.available();
        long done = 0;
        byte[] buffer = new byte[CHUNK];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    progress.accept((int) Math.min(100, done * 100 / total));
                }
            }
        } finally {
            out.close();
        }
        progress.accept(100);
    }
}
