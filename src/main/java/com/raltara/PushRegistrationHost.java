package com.raltara;

/**
 * Where PushRegistration registers the device: the registration URL and the host name its SSL
 * certificate must match.
 */
public interface PushRegistrationHost {
    /** The registration endpoint URL. */
    String host();

    /** The host (or parent domain) the endpoint's certificate is accepted for. */
    String allowedSslHost();
}
