/*
 * Raw-typed ArrayList base class; the second constructor copies a collection in its iteration
 * order.
 */
package app.intro;

import java.util.ArrayList;
import java.util.Collection;

public abstract class DescriptorList extends ArrayList {
    public DescriptorList() {
    }

    public DescriptorList(Collection collection) {
        super(collection);
    }
}
