package app.resources.ids;

/**
 * Holds one resource identifier as a named integer constant.
 */
public abstract class ViewIds
{
    public static final int rowLayoutId = 2131231824;
}
