/*
 * Empty abstract class with no members, so it serves only as a type.
 */
package sab.gt.activity.melneno.restapiwebapp;

public abstract class RestWebAppMarkerTwo {
}
