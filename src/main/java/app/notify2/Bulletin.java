/*
 * Models a server bulletin read from a notification message, and builds the request that refers
 * back to it by id. The constructor copies title, type, text and exchanges from the message
 * properties. It also parses the server id into an Integer, which stays null when it is not
 * numeric, and stamps the local receipt time. serialize writes the fields that are present into a
 * ParsedProperties under the numeric TAG_ constants. The predicates classify the bulletin as
 * popup, exchange-specific or resolution. buildMessage and send produce a "u" message with
 * sub-type "B" that carries the id.
 */
package app.notify2;

import java.util.Date;

import app.study.CalendarFormatter;
import app.webapp.ParsedProperties;
import app.webapp.Serializable2;

import control.Control;

import fix.tag.FieldTags;

import text.CoreUtils;

import utils.MessageUtils;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.SettingsStore;

/**
 * The bulletin class
 */
public class Bulletin implements Serializable2 {

    /**
     * The type values that isPopup compares against.
     */
    public static String popupTextType = "POPUP_TEXT";
    public static String popupHtmlType = "POPUP_HTML";

    public final String title;

    public final String type;

    public final String text;

    public final String exchanges;

    public final Integer id;

    public final Long receiptTime;

    /**
     * Reused by serialize: it is created on the first call and cleared on later calls, so it
     * reflects only the latest serialization.
     */
    public ParsedProperties fields;

    /**
     * Numeric keys under which serialize stores each field: 1 through 6 hold title, type, text,
     * exchanges, id and receipt time.
     */
    public static final Integer TAG_TITLE = new Integer(1);

    public static final Integer TAG_TYPE = new Integer(2);

    public static final Integer TAG_TEXT = new Integer(3);

    public static final Integer TAG_EXCHANGES = new Integer(4);

    public static final Integer TAG_ID = new Integer(5);

    public static final Integer TAG_RECEIPT_DATE = new Integer(6);

    /**
     * Message base of type "u". buildMessage instantiates it as an anonymous subclass that
     * supplies encodeFields.
     */
    public abstract static class BulletinRequestBase extends ApiMessage {
        public BulletinRequestBase() {
            super("u");
        }
    }

    public Bulletin(ActionContext context) {
        SettingsStore props = context.getProperties();
        title = FieldTags.TITLE.get(props);
        type = FieldTags.BULLETIN_TYPE.get(props);
        text = FieldTags.TEXT.get(props);
        exchanges = FieldTags.BULLETIN_EXCHANGES.get(props);

        String serverId = FieldTags.BULLETIN_ID.get(props);
        Integer i = null;

        // Any failure is logged and leaves id null; this includes a null id or a non-numeric one
        // such as "abc". hasValidId then reports false.
        try {
            i = new Integer(Integer.parseInt(serverId));
        } catch (Exception e) {
            MessageUtils.logError("Bulletin server ID has wrong type, value='"
                    + serverId + "'");
        }

        id = i;
        // The receipt time is the local clock reading at construction, not a value taken from the
        // message.
        receiptTime = new Long(System.currentTimeMillis());
    }

    public static BulletinRequestBase buildMessage(final Bulletin bulletin) {
        // When the message encodes its fields, the anonymous subclass writes sub-type B followed
        // by the bulletin's id.
        final BulletinRequestBase request = new BulletinRequestBase() {
            @Override
            public void encodeFields(StringBuffer sb) {
                FieldTags.SUBMSG_TYPE.append(sb, "B");
                FieldTags.BULLETIN_ID.append(sb, String.valueOf(bulletin.getId()));
            }
        };
        request.init();

        return request;
    }

    public static void send(Bulletin bulletin) {
        final Control control = Control.getInstance();
        // Sends through the shared Control instance and passes no listener.
        control.sendMessage(Bulletin.buildMessage(bulletin), null);
    }

    /**
     * Serializes the bulletin fields into a string
     *
     * @return the serialized fields
     */
    @Override
    public String serialize() {
        // Clearing the reused map keeps entries from an earlier serialization out of this one.
        if (fields == null)
            fields = new ParsedProperties(null);
        else
            fields.clear();

        // write only non-empty string fields and non-null numeric fields
        if (CoreUtils.isNotEmpty(title))
            fields.put(TAG_TITLE, title);

        if (CoreUtils.isNotEmpty(type))
            fields.put(TAG_TYPE, type);

        if (CoreUtils.isNotEmpty(text))
            fields.put(TAG_TEXT, text);

        if (CoreUtils.isNotEmpty(exchanges))
            fields.put(TAG_EXCHANGES, exchanges);

        // id is null when the server value failed to parse, and it is then left out.
        if (id != null)
            fields.put(TAG_ID, id);

        if (receiptTime != null)
            fields.put(TAG_RECEIPT_DATE, receiptTime);

        return fields.serialize();
    }

    /**
     * Returns an exchange list this bulletin affects
     */
    public String getExchanges() {
        return exchanges;
    }


    /**
     * Returns whether this bulletin has a valid ID
     */
    public boolean hasValidId() {
        // True only for a non-null id that CoreUtils.isZeroOrMaxInt rejects.
        return id != null && !CoreUtils.isZeroOrMaxInt(id);
    }

    /**
     * Checks if this bulletin affects to the specific exchanges
     *
     * @return <CODE>true<CODE/> if there is at least one exchange affected
     */
    public boolean hasSpecificExchanges() {
        // Example: " all " trims to ALL and is not specific; "NYSE;ARCA" is specific; null or
        // empty is not.
        return !CoreUtils.isEmpty(exchanges)
                && !"ALL".equalsIgnoreCase(exchanges.trim());
    }

    /**
     * Checks if the bulletin is the resolution bulletin.
     * <p>
     * that is, the text field contains the word 'RESOLUTION'
     *
     * @return <code>true</code> if this bulletin corresponds to the resolution
     */
    public boolean isResolution() {
        // Requires specific exchanges as well as the word. The word check upper-cases the text
        // first, so "Resolution of halt" matches.
        return hasSpecificExchanges() && CoreUtils.isNotEmpty(text)
                && text.toUpperCase().indexOf("RESOLUTION") >= 0;
    }


    public boolean isPopup() {
        // True when type equals either popup type value.
        return CoreUtils.stringsEqual(type, popupTextType) || CoreUtils.stringsEqual(type, popupHtmlType);
    }

    /**
     * Returns the ID of the bulletin (an integer given by the server)
     */
    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Bulletin [");
        // Each part is appended only when present. A bulletin with only id 7 prints "Bulletin
        // [id=7;receipt date=<date>;]", because the constructor always sets receiptTime.
        buf.append(id != null ? "id=" + id + ";" : "");
        buf.append(CoreUtils.isNotEmpty(title) ? "title=" + title + ";" : "");
        buf.append(CoreUtils.isNotEmpty(type) ? "type=" + type + ";" : "");
        buf.append(CoreUtils.isNotEmpty(text) ? "text=" + text + ";" : "");
        buf
                .append(CoreUtils.isNotEmpty(exchanges) ? "exchanges=" + exchanges
                        + ";"
                        : "");
        buf
                .append(receiptTime != null ? "receipt date="
                        + CalendarFormatter.YEAR_MONTH_DAY
                        .formatDate(new Date(receiptTime
                                .longValue())) + ";"
                        : "");
        buf.append("]");

        return buf.toString();
    }
}
