package app.shared.account;

/**
 * Tells an account chooser whether a pick changes the current account or the default one.
 */
public enum AccountOperationMode {
   /** current operation */
   SELECT_ACCOUNT,
   /** default account */
   SET_DEFAULT_ACCOUNT
}
