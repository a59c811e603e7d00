/*
 * An empty final class with no members, state or behaviour.
 */
package sab.gt.activity.fyi;

public final class NotificationMarker {}
