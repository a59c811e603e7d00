/*
 * Declares one accessor that returns an integer root id.
 */
package app.root;

public interface RootDescriptor {

	int getRootId();

}
