/*
 * Carries the parameters of an account request: a StudyCapabilities context and a key fixed at
 * construction, plus a label and a token that stay mutable. Every constructor chains down to the
 * four-argument one. The Position constructor also copies the position's token, which the other
 * constructors leave null.
 */
package app.requests;

import app.study.StudyCapabilities;

import portfolio.Position;

public class AccountRequest {
    public final StudyCapabilities context;
    public String label;
    public String token;
    public final String key;

    /**
     * Takes the capabilities, key and label from the position and then sets the token, since the
     * chained constructors never assign it.
     */
    public AccountRequest(Position position) {
        this(position.getStudyCapabilities(), position.getKey(), position.getLabel());
        setToken( position.getToken());
    }

    public AccountRequest(StudyCapabilities context, String key) {
        this(context, key, null);
    }

    public AccountRequest(StudyCapabilities context, String key, String label) {
        this(context, key, 0, label);
    }

    public AccountRequest(StudyCapabilities context, String key, int callbackId, String label) {
        this.context = context;
        this.key = key;
        this.label = label;
    }

    public StudyCapabilities getContext() {
        return context;
    }

    public String getLabel() {
        return label;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getKey(){
        return key;
    }
}
