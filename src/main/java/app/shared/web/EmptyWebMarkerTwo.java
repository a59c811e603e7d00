/*
 * Declares an abstract class with no members, usable only as a type or superclass.
 */
package app.shared.web;

public abstract class EmptyWebMarkerTwo {}
