/*
 * Keeps one process-wide ComponentCallback in a public static field, which setInstance replaces.
 */
package utils;

public abstract class ComponentRegistry {

	public static ComponentCallback instance;

	public static void setInstance(ComponentCallback instanceToSet) {
		instance = instanceToSet;
	}

    public interface ComponentCallback {
    }
}
