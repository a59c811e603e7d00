package com.connection.auth2;

public abstract class TokenRequestBase {
    public TokenRequestBase() {
    }
}
