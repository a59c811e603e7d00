/*
 * Childless list item that carries only one boolean; it reports view type 5, zero children, an
 * empty child list and a null payload.
 */
package app.contract4;

import java.util.Collections;
import java.util.List;

import app.typeahead.ContractListItem;

public final class FlagRow implements ContractListItem {
    public final boolean flag;
    public FlagRow(boolean flag) {
        this.flag = flag;
    }

    public final boolean isFlag() {
        return flag;
    }

    @Override
    public List getChildren() {
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getViewType() {
        return 5;
    }

    public Void getPayload() {
        return null;
    }
}
