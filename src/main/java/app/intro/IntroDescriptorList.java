/*
 * Descriptor list with a static sorted registry shared by all instances; the constructor iterates
 * a freshly created, empty list, so it adds nothing.
 */
package app.intro;

import java.util.Objects;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class IntroDescriptorList extends DescriptorList {
    public static final Set registry = new TreeSet();

    public IntroDescriptorList() {
        Iterator it = iterator();
        if (it.hasNext()) {
            Objects.requireNonNull(it.next());
            throw null;
        }
    }
}
