package digest;

import com.connection.auth2.CipherProvider;

/**
 * Message digest engine based on the standard MD5 implementation from Java.
 * Use install() to register this provider.
 */
public class Md5Digest extends CipherProvider {

    public DigestHelper digest = new DigestHelper("MD5", 16);

    /**
     * Registers a factory so every CipherProvider created afterwards is a new Md5Digest.
     */
    public static void install() {
        CipherProvider.setFactory(new CipherProvider.Factory() {
            @Override
            public CipherProvider create() {
                return new Md5Digest();
            }
        });
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        digest.update(bytes);
        return digest.finish();
    }
}
