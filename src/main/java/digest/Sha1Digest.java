/*
 * Registers a Hasher factory whose hashers are each a SHA-1 engine over their own DigestHelper
 * with a 20-byte output. Updates accumulate until finish; process feeds one last input and
 * finishes in one call, after which the digest starts fresh.
 */
package digest;

import com.connection.auth2.Hasher;

/**
 * Message digest engine based on standard SHA-1 implementation from Java.
 * Use install() to register this provider.
 */

public class Sha1Digest extends Hasher {
    public final DigestHelper digest = new DigestHelper("SHA-1", 20);

    public static void install() {
        Hasher.setFactory(new Hasher.Factory() {
            @Override
            public Hasher create() {
                return new Sha1Digest();
            }
        });
    }

    @Override
    public void updateByte(byte b) {
        digest.update(new byte[]{b});
    }

    @Override
    public void updateBytes(byte[] input) {
        digest.update(input);
    }

    @Override
    public byte[] process(byte[] input) {
        digest.update(input);
        return digest.finish();
    }

    @Override
    public byte[] finish() {
        return digest.finish();
    }
}
