/*
 * Empty abstract base type that declares no state or behavior of its own.
 */
package app.activity.contractdetails2;

public abstract class BaseSectionModel {
}
