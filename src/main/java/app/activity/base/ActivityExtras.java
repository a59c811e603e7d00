/*
 * Empty abstract class with no members, so it declares no extras.
 */
package app.activity.base;

public abstract class ActivityExtras {}
