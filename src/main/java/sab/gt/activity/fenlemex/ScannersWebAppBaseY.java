/*
 * Declares an empty abstract class with no fields or methods.
 */
package sab.gt.activity.fenlemex;

public abstract class ScannersWebAppBaseY {}
