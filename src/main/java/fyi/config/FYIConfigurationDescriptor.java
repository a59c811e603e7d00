/*
 * Holds a configuration type and an insertion-ordered map from property type to bounds. clone
 * builds a new descriptor whose map holds cloned bounds under the same key objects, so changing
 * the copy's map leaves the original's map alone.
 */
package fyi.config;

import feature.fyi.lib.model.InternedIdentifier;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * type and property bounds of an FYI configuration
 *
 */
public class FYIConfigurationDescriptor implements Cloneable {

    /**
     * Map&lt;FYIPropertyType, FYIPropertyBounds&gt;
     */
    public final Map propertyBounds = new LinkedHashMap<FYIPropertyType, FYIPropertyBounds>();
    public final InternedIdentifier type;

    public FYIConfigurationDescriptor(final InternedIdentifier type) {
        this.type = type;
    }

    /**
     * @param bounds Map&lt;FYIPropertyType, FYIPropertyBounds&gt;
     */
    public void putAllBounds(final Map bounds) {
        // Merges into the existing map: bounds for a key already present are replaced, and other
        // entries stay.
        propertyBounds.putAll(bounds);
    }

    @Override
    public FYIConfigurationDescriptor clone() {
        final FYIConfigurationDescriptor fcd = new FYIConfigurationDescriptor(type);
        final Map linkMap = new LinkedHashMap<FYIPropertyType, FYIPropertyBounds>();

        final Iterator iterator = propertyBounds.keySet().iterator();
        while (iterator.hasNext()) {
            final Object key = iterator.next();
            final Object value = propertyBounds.get(key);
            // Every value must be an FYIPropertyBounds; another type fails the cast.
            linkMap.put(key, ((FYIPropertyBounds) value).clone());
        }

        fcd.putAllBounds(linkMap);
        return fcd;
    }

    /**
     * @return Map&lt;FYIPropertyType, FYIPropertyBounds&gt;
     */
    public Map getPropertyBounds() {
        // Returns the live map, so callers such as FyiSettingConf.applyUpdate change this
        // descriptor through it.
        return propertyBounds;
    }

    public InternedIdentifier getType() {
        return type;
    }

    @Override
    public String toString() {
        // Needs a non-null type, since getName is called on it.
        return "FYIConfigurationDescriptor [type=" + type.getName() +
               ", propertyBounds(k,v)=" + propertyBounds +
               "]";
    }

}
