package rules;

/**
 * The result of a scanner run that the watchlist library opens as quotes (ScannerResultStarter).
 */
public interface ScannerResultData extends ScannerSelection {
}
