/*
 * Memberless abstract class, usable only as a marker type.
 */
package app.activity.contractdetails2;

public abstract class RelatedRowMarker {
}
