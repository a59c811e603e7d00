package sso;

/**
 * Abstract SSO Handler
 */
public abstract class AbstractSsoHandler {

}
