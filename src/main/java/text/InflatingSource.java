package text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.MessageUtils;

/**
 * Reads a compressed byte array through a stream that each subclass opens in openStream, copying
 * all output into a caller's buffer. Instances come from create, which hands the array to the
 * factory registered with setFactory; calling create before that throws NullPointerException.
 */
public abstract class InflatingSource implements ByteSource {
    public static SourceFactory factory;

    public interface SourceFactory {
        ByteSource createSource(byte[] data);
    }

    public final ByteArrayInputStream input;

    public InflatingSource(byte[] data) {
        this.input = new ByteArrayInputStream(data);
    }

    public static ByteSource create(byte[] compressed) {
        return factory.createSource(compressed);
    }

    public static void setFactory(SourceFactory newFactory) {
        factory = newFactory;
    }

    // Returns -1 plus any later reads when the first read hits the end of the stream.
    @Override
    public int drainTo(ByteArrayOutputStream output) throws IOException {
        // The stream is closed on every exit; an IOException is logged and rethrown.
        try (InputStream stream = openStream()) {
            byte[] buffer = new byte[128];

            int totalBytes = stream.read(buffer);
            if (totalBytes != -1) {
                output.write(buffer, 0, totalBytes);
            }

            int bytesRead = 0;
            // Keeps reading 128 bytes at a time while the stream reports bytes available.
            while (stream.available() != 0 && bytesRead != -1) {
                bytesRead = stream.read(buffer);
                if (bytesRead != -1) {
                    output.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }
            }

            return totalBytes;
        } catch (IOException e) {
            MessageUtils.logError("Error decompressing: " + e);
            throw e;
        }
    }

    public ByteArrayInputStream getInput() {
        return input;
    }

    public abstract InputStream openStream();

    @Override
    public void skip(int byteCount) {
        // A failed skip is only logged; the caller is not told.
        try {
            input.skip(byteCount);
        } catch (Exception e) {
            MessageUtils.logError("Error: could not skip bytes - " + e);
        }
    }
}
