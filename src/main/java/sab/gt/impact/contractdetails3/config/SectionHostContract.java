/*
 * Declares an empty abstract class in the config package, with no members or behavior.
 */
package sab.gt.impact.contractdetails3.config;

public abstract class SectionHostContract
{

}
