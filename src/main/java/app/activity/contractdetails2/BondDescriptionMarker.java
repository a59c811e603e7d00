/*
 * Empty abstract class with no members, usable only as a marker type.
 */
package app.activity.contractdetails2;

public abstract class BondDescriptionMarker {
}
