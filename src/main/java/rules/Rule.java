package rules;

/**
 * A scanner rule of the scanners library whose results are shown as quotes (ScannersLibraryWebAppSubscription's
 * scan result action).
 */
public interface Rule extends ScannerSelection {
}
