/*
 * Processor kind that reports its name as BasePlatinumProcessor and requires subclasses to supply
 * a string, an int and a key string, each through its own getter.
 */
package com.connection.auth2;

import java.util.List;

public abstract class BasePlatinumProcessor extends BaseAuthProcessor {
    public BasePlatinumProcessor(List list, String name) {
        super(list, name);
    }    @Override
    public String getProcessorName() {
        return "BasePlatinumProcessor";
    }



    public abstract String getPlatinumString();

    public abstract int getPlatinumInt();

    public abstract String getPlatinumKey();
}
