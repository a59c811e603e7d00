/*
 * Base for authentication processors. The constructor copies the given step list into a list the
 * processor owns and stores a name. Subclasses supply buildToken and process, and override
 * isTokenSelection and getProcessorName to report their kind. requestToken asks the protocol for a
 * permanent token and, only when one comes back, sends a SessionAuthMessage with code 6 through
 * the callback before returning it.
 */
package com.connection.auth2;

import java.util.ArrayList;
import java.util.List;

import text.BigNumber;
import text.Logger;

/*
 * Base class for processors that hold a list of authentication steps
 */
public abstract class BaseAuthProcessor {
    public final String name;
    public final List steps = new ArrayList<>();

    public BaseAuthProcessor(List list, String name) {
        super();
        this.steps.addAll(list);
        this.name = name;
    }

    public boolean isTokenSelection() {
        return false;
    }

    public String getProcessorName() {
        return "BaseAuthProcessor";
    }

    public abstract BigNumber buildToken();

    public BigNumber requestToken(AuthenticationProtocol protocol, AuthenticationProtocol.AuthenticationCallback callback, Logger logger) {
        BigNumber token = protocol.initPermanentToken();
        if (token != null) {
            callback.sendMessage(new SessionAuthMessage(6, logger));
        }

        return token;
    }

    public abstract void process(String tokenData);

    public String getName() {
        return this.name;
    }

    public List getSteps() {
        // Returns the live list, not a copy, so changes made by callers alter this processor's
        // steps.
        return this.steps;
    }

    /** The steps as the token types they are (the protocol's app.auth.EncryptedToken list). */
    @SuppressWarnings("unchecked")
    public List<app.auth.EncryptedToken> getEncryptedTokens() {
        return this.steps;
    }
}
