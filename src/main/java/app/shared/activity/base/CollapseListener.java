package app.shared.activity.base;

/**
 * Callback of a collapse to an activity (BaseActivity.collapseTo): the collapse events of
 * {@link ActivityEventHandler}.
 */
public interface CollapseListener extends ActivityEventHandler {
}
