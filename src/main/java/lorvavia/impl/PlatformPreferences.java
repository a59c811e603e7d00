package lorvavia.impl;

import AlvoVik.IPlatformAccessor;

/**
 * String preferences of the authenticator kept in the device store of the platform accessor.
 */
public class PlatformPreferences {

    public IPlatformAccessor accessor;

    public void setAccessor(IPlatformAccessor accessor) {
        this.accessor = accessor;
    }

    public String getString(String key) {
        return accessor.getValue(key);
    }

    public void putString(String key, String value) {
        accessor.setValue(key, value);
    }
}
