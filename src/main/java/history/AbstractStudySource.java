/*
 * Empty abstract class with no fields or methods, usable only as a supertype.
 */
package history;

public abstract class AbstractStudySource {

}
