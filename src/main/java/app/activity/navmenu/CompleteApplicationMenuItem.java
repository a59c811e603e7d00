/*
 * Navigation menu leaf item of type COMPLETE_APPLICATION with no children: getChildren returns a
 * new empty list on each call, and the child count is fixed at zero.
 */
package app.activity.navmenu;

import java.util.ArrayList;
import java.util.List;

public final class CompleteApplicationMenuItem implements NavMenuItem  {

    public final Type type = Type.COMPLETE_APPLICATION;


    @Override
    public Type getType() {
        return type;
    }


    @Override
    public List getChildren() {
        return new ArrayList();
    }


    @Override
    public int getChildCount() {
        return 0;
    }
}
