/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.client;

public abstract class BaseClientStub {}
