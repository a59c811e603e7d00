package keystore;

/** Simulator for MOBILEPLAT-163 and MOBILEPLAT-11612 */
public interface AliasProvider {
    /**
     * When this alias matches a requester's alias, getKeyEntry throws a KeyStoreException.
     */
    String alias();
}
