package app.activity.navmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu node built in code (the REST menu parent and its loaded children): type, optional descriptor,
 * sub-items and the hidden items a child fills once its list is loaded.
 */
public class BaseMenuItem implements NavMenuItem {
    private final NavMenuItem.Type type;
    private final NavMenuItemDescriptor item;
    private final List children = new ArrayList();
    private final List hiddenItems = new ArrayList();

    public BaseMenuItem(NavMenuItem.Type type, NavMenuItemDescriptor item) {
        this.type = type;
        this.item = item;
    }

    @Override
    public NavMenuItem.Type getType() {
        return type;
    }

    public NavMenuItemDescriptor getItem() {
        return item;
    }

    public List getHiddenItems() {
        return hiddenItems;
    }

    @Override
    public List getChildren() {
        return children;
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }
}
