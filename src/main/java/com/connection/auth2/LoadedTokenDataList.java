/*
 * Maps token type to loaded token data, keyed by each entry's own getTokenType, so a later entry
 * of the same type replaces the earlier one. Queries treat some types as pairs: TST or TST-PIN
 * counts as a TST token, and soft token or Zenith key counts as a soft token. In each pair the
 * first type is preferred.
 */
package com.connection.auth2;

import java.util.HashMap;
import java.util.List;

public class LoadedTokenDataList extends HashMap<XYZSessionTokenType, LoadedTokenData> {

    public static enum ReadTokensMode {
        UseCacheTokens, ReadTokensFromPersistence;
    }

    public LoadedTokenDataList() {

    }

    public LoadedTokenDataList(LoadedTokenData data) {
        this.put(data.getTokenType(), data);
    }

    /**
     * Each element is cast to LoadedTokenData, so any other element type throws
     * ClassCastException. For duplicate types, the last one wins.
     */
    public LoadedTokenDataList(List tokenList) {

        for (Object tokenObject : tokenList) {
            LoadedTokenData stData = (LoadedTokenData) tokenObject;
            this.put(stData.getTokenType(), stData);
        }
    }

    /**
     * Copies the mappings; the LoadedTokenData objects themselves are shared with the source.
     */
    public LoadedTokenDataList(LoadedTokenDataList tokenList) {

        this.putAll(tokenList);

    }

    @Override
    public String toString() {
        return "LoadedTokenDataList hasTST:"
                + hasTstToken() + " hasPST:"
                + hasPermToken() + " hasSt:"
                + hasSoftToken();
    }


    /**
     * Removes from a copy, leaving this map unchanged.
     */
    public LoadedTokenDataList withoutSoftToken() {
        LoadedTokenDataList ltl = new LoadedTokenDataList(this);
        ltl.remove(XYZSessionTokenType.SOFT_TOKEN);
        return ltl;
    }


    /**
     * Returns an arbitrary entry, because HashMap order is unspecified; returns null when the map
     * is empty.
     */
    public LoadedTokenData first() {
        for (LoadedTokenData stData : this.values()) {
            return stData;
        }
        return null;
    }

    public boolean hasTstToken() {
        return get(XYZSessionTokenType.TST_TOKEN) != null || get(XYZSessionTokenType.TST_PIN_TOKEN) != null;
    }

    /**
     * Ignores the permanent token, so a map holding TST and PERM without a soft token still
     * counts.
     */
    public boolean hasTstOnly() {
        return hasTstToken() && !hasSoftToken();
    }

    public boolean hasSoftToken() {
        return getSoftOrZenithToken() != null;
    }

    public boolean hasPermToken() {
        return get(XYZSessionTokenType.PERM_TOKEN)!=null;
    }

    public LoadedTokenData getPermToken() {
        return get(XYZSessionTokenType.PERM_TOKEN);
    }

    public void addToken(LoadedTokenData usingToken) {
        put(usingToken.getTokenType(), usingToken);
    }

    public void removePermToken() {
        remove(XYZSessionTokenType.PERM_TOKEN);
    }

    public LoadedTokenData getSoftOrZenithToken() {
        LoadedTokenData st = this.get(XYZSessionTokenType.SOFT_TOKEN);
        return st != null ? st : this.get(XYZSessionTokenType.ZENITH_KEY);
    }

    /**
     * The Comparable returns 0 only for the identical type. findMatch tests for 0 alone, so the
     * ordering value from Integer.compare is never used.
     */
    public LoadedTokenData getTokenOfType(final XYZSessionTokenType type) {
        return findMatch(new Comparable() {
            @Override
            public int compareTo(Object o) {
                LoadedTokenData data = (LoadedTokenData) o;
                return data.getTokenType() == type ? 0 : Integer.compare(data.getTokenType().id(),
                        type.id());
            }
        });
    }

    /** The soft token (ST) of the list, or null. */
    public LoadedTokenData getStToken() {
        return get(XYZSessionTokenType.SOFT_TOKEN);
    }

    public LoadedTokenData getTstToken() {
        LoadedTokenData st = this.get(XYZSessionTokenType.TST_TOKEN);
        return st != null ? st : get(XYZSessionTokenType.TST_PIN_TOKEN);
    }

    /**
     * Returns the first value, in map iteration order, for which compareTo gives 0, or null if
     * none does.
     */
    public LoadedTokenData findMatch(Comparable cmp) {
        for (LoadedTokenData token : values()) {
            if (cmp.compareTo(token) == 0) {
                return token;
            }
        }
        return null;
    }


}
