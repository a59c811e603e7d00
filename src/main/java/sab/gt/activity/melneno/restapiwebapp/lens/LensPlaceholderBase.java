/*
 * Empty abstract class with no members or behaviour.
 */
package sab.gt.activity.melneno.restapiwebapp.lens;

public abstract class LensPlaceholderBase { }
