/*
 * Something that copies its bytes into an output buffer and can skip ahead.
 */
package text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface ByteSource {
    int drainTo(ByteArrayOutputStream output) throws IOException;

    void skip(int byteCount);
}
