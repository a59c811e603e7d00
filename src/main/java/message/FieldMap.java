package message;

import java.util.List;

/**
 * Read access to the parsed fields of a received message, keyed by tag number
 * (implemented by fix.message.SettingsStore).
 */
public interface FieldMap {

	boolean has(int tag);

	String getString(int tag);

	/** Every value of the tag in arrival order; empty when absent. */
	List<String> getAll(int tag);
}
