/*
 * Builds the "t" messages the alert commands send. Each static factory makes an anonymous subclass
 * whose appendAfterFields writes one action code and its arguments, then calls addIdField before
 * returning. Send requests keep the base appendAfterFields, which writes action "s" and the
 * wrapped alert's fields. When a send message is present, the SEND_MESSAGE tag or the alert
 * supplies the text that encrypt passes to StringHelper.replaceEncrypted.
 */
package alerts;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.StringHelper;

/**
 * A message for alert status, data, lookup, cancel and send requests.
 */
public class AlertRequest2 extends ApiMessage
{
    /**
     * Convenience constructor method for an alert status request.
     */
    public static AlertRequest2 newAlertStatusRequest(final Long comboId, final boolean isActive, final
    boolean fromError) {
        AlertRequest2 msg = new AlertRequest2() {
            @Override
            public void appendAfterFields(StringBuffer sb) {
                // These overrides never call super.appendAfterFields, so status, data, lookup and
                // cancel messages carry neither action "s" nor any alert fields.
                FieldTags.ACTION.append(sb, "a");
                FieldTags.PAUSED.append(sb, isActive);
                // With fromError true the id field is -1 whatever comboId holds; otherwise comboId
                // is written.
                FieldTags.ALERT_ID.appendLong(sb, fromError ? new Long(-1L) : comboId);

            }
        };
        msg.addIdField();
        return msg;
    }


    /**
     * Convenience constructor method for alert details.
     */
    public static AlertRequest2 newDetailRequest(Long comboId, boolean fromError)
    {
        return newDataRequest(comboId, fromError, null);
    }
    public static AlertRequest2 newDataRequest(final Long comboId, final boolean fromError, final Long tid)
    {
        AlertRequest2 msg = new AlertRequest2()
        {

            @Override
            public void appendAfterFields(StringBuffer sb) {
                FieldTags.ACTION.append(sb, "d");
                FieldTags.REQUEST_MODE.append(sb, fromError ? 'S' : 'Q');
                // A null comboId or tid leaves that field out: newDetailRequest passes a null tid
                // and newRangeRequest a null comboId.
                if (comboId != null)
                {
                    FieldTags.ALERT_ID.appendLong(sb, comboId);
                }
                if (tid != null)
                {
                    FieldTags.TID.append(sb, tid.toString());
                }
            }
        };
        msg.addIdField();
        return msg;
    }

/**
 * Convenience constructor method for alert lookup
 */
    public static AlertRequest2 newLookupRequest(final String acctId)
    {
        AlertRequest2 msg = new AlertRequest2()
        {

            @Override
            public void appendAfterFields(StringBuffer sb) {
                FieldTags.ACTION.append(sb, "l");
                FieldTags.ACCOUNT_ID.append(sb, acctId);
            }
        };
        msg.addIdField();
        return msg;
    }


/**
 * Builds a cancel request for comboId. If erase
 * is true, -1 is sent instead of the id.
 */
    public static AlertRequest2 newCancelRequest(final Long comboId, final boolean erase)
    {
        AlertRequest2 msg = new AlertRequest2()
        {

            @Override
            public void appendAfterFields(StringBuffer sb) {
                FieldTags.ACTION.append(sb, "c");
                // erase true writes -1 in place of comboId; DeleteAlertCommand passes false, so
                // the real id goes out.
                FieldTags.ALERT_ID.appendLong(sb, erase ? new Long(-1L) : comboId);
            }
        };
        msg.addIdField();
        return msg;
    }

    public static AlertRequest2 newRangeRequest(Long tid, boolean isError) {
        return newDataRequest(null, isError, tid);
    }


    public static AlertRequest2 newSendRequest(AlertInfo alert)
    {
        // Uses the base appendAfterFields, so the message carries action "s" followed by the alert's own
        // fields.
        AlertRequest2 msg = new AlertRequest2(alert);
        msg.addIdField();
        return msg;
    }


    /**
     * Null for every factory except newSendRequest; appendAfterFields and the encryption checks
     * use it only when set.
     */
    public final AlertInfo alert;


    public AlertRequest2()
    {
        this(null);
    }

    public AlertRequest2(AlertInfo alert)
    {
        super("t");

        this.alert = alert;
    }



    @Override
    public void appendAfterFields(StringBuffer sb)
    {
        super.appendAfterFields(sb);
        FieldTags.ACTION.append(sb, "s");

        if (alert != null)
        {
            // The flag is the inverse of the merged state, which AlertManager.sendAlert sets from
            // isError, so an error send passes false here.
            alert.appendTo(sb, !alert.isMerged());
        }
    }


    @Override
    public String encrypt(String orig)
    {
        if (needsEncryption())
        {
            String fields = FieldTags.SEND_MESSAGE.getString(this);
            // An empty SEND_MESSAGE value falls back to the alert's send message.
            if (CoreUtils.isEmpty(fields) && alert != null)
            {
                fields = alert.getSendMessage();
            }

            orig = StringHelper.replaceEncrypted(orig, fields);
        }
        return orig;
    }


    @Override
    public boolean needsEncryption()
    {
        // True as soon as the SEND_MESSAGE tag is non-null, even if empty, or when the alert's
        // send message is not blank.
        return FieldTags.SEND_MESSAGE.getString(this) != null || (alert != null && CoreUtils
                .isNotBlank(alert.getSendMessage()));
    }


}
