package app.activity.base;

/**
 * Marker interface for activities.
 */
public interface ActivityMarker {

}
