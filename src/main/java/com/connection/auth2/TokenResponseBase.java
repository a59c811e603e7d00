package com.connection.auth2;

public abstract class TokenResponseBase {
    public TokenResponseBase() {
    }
}
