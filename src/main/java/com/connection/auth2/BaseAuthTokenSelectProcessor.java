/*
 * Processor kind that selects a token. isTokenSelection reports true, and subclasses must
 * implement selectAuthMethod, which is handed an EncryptedToken.
 */
package com.connection.auth2;

import java.util.List;

import app.auth.EncryptedToken;

public abstract class BaseAuthTokenSelectProcessor extends BaseAuthProcessor {
    public BaseAuthTokenSelectProcessor(List list, String name) {
        super(list, name);
    }

    @Override
    public boolean isTokenSelection() {
        return true;
    }

    @Override
    public String getProcessorName() {
        return "BaseAuthTokenSelectProcessor";
    }

    public abstract void selectAuthMethod(EncryptedToken encryptedToken);
}
