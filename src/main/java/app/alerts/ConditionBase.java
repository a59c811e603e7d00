/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.alerts;

public abstract class ConditionBase {

}
