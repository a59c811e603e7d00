package com.connection.auth2;

import java.util.List;

/**
 * Holds the SWTK descriptor for a one-time passcode exchange; subclasses implement the steps.
 */
public abstract class OneTimePasscodeProcessor extends BaseAuthProcessor {
    public final AuthenticationMessageSWTK.SwtkTokenDescriptor context;

    public abstract void begin();

    public abstract void fail();

    public abstract void handleResponse();

    public abstract boolean isDone();

    /**
     * The permitted netlocs and protocol id go to the base processor.
     */
    public OneTimePasscodeProcessor(List<String> permittedNetloc, AuthenticationMessageSWTK.SwtkTokenDescriptor context, String protocolId) {
        super(permittedNetloc, protocolId);
        this.context = context;
    }

    @Override
    public String getProcessorName() {
        return "OneTimePassCodeProcessor";
    }

    public AuthenticationMessageSWTK.SwtkTokenDescriptor getContext() {
        return this.context;
    }
}
