/*
 * Represents the "d" order request and its reply. Outgoing requests come from createRequest or
 * createRequestFor, which set a 30000 timeout and let the record or order write its own tags. The
 * ActionContext constructor instead rebuilds a message from an incoming payload. It copies the
 * request id, order ids, references, parent ids, warnings and JSON payloads from a settings store
 * into tags, and keeps the raw rows for getOrderEntries. getWarnings and the id getters then read
 * those tags back.
 */
package orders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import control.LinkTracker;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.message.SettingsStore;
import fix.message.TagValue;

import app.net.CqeManager;

import fix.tag.FieldTags;
import fix.tag.StringTag;

public class OrderSubmitMessage extends ApiMessage {
    /**
     * Boxed tag ids serve as settings-store keys and are compared with parsed tag numbers through
     * intValue.
     */
    public static final Integer localOrderIdTag = new Integer(FieldTags.localOrderIdTag.getTagId());
    public static final Integer orderIdTag = new Integer(FieldTags.orderIdTag.getTagId());
    public static final Integer orderRefTag = new Integer(FieldTags.orderRefTag.getTagId());
    public static final Integer parentOrderIdTag = new Integer(FieldTags.parentOrderIdTag.getTagId());
    public static final Integer warningValueTag = new Integer(FieldTags.warningValueTag.getTagId());
    public static final Integer warningKeyTag = new Integer(FieldTags.warningKeyTag.getTagId());
    public static final Integer warningDetailTag = new Integer(FieldTags.warningDetailTag.getTagId());

    /**
     * Only the ActionContext constructor fills this; messages built by the other constructors get
     * an empty list from getOrderEntries.
     */
    public List parsedRows = null;

    public OrderSubmitMessage(String key) {
        super(key);
    }

    public OrderSubmitMessage() {
        this("d");
    }

    public OrderSubmitMessage(ActionContext context) {
        this();

        // The settings store indexes the payload by tag id and gives, for each tag, the list of
        // values read below.
        SettingsStore settingsStore = MessageUtil.settingsOf(context.getPayload());

        // The matcher recognizes only the order id tag; getOrderEntries later reads the returned
        // rows as lists of TagValue.
        parsedRows = MessageUtil.filterTags(new MessageUtil.TagMatcher() {
            @Override
            public boolean matches(int tag) {
                return tag == OrderSubmitMessage.getOrderIdTag().intValue();
            }
        }, context.getPayload(), false);

        List localOrderIdList = settingsStore.getList(localOrderIdTag);
        List orderIdList = settingsStore.getList(orderIdTag);
        List refOrderIdList = settingsStore.getList(orderRefTag);
        List parentOrderIdList = settingsStore.getList(parentOrderIdTag);
        List reasonKeysList = settingsStore.getList(warningKeyTag);
        List reasonValuesList = settingsStore.getList(warningValueTag);
        List reasonDetailList = settingsStore.getList(warningDetailTag);
        // JSON payloads come from CqeManager.readServiceSettings rather than from a tag id lookup.
        List jsonPayloadList = CqeManager.readServiceSettings(settingsStore);

        // Tags are added in a fixed order: request id first, then each list in turn. A null list
        // adds nothing, and values keep their payload order, which getWarnings relies on to pair
        // keys with values by index.
        add(FieldTags.requestIdTag.ofRaw(context.getRequestId()));
        if (localOrderIdList != null) {
            for (String localOrderId : (List<String>) localOrderIdList) {
                add(FieldTags.localOrderIdTag.ofText(localOrderId));
            }
        }
        if (orderIdList != null) {
            for (String orderId : (List<String>) orderIdList) {
                add(FieldTags.orderIdTag.ofText(orderId));
            }
        }
        if (refOrderIdList != null) {
            for (String refOrderId : (List<String>) refOrderIdList) {
                add(FieldTags.orderRefTag.ofText(refOrderId));
            }
        }
        if (parentOrderIdList != null) {
            for (String parentOrderId : (List<String>) parentOrderIdList) {
                add(FieldTags.parentOrderIdTag.ofText(parentOrderId));
            }
        }
        if (reasonKeysList != null) {
            for (String reasonKey : (List<String>) reasonKeysList) {
                add(FieldTags.warningKeyTag.ofText(reasonKey));
                // Each warning key is also passed to LinkTracker.addLink as it is copied.
                LinkTracker.addLink(reasonKey);
            }
        }
        if (reasonValuesList != null) {
            for (String reasonValue : (List<String>) reasonValuesList) {
                add(FieldTags.warningValueTag.ofText(reasonValue));
            }
        }
        if (reasonDetailList != null) {
            for (String warningDetail : (List<String>) reasonDetailList) {
                add(FieldTags.warningDetailTag.ofText(warningDetail));
            }
        }
        if (jsonPayloadList != null) {
            for (String jsonPayload : (List<String>) jsonPayloadList) {
                add(FieldTags.jsonPayloadTag.ofText(jsonPayload));
            }
        }
    }

    public static Integer getOrderIdTag() {
        return orderIdTag;
    }

    public static ApiMessage createRequest(OrderRecord orderRecord) {
        OrderSubmitMessage message = new OrderSubmitMessage();
        message.setTimeout(30000L);
        // The record writes its own tags into the fresh message.
        orderRecord.writeTo(message);
        return message;
    }

