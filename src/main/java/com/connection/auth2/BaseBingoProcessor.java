/*
 * Processor kind that reports its name as BaseBingoProcessor and requires subclasses to supply a
 * byte array through getBingoData.
 */
package com.connection.auth2;

import java.util.List;

public abstract class BaseBingoProcessor extends BaseAuthProcessor {
    public BaseBingoProcessor(List list, String name) {
        super(list, name);
    }

    @Override
    public String getProcessorName() {
        return "BaseBingoProcessor";
    }

    public abstract byte[] getBingoData();
}
