package app.rules;

import ac.MenuItem2;

/**
 * The user's stored scanners (rules) kept in step with the scanner entries from the server; the
 * store itself stands in ac.MenuItem2 (load, parseRules, requestLoad, LoadCallback, save, ...),
 * subclasses such as app.scanner2.ScannerHelper supply the storage.
 */
public abstract class RuleSetStore extends MenuItem2 {
}
