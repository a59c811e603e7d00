/*
 * Keeps string pairs in a ParsedProperties and moves them between a serialized string and a plain
 * Map. The optional name, when given, serves as the separator of the serialized form.
 */
package app.shared.persistent;

import app.webapp.Loadable;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;

import java.util.HashMap;
import java.util.Map;

public class PersistentMap implements Serializable2, Loadable {

	public final String name;
	/**
	 * Parses with pairParser and falls back to the default separator when name is null.
	 */
	public final ParsedProperties backing = new ParsedProperties() {
		@Override
		public String getSeparator() {
			return null != name ? name : super.getSeparator();
		}

		@Override
		public PropertyParser getParser() {
			return pairParser;
		}
	};
	public PersistentMap() {
		this(null);
	}

	public PersistentMap(String name) {
		this.name = name;
	}

	@Override
	public String serialize() {
		return backing.serialize();
	}

	@Override
	public void load(String stream) {
		backing.load(stream);
	}

	/**
	 * Copies into a new HashMap, so changes to the result don't reach backing.
	 */
	public Map toMap() {
		Map ret = new HashMap<>();
		for (Object o : backing.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			ret.put(entry.getKey(), entry.getValue());
		}
		return ret;
	}

	/**
	 * Clears first, so keys missing from map are dropped rather than kept.
	 */
	public void fromMap(Map map) {
		backing.clear();
		backing.putAll(map);
	}
}