    public static ApiMessage createRequestFor(Order order) {
        OrderSubmitMessage message = new OrderSubmitMessage();
        message.setTimeout(30000L);
        // clear() runs before serialize so that the order writes into an empty message.
        message.clear();
        order.serialize(message);
        return message;
    }

    /**
     * Builds a map from warning key to OrderWarning by pairing the i-th key tag with the i-th
     * value tag.
     */
    public Map getWarnings() {
        List reasonKeys = tagsOf(FieldTags.warningKeyTag);
        List reasonValues = tagsOf(FieldTags.warningValueTag);
        List reasonDetails = tagsOf(FieldTags.warningDetailTag);
        List reasonJson = tagsOf(FieldTags.jsonPayloadTag);

        // Returns null, not an empty map, when either the key list or the value list is empty.
        if (reasonKeys.isEmpty() || reasonValues.isEmpty()) {
            return null;
        }

        Map warnings = null;

        int size1 = reasonKeys.size();
        int size2 = reasonValues.size();

        // Stops at the shorter list, so 3 keys and 2 values give at most 2 entries.
        for (int i = 0; i < size1 && i < size2; i++) {
            StringTag keyTag = (StringTag) reasonKeys.get(i);
            StringTag valueTag = (StringTag) reasonValues.get(i);
            String key = (String) keyTag.getValue();
            String value = (String) valueTag.getValue();

            // Pairs with a null key or value are skipped; if every pair is skipped, the result
            // stays null.
            if (key == null || value == null) {
                continue;
            }

            if (warnings == null) {
                warnings = new HashMap();
            }

            // Detail and JSON are taken at the same index i as the key, so their tag lists have to
            // line up with the keys.
            String detail = reasonDetails.isEmpty() ? null : (String) ((StringTag) reasonDetails.get(i)).getValue();

            JSONObject json = null;
            if (!reasonJson.isEmpty()) {
                String stringJson = (String) ((StringTag) reasonJson.get(i)).getValue();
                try {
                    json = new JSONObject(stringJson);
                } catch (JSONException e) {
                    MessageUtils.logError("OrderSubmitMessage.getWarnings JSON object was not created from string: " + stringJson);
                }
            }

            // A repeated key overwrites the earlier warning.
            warnings.put(key, new OrderWarning(value, detail, json));
        }

        return warnings;
    }

    public String getRequestId() {
        return FieldTags.requestIdTag.read(this);
    }

    public Long getOrderId() {
        return FieldTags.orderIdTag.readLong(this);
    }

    public String getOrderRef() {
        return FieldTags.orderRefTag.read(this);
    }

    /**
     * Builds one OrderEntry per parsed row. Within a row the last occurrence of each recognized
     * tag wins, and other tags are ignored.
     */
    public List getOrderEntries() {
        List entries = new ArrayList();

        List rows = parsedRows;
        if (rows != null) {
            Iterator it = rows.iterator();
            while (it.hasNext()) {
                String tagOrderRef = null;
                Long tagOrderId = null;
                Long tagPrntId = null;
                String tagLocalOrderId = null;

                List tags = (List) it.next();
                Iterator tagit = tags.iterator();
                while (tagit.hasNext()) {
                    TagValue entry = (TagValue) tagit.next();
                    int tagToken = entry.getTag();
                    String tagValue = entry.getValue();

                    if (tagToken == orderRefTag.intValue()) {
                        tagOrderRef = tagValue;
                    } else if (tagToken == orderIdTag.intValue()) {
                        // An id that does not parse as a long becomes null instead of throwing.
                        tagOrderId = NumberUtils.parseLongOrNull(tagValue);
                    } else if (tagToken == parentOrderIdTag.intValue()) {
                        tagPrntId = NumberUtils.parseLongOrNull(tagValue);
                    } else if (tagToken == localOrderIdTag.intValue()) {
                        tagLocalOrderId = tagValue;
                    }
                }

                // A row with none of the four tags still yields an entry whose fields are all
                // null.
                entries.add(new OrderEntry(tagOrderRef, tagOrderId, tagPrntId, tagLocalOrderId));
            }
        }

        return entries;
    }

    public Long getParentOrderId() {
        // The parent id is read as text and parsed; text that is not a number gives null.
        return NumberUtils.parseLongOrNull(FieldTags.parentOrderIdTag.read(this));
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public String getValue(String key) {
        return findValue(key);
    }

    /**
     * Immutable holder for one warning's text, its optional detail and its optional parsed JSON.
     */
    public static class OrderWarning {
        public final String text;
        public final String detail;
        public final JSONObject json;

        public OrderWarning(String text, String detail, JSONObject json) {
            this.text = text;
            this.detail = detail;
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * False when the detail is empty.
         */
        public boolean hasDetail() {
            return CoreUtils.isNotEmpty(detail);
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Immutable ids from one payload row; any field may be null.
     */
    public static class OrderEntry {
        public final String orderRef;
        public final Long orderId;
        public final Long parentOrderId;
        public final String localOrderId;

        public OrderEntry(String orderRef, Long orderId, Long parentOrderId, String localOrderId) {
            this.orderRef = orderRef;
            this.orderId = orderId;
            this.parentOrderId = parentOrderId;
            this.localOrderId = localOrderId;
        }

        public String getLocalOrderId() {
            return localOrderId;
        }

        public Long getOrderId() {
            return orderId;
        }

        public String getOrderRef() {
            return orderRef;
        }

        public Long getParentOrderId() {
            return parentOrderId;
        }
    }
}
