/*
 * Declares an empty abstract base type with no members.
 */
package orders;

public abstract class ConstructorTag {
	
}
