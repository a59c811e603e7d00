/*
 * Empty abstract base type; it declares no fields or methods.
 */
package app.activity.contractdetails2;

public abstract class BaseDetailsPart {
}
