package mktdata;

import java.util.List;

import app.flags.BitMask;
import fix.tag.FieldTags;

/**
 * One market data subscription inside a quote request ("i"/"I"): the record's server id, the
 * field ids it asks for, and optional mask, contract key, key suffix and option.
 *
 * Written as SERVER_ID, MARKET_DATA (the requested field ids), then, when set, FIELD_MASK (BitMask
 * in base64), CONTRACT_KEY, MARKET_DATA_KEY (key suffix) and OPTIONS; one group per request.
 */
public class MarketRequest {

    private final String serverId;
    private final String fields;
    private final BitMask mask;
    private String contractKey;
    private Object option;
    private final String keySuffix;

    public MarketRequest(String serverId, String fields, BitMask mask, String contractKey, Object option, String keySuffix) {
        this.serverId = serverId;
        this.fields = fields;
        this.mask = mask;
        this.contractKey = contractKey;
        this.option = option;
        this.keySuffix = keySuffix;
    }

    public String getServerId() {
        return serverId;
    }

    public String getFields() {
        return fields;
    }

    public BitMask getMask() {
        return mask;
    }

    public String getContractKey() {
        return contractKey;
    }

    public void setContractKey(String contractKey) {
        this.contractKey = contractKey;
    }

    public Object getOption() {
        return option;
    }

    public void setOption(Object option) {
        this.option = option;
    }

    public String getKeySuffix() {
        return keySuffix;
    }

    public void appendTo(StringBuffer sb) {
        FieldTags.SERVER_ID.write(sb, serverId);
        FieldTags.MARKET_DATA.write(sb, fields);
        if (mask != null && mask != BitMask.EMPTY && BitMask.isValid(mask)) {
            FieldTags.FIELD_MASK.write(sb, BitMask.toBase64(mask));
        }
        if (contractKey != null) {
            FieldTags.CONTRACT_KEY.write(sb, contractKey);
        }
        if (keySuffix != null) {
            FieldTags.MARKET_DATA_KEY.write(sb, keySuffix);
        }
        if (option != null) {
            FieldTags.OPTIONS.write(sb, option.toString());
        }
    }

    /** Writes every MarketRequest of the list, in order. */
    public static void appendVariants(List variants, StringBuffer sb) {
        if (variants == null) {
            return;
        }
        for (Object variant : variants) {
            ((MarketRequest) variant).appendTo(sb);
        }
    }

    @Override
    public String toString() {
        return "MarketRequest[" + serverId + ": " + fields + (keySuffix != null ? ", " + keySuffix : "") + "]";
    }
}
