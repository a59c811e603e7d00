package fingerprint.auth;

import android.content.Context;
import android.os.Handler;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * The device's fingerprint sensor (over AndroidX FingerprintManagerCompat): whether there is one,
 * whether a finger is enrolled, and a fingerprint authentication with its callbacks.
 */
@SuppressWarnings("deprecation")
public class FingerprintManagerWrapper {
    private final FingerprintManagerCompat manager;

    private FingerprintManagerWrapper(Context context) {
        this.manager = FingerprintManagerCompat.from(context);
    }

    public static FingerprintManagerWrapper from(Context context) {
        return new FingerprintManagerWrapper(context);
    }

    public static FingerprintManagerWrapper create(Context context) {
        return from(context);
    }

    public boolean isHardwareDetected() {
        return manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager.hasEnrolledFingerprints();
    }

    public void authenticate(CryptoObject crypto, int flags, CancellationSignal cancel, final FingerprintCallback callback,
                             Handler handler) {
        manager.authenticate(crypto != null ? crypto.toCompat() : null, flags, cancel,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        callback.onAuthenticationError(errMsgId, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpMsgId, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(new FingerprintResult(
                                result.getCryptoObject() != null ? new CryptoObject(result.getCryptoObject()) : null));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                }, handler);
    }

    /** The key material an authentication unlocks (a cipher, a signature or a MAC, or none). */
    public static class CryptoObject {
        private final Cipher cipher;
        private final Signature signature;
        private final Mac mac;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
            this.signature = null;
            this.mac = null;
        }

        public CryptoObject(Signature signature) {
            this.cipher = null;
            this.signature = signature;
            this.mac = null;
        }

        public CryptoObject(Mac mac) {
            this.cipher = null;
            this.signature = null;
            this.mac = mac;
        }

        CryptoObject(FingerprintManagerCompat.CryptoObject compat) {
            this.cipher = compat.getCipher();
            this.signature = compat.getSignature();
            this.mac = compat.getMac();
        }

        public Cipher getCipher() {
            return cipher;
        }

        public Signature getSignature() {
            return signature;
        }

        public Mac getMac() {
            return mac;
        }

        /** Null when it holds nothing (an authentication without key material). */
        FingerprintManagerCompat.CryptoObject toCompat() {
            if (cipher != null) {
                return new FingerprintManagerCompat.CryptoObject(cipher);
            }
            if (signature != null) {
                return new FingerprintManagerCompat.CryptoObject(signature);
            }
            if (mac != null) {
                return new FingerprintManagerCompat.CryptoObject(mac);
            }
            return null;
        }
    }

    /** The outcome of a successful authentication. */
    public static class FingerprintResult {
        private final CryptoObject cryptoObject;

        public FingerprintResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public abstract static class FingerprintCallback {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(FingerprintResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
