package sab.gt.shared.interfaces;

/**
 * A subscription that re-checks the user's options trading capabilities (and so the pending
 * redirect) when refreshed.
 */
public interface IOptionsUserCapabilitiesHelper {

    void refresh();
}
