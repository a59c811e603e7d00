/*
 * Collects hex hashes of session tokens, keyed by token type name, and renders them in a fixed
 * type order. The constructor fixes the allowed types and their order. putHash and
 * putHashFromToken store entries only for those types. joinHashes and buildHashList walk the types
 * in that order and skip any type with no hash.
 */
package com.connection.auth2;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import text.CoreUtils;

public class SessionTokenHashes {
    public final Map<String, String> hashes = new HashMap<String, String>();
    /**
     * Insertion order (soft, perm, TST, zenith) sets the output order and is the only set of types
     * accepted.
     */
    public final Set<String> tokenTypes = new LinkedHashSet<String>();

    public SessionTokenHashes() {
        tokenTypes.add(XYZSessionTokenType.SOFT_TOKEN.tokenName());
        tokenTypes.add(XYZSessionTokenType.PERM_TOKEN.tokenName());
        tokenTypes.add(XYZSessionTokenType.TST_TOKEN.tokenName());
        tokenTypes.add(XYZSessionTokenType.ZENITH_KEY.tokenName());

    }

    public static SessionTokenHashes create(){
        return new SessionTokenHashes();
    }

    public final void appendHashValue(StringJoiner sj, String tokenType) {
        String hashVal = this.hashes.get(tokenType);
        if (hashVal != null) {
            sj.add(hashVal);
        }
    }

    public String joinHashes() {
        StringJoiner sj = new StringJoiner(";");
        // With soft "a1" and TST "c3" stored, the result is "a1;c3"; with no hashes it is empty.
        tokenTypes.forEach(tokenType -> appendTokenHash(sj, tokenType));
        return sj.toString();
    }

    public final void appendTokenHash(StringJoiner sj, String tokenType) {
        appendHashValue(sj, tokenType);
    }

    public final void appendShortHash(StringBuilder sb, String tokenType) {
        String hashVal = this.hashes.get(tokenType);
        if (hashVal != null) {
            // A comma goes only between entries, never before the first one.
            if(sb.length() > 0){
                sb.append(",");
            }
            sb.append(hashVal);
        }
    }

    public SessionTokenHashes putHash(XYZSessionTokenType type, String hash) {
        // A blank hash or an unlisted type is ignored; a later hash for the same type replaces the
        // earlier one.
        if (CoreUtils.isNotBlank(hash) && tokenTypes.contains(type.tokenName())) {
            this.hashes.put(type.tokenName(), hash);
        }
        return this;
    }

    public SessionTokenHashes putHashFromToken(XYZSessionToken token) {
        if (token != null) {
            XYZSessionTokenType type = token.getType();
            if (tokenTypes.contains(type.tokenName())) {
                // The hash is computed from the entity token and replaces any value already stored
                // for that type.
                String hash = AuthTokenUtilities.sha1Hex(token.getEntityToken());
                hashes.put(type.tokenName(), hash);
            }
        }
        return this;
    }

    public String buildHashList(){
        StringBuilder sb = new StringBuilder();
        tokenTypes.forEach(tokenType -> appendShortHash(sb, tokenType));
        // "]" is always appended, so soft "a1" and TST "c3" give "a1,c3]" and no hashes gives "]".
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "short token hashes: " + buildHashList();
    }
}
