/*
 * Holds one alert as plain fields plus a list of Condition objects, built from an AlertConditions
 * reply, from defaults in create, or by copy. appendTo writes the alert and its conditions back
 * into a request buffer, and merge folds a later update into an existing instance. Static helpers
 * turn conditions into display text, replacing "*" wildcards and localized labels, with plain
 * English fallbacks when eventFor is set and a label has control characters.
 */
package alerts;

import account.Account;
import fix.message.ApiMessage;
import control.Control;
import app.alerts.DateTimeEditor;
import fix.tag.FieldTags;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import app.shared.util.BaseUIUtil;
import app.strings.UiStrings;
import text.CoreUtils;
import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringHelper;

public class AlertInfo {

    /**
     * Shared instance set in the static block: a trade condition on "*@*" with value "*". create
     * adds a copy of this object.
     */
    public static final Condition defaultCondition;
    /**
     * Holds Condition instances in order; appendTo writes them after the condition count, and
     * merge may replace the whole list by reference.
     */
    public ObjectVector conditions = new ObjectVector();
    public Long alertId;
    public String alertName;
    public String account;
    public String tif;
    public String expireTime;
    public Boolean repeatable;
    public Boolean outsideRth;
    public String sendMessage;
    public Boolean sendMessageFlag;
    public String message;
    public Boolean showPopup;
    public String playAudio;
    public String alertStatus;
    public Boolean notEditable;
    public String fgColor;
    public String bgColor;
    public Boolean activated;
    public Boolean triggered;
    public String mtaDefaults;
    public String mtaTimezones;
    public String mtaBaseCurrencyValue;
    /**
     * Parsed from text in the reply constructor; stays null when the text is empty or not a valid
     * long.
     */
    public Long tollId;
    public Integer notifyType;
    public String notifyDestination;
    /**
     * Not written by the reply constructor, copy or merge; only setMerged changes it.
     */
    public boolean merged;

    public AlertInfo() {
    }

    /**
     * Fills the fields from the reply's header values, then wraps each condition record in a
     * Condition, keeping reply order.
     */
    public AlertInfo(AlertConditions alertConditions) {
        alertId = FieldTags.ORDER_ID.get(alertConditions);
        alertName = FieldTags.ALERT_NAME.getString(alertConditions);
        account = FieldTags.ACCOUNT.getString(alertConditions);
        tif = FieldTags.TIF.getString(alertConditions);
        expireTime = FieldTags.EXPIRE_TIME.getString(alertConditions);
        repeatable = FieldTags.REPEATABLE.get(alertConditions);
        outsideRth = FieldTags.OUTSIDE_RTH.get(alertConditions);
        sendMessage = FieldTags.SEND_MESSAGE.getString(alertConditions);
        sendMessageFlag = FieldTags.SEND_MESSAGE_FLAG.get(alertConditions);
        message = FieldTags.MESSAGE.getString(alertConditions);
        showPopup = FieldTags.SHOW_POPUP.get(alertConditions);
        playAudio = FieldTags.PLAY_AUDIO.getString(alertConditions);
        alertStatus = FieldTags.ALERT_STATUS.getString(alertConditions);
        notEditable = FieldTags.NOT_EDITABLE.get(alertConditions);
        fgColor = FieldTags.FG_COLOR.getString(alertConditions);
        bgColor = FieldTags.BG_COLOR.getString(alertConditions);
        activated = FieldTags.ACTIVATED.get(alertConditions);
        triggered = FieldTags.TRIGGERED.get(alertConditions);
        mtaDefaults = FieldTags.MTA_DEFAULTS.getString(alertConditions);
        mtaTimezones = FieldTags.MTA_TIMEZONES.getString(alertConditions);
        mtaBaseCurrencyValue = FieldTags.MTA_BASE_CURRENCY_VALUE.getString(alertConditions);
        String tollIdText = FieldTags.TOLL_ID.getString(alertConditions);
        // An empty toll id is skipped; a value Long.parseLong rejects is logged and tollId stays
        // null, so one bad field does not stop the rest of the alert from loading.
        if (!CoreUtils.isEmpty(tollIdText)) {
            try {
                tollId = Long.parseLong(tollIdText);
            } catch (Exception e) {
                MessageUtils.logError((new StringBuilder()).append("Can't parse Tool ID value='").append(tollIdText).append("'").toString());
            }
        }
        notifyType = FieldTags.NOTIFY_TYPE.get(alertConditions);
        notifyDestination = FieldTags.NOTIFY_DESTINATION.getString(alertConditions);
        // Each entry is a raw record from AlertConditionField.conditionsOf; the cast below expects
        // extract to return ApiMessage items.
        ObjectVector alertConditionsVector = alertConditions.getConditions();
        for (int i = 0; i < alertConditionsVector.size(); i++) {
            Condition condition = new Condition((ApiMessage) alertConditionsVector.get(i));
            conditions.add(condition);
        }
    }

    /**
     * Joins each Condition's toString with ", " after every item, the last included: two
     * conditions A and B give "A, B, ", and an empty list gives "". Used by toString.
     */
    public static String conditionsToString(ObjectVector messageConditions) {
        StringBuffer messageConditionBuffer = new StringBuffer();
        for (Enumeration conditionIterator = messageConditions.elements(); conditionIterator
                .hasMoreElements(); ) {
            messageConditionBuffer.append(((Condition) conditionIterator.nextElement()).toString());
            messageConditionBuffer.append(", ");
        }

        return messageConditionBuffer.toString();
    }

    /**
     * Builds the automatic any-trade alert: one trade condition copied from defaultCondition, GTC,
     * repeatable, regular hours only, no popup or audio. A null account falls back to the current
     * account from Control, and to "" when there is none.
     */
    public static AlertInfo create(String message, Account acccount) {
        AlertInfo simpleAlert = new AlertInfo();
        // Copied so edits to this alert never change the shared defaultCondition.
        simpleAlert.conditions.add(defaultCondition.copy());
        Account curAcc = acccount;
        if (curAcc == null) {
            curAcc = Control.getInstance().getCurrentAccount();
        }
        simpleAlert.setAccount(curAcc != null ? curAcc.getId() : "");
        simpleAlert.setSendMessage(message);
        // The flag is false when CoreUtils.isEmpty reports the message empty and true otherwise,
        // so it follows whether text was passed.
        if (CoreUtils.isEmpty(message)) {
            simpleAlert.setSendMessageFlag(new Boolean(false));
        } else {
            simpleAlert.setSendMessageFlag(new Boolean(true));
        }
        simpleAlert.setRepeatable(new Boolean(true));
        // The literal "$MESSAGE$" is stored as the message text; sendMessage holds the caller's
        // text separately.
        simpleAlert.setMessage("$MESSAGE$");
        simpleAlert.setAlertName("Any Trade (AutoAlert)");
        simpleAlert.setOutsideRth(new Boolean(false));
        simpleAlert.setTif("GTC");
        simpleAlert.setShowPopup(new Boolean(false));
        simpleAlert.setPlayAudio("");
        simpleAlert.setNotEditable(new Boolean(false));
        return simpleAlert;
    }

    // Replaces the "*" wildcards of a "*@*" pattern with the "any" label
    public static String resolveAccount(String eventUnknownValue, boolean eventFor) {
        // The localized "any" label is swapped for "ANY" when eventFor is set and the label
        // contains control characters.
        String anyAcc = UiStrings.get(UiStrings.ANY_ACCOUNT);
        if (eventFor && StringHelper.hasControlChars(anyAcc)) anyAcc = "ANY";
        // A null value or a lone "*" becomes the label itself.
        if (eventUnknownValue == null || eventUnknownValue.equals("*")) return anyAcc;
        String res = eventUnknownValue;
        // Both ends are handled in turn: with label L, "*@*" becomes L + "@*" after the first step
        // and L + "@" + L after the second; "ABC@*" becomes "ABC@" + L.
        if (res.startsWith("*@")) res = anyAcc + res.substring(1);
        if (res.endsWith("@*")) res = res.substring(0, res.length() - 1) + anyAcc;
        return res;
    }

    /**
     * Condition text followed by its AND/OR label. The label is appended only when the description
     * is non-empty and a logic bind is set.
     */
    public static String describe(Condition condition) {
        StringBuffer sb = new StringBuffer();
        // eventFor is passed as true, so the English fallbacks apply to both the condition text
        // and the bind label.
        sb.append(describeCondition(condition, true));
        if (sb.length() > 0 && condition.getLogicBind() != null) {
            sb.append(' ');
            sb.append(operatorLabel(condition.getLogicBind(), true));
        }
        return sb.toString();
    }

    /**
     * Chooses the text by condition type: contract, margin, trade and time have their own layouts,
     * and any other id shows its type's display name, with ConditionType.DEFAULT used for an
     * unknown id. eventFor selects English date and time formats and English fallbacks for
     * localized labels.
     */
    public static String describeCondition(Condition condition, boolean eventFor) {
        int type = condition.getType();
        StringBuffer sb = new StringBuffer();
        if (type == ConditionType.CONTRACT.getId()) {
            // Operator and value are appended with no space between them, so operator ">=" and
            // value "100" read ">=100" after the description; the margin branch below puts spaces
            // around the operator.
            sb.append(condition.getContractDescription());
            sb.append(' ');
            sb.append(condition.getOperator());
            sb.append(condition.getValue());
        } else if (type == ConditionType.MARGIN.getId()) {
            String margin = UiStrings.get(UiStrings.MARGIN);
            // Same English fallback as the other labels: "Margin" replaces a localized word
            // containing control characters when eventFor is set.
            if (eventFor && StringHelper.hasControlChars(margin)) margin = "Margin";
            sb.append(margin);
            sb.append(' ');
            sb.append(condition.getOperator());
            sb.append(' ');
            sb.append(condition.getValue());
        } else if (type == ConditionType.TRADE.getId()) {
            // Both the contract part and the value go through resolveAccount, so the default "*@*"
            // with value "*" reads as L@L followed by L, where L is the any-account label.
            sb.append(resolveAccount(condition.getConidEx(), eventFor));
            sb.append(' ');
            sb.append(resolveAccount(condition.getValue(), eventFor));
        } else if (type == ConditionType.TIME.getId()) {
            // The value is parsed as a date-time by DateTimeEditor and printed as date then time,
            // each in the English or the local format depending on eventFor.
            Calendar cal = DateTimeEditor.parseCalendar(condition.getValue());
            sb.append(eventFor ? DateTimeEditor.englishDateFormat.format(cal.getTime()) : DateTimeEditor.dateFormat
                    .format(cal.getTime()));
            sb.append(" ");
            sb.append(eventFor ? DateTimeEditor.englishTimeFormat.format(cal.getTime())
                    : DateTimeEditor.timeFormat.format(cal.getTime()));
        } else {
            ConditionType ct = ConditionType.fromId(type);
            if (ct == null) ct = ConditionType.DEFAULT;
            sb.append(ct.getDisplayName());
        }
        return sb.toString();
    }

    /**
     * Maps the bind key "a" to the AND label and "o" to the OR label; any other key gives "".
     * eventKey must be non-null, as describe checks before calling.
     */
    public static String operatorLabel(String eventKey, boolean eventFor) {
        String r = "";
        if (eventKey.equals("a")) {
            r = UiStrings.get(UiStrings.AND);
            if (eventFor && StringHelper.hasControlChars(r)) r = "AND";
        } else if (eventKey.equals("o")) {
            r = UiStrings.get(UiStrings.OR);
            if (eventFor && StringHelper.hasControlChars(r)) r = "OR";
        }
        return r;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMtaDefaults() {
        return mtaDefaults;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setNotEditable(Boolean notEditable) {
        this.notEditable = notEditable;
    }

    public String getNotifyDestination() {
        return notifyDestination;
    }

    public Integer getNotifyType() {
        return notifyType;
    }

    public Boolean getOutsideRth() {
        return outsideRth;
    }

    public void setOutsideRth(Boolean outsideRth) {
        this.outsideRth = outsideRth;
    }

    public void setPlayAudio(String playAudio) {
        this.playAudio = playAudio;
    }

    public Boolean getRepeatable() {
        return repeatable;
    }

    public void setRepeatable(Boolean repeatable) {
        this.repeatable = repeatable;
    }

    public void setSendMessageFlag(Boolean sendMessageFlag) {
        this.sendMessageFlag = sendMessageFlag;
    }

    public void setShowPopup(Boolean showPopup) {
        this.showPopup = showPopup;
    }

    public String getAlertStatus() {
        return alertStatus;
    }

    public String getTif() {
        return tif;
    }

    public void setTif(String tif) {
        this.tif = tif;
    }

    public String getMtaTimezones() {
        return mtaTimezones;
    }

    /**
     * Writes the alert into a request buffer in a fixed order: the id only when requestFor is set,
     * then the editable settings, the condition count, the toll id when present, and each
     * condition. Colors, activation, trigger state and the mta values are not written.
     */
    public void appendTo(StringBuffer sb, boolean requestFor) {
        if (requestFor) {
            FieldTags.ORDER_ID.appendNumber(sb, alertId);
        }
        FieldTags.ALERT_NAME.append(sb, alertName);
        FieldTags.ACCOUNT.append(sb, account);
        FieldTags.TIF.append(sb, tif);
        FieldTags.EXPIRE_TIME.append(sb, expireTime);
        FieldTags.REPEATABLE.append(sb, repeatable);
        FieldTags.OUTSIDE_RTH.append(sb, outsideRth);
        FieldTags.SEND_MESSAGE.append(sb, sendMessage);
        FieldTags.SEND_MESSAGE_FLAG.append(sb, sendMessageFlag);
        FieldTags.MESSAGE.append(sb, message);
        FieldTags.SHOW_POPUP.append(sb, showPopup);
        FieldTags.PLAY_AUDIO.append(sb, playAudio);
        FieldTags.ALERT_STATUS.append(sb, alertStatus);
        FieldTags.NOT_EDITABLE.append(sb, notEditable);
        // The count equals the number of conditions appended below, so the two must stay in step.
        FieldTags.CONDITION_SIZE.appendNumber(sb, conditions.size());
        if (tollId != null) {
            FieldTags.TOLL_ID.append(sb, tollId.toString());
        }
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = (Condition) conditions.get(i);
            // Goes through appendSimple, so each condition's logic bind is included here.
            Condition.appendTo(condition, sb);
        }

    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Boolean getActivated() {
        return activated;
    }

    public String getMtaBaseCurrencyValue() {
        return mtaBaseCurrencyValue;
    }

    public String getBgColor() {
        return bgColor;
    }

    public ObjectVector getConditions() {
        return conditions;
    }

    public void setConditions(ObjectVector c) {
        conditions = c;
    }

    /**
     * Makes a new AlertInfo with the listed fields shared and a fresh list of Condition copies, so
     * editing the copy's conditions leaves this alert's list and entries unchanged.
     */
    public AlertInfo copy() {
        AlertInfo copy = new AlertInfo();
        copy.account = account;
        copy.alertId = alertId;
        copy.sendMessageFlag = sendMessageFlag;
        copy.message = message;
        copy.expireTime = expireTime;
        copy.alertName = alertName;
        copy.outsideRth = outsideRth;
        copy.repeatable = repeatable;
        copy.showPopup = showPopup;
        copy.notEditable = notEditable;
        copy.playAudio = playAudio;
        copy.tif = tif;
        copy.tollId = tollId;
        copy.mtaDefaults = mtaDefaults;
        copy.notifyType = notifyType;
        copy.notifyDestination = notifyDestination;
        copy.sendMessage = sendMessage;
        ObjectVector curCondvector = getConditions();
        ObjectVector copyCondvector = new ObjectVector();
        for (int i = 0; i < curCondvector.size(); i++)
            copyCondvector.add(((Condition) curCondvector.get(i)).copy());

        copy.conditions = copyCondvector;
        return copy;
    }

    public String getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(String sendMessage) {
        // Text that CoreUtils.isNotBlank accepts is trimmed; blank or null input is stored as
        // given.
        this.sendMessage = CoreUtils.isNotBlank(sendMessage) ? sendMessage.trim() : sendMessage;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getFgColor() {
        return fgColor;
    }

    /**
     * Returns true at the first condition whose type equals the TRADE id, false when none do or
     * the list is empty.
     */
    public boolean hasValueCondition() {
        for (Iterator i = getConditions().iterator(); i.hasNext(); ) {
            Condition c = (Condition) i.next();
            if (CoreUtils.objectsEqual(c.getType(), ConditionType.TRADE.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Lists id, name and the conditionsToString text, which ends with ", " when any condition
        // exists.
        return "AlertInfo[id=" + alertId + ", name=" + alertName + ", conditions=" + conditionsToString(conditions) + "]";
    }

    public Long getAlertId() {
        return alertId;
    }

    public void setAlertId(Long alertId2) {
        alertId = alertId2;
    }

    /**
     * Requires both a notify type and a destination that CoreUtils.isEmpty does not reject.
     */
    public boolean hasNotify() {
        return notifyType != null && !CoreUtils.isEmpty(notifyDestination);
    }

    /**
     * A null triggered value counts as not triggered.
     */
    public boolean isTriggered() {
        return triggered != null && triggered.booleanValue();
    }

    /**
     * Applies a later update to this alert: refuses when the update carries an id, name or account
     * that differs from this one, otherwise copies over each field the update has set. Null fields
     * in the update leave the current value in place, so a partial update only changes what it
     * contains.
     */
    public boolean merge(AlertInfo alert) {
        if ((alert.getAlertId() != null && !alert.getAlertId().equals(alertId))
                || (alert.getAlertName() != null && !alert.getAlertName().equals(alertName))
                || (alert.getAccount() != null && !alert.getAccount().equals(account))) {
            // The mismatch is logged only when this alert's status is not inactive; the merge is
            // refused either way.
            if (!OrderStatusUtil.isInactive(CoreUtils.sanitize(getAlertStatus())))
                MessageUtils.logError("Alerts with different ids, names or accounts cant be merged");
            return false;
        }
        // The fields below follow the same rule; alertId, alertName and account are never changed
        // by merge, since they already match or are unset in the update.
        if (alert.tif != null)
            tif = alert.tif;
        if (alert.expireTime != null)
            expireTime = alert.expireTime;
        if (alert.repeatable != null)
            repeatable = alert.repeatable;
        if (alert.outsideRth != null)
            outsideRth = alert.outsideRth;
        if (alert.sendMessage != null)
            sendMessage = alert.sendMessage;
        if (alert.sendMessageFlag != null)
            sendMessageFlag = alert.sendMessageFlag;
        if (alert.message != null)
            message = alert.message;
        if (alert.showPopup != null)
            showPopup = alert.showPopup;
        if (alert.playAudio != null)
            playAudio = alert.playAudio;
        if (alert.alertStatus != null)
            alertStatus = alert.alertStatus;
        if (alert.notEditable != null)
            notEditable = alert.notEditable;
        if (alert.fgColor != null)
            fgColor = alert.fgColor;
        if (alert.bgColor != null)
            bgColor = alert.bgColor;
        if (alert.activated != null)
            activated = alert.activated;
        if (alert.triggered != null)
            triggered = alert.triggered;
        // The list is taken by reference, not copied, so later changes to the update's conditions
        // show up here too.
        if (alert.conditions != null)
            conditions = alert.conditions;
        if (alert.mtaTimezones != null)
            mtaTimezones = alert.mtaTimezones;
        if (alert.notifyType != null)
            notifyType = alert.notifyType;
        if (alert.notifyDestination != null)
            notifyDestination = alert.notifyDestination;

        return true;

    }

    public String getMessage() {
        return message;
    }

    /**
     * One alert condition as read from a condition record or built by hand; type selects how
     * describeCondition renders it, and logicBind holds the AND/OR key read by operatorLabel.
     */
    public static class Condition {

        public Integer type;
        public String conidEx;
        public String contractDescription;
        public String operator;
        public Integer triggerMethod;
        public String value;
        public String logicBind;
        public String timeZone;

        public Condition() {
        }

        /**
         * Reads each condition tag from one record produced by AlertConditionField.conditionsOf.
         */
        public Condition(ApiMessage condition) {
            type = FieldTags.CONDITION_TYPE.get(condition);
            conidEx = FieldTags.CONID_EX.getString(condition);
            contractDescription = FieldTags.CONTRACT_DESCRIPTION.getString(condition);
            operator = FieldTags.OPERATOR.getString(condition);
            triggerMethod = FieldTags.TRIGGER_METHOD.get(condition);
            value = FieldTags.VALUE.getString(condition);
            logicBind = FieldTags.LOGIC_BIND.getString(condition);
            timeZone = FieldTags.TIME_ZONE.getString(condition);
        }

        public static void appendTo(Condition condition, StringBuffer sb) {
            condition.appendSimple(sb);
        }

        public Integer getTriggerMethod() {
            return triggerMethod;
        }

        public void setTriggerMethod(Integer triggerMethod) {
            this.triggerMethod = triggerMethod;
        }

        public String getConidEx() {
            return conidEx;
        }

        public void setConidEx(String conidEx) {
            this.conidEx = conidEx;
        }

        /**
         * Compares the appendAll text of both sides, so two conditions that differ only in
         * logicBind are equal, and values are compared after BaseUIUtil.formatValue.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            Condition other = (Condition) obj;
            StringBuffer myCondSb = new StringBuffer();
            StringBuffer otherCondSb = new StringBuffer();
            appendAll(myCondSb);
            other.appendAll(otherCondSb);
            return CoreUtils.stringsEqual(myCondSb.toString(), otherCondSb.toString());
        }

        public String getContractDescription() {
            return contractDescription;
        }

        public void setContractDescription(String contractDescription) {
            this.contractDescription = contractDescription;
        }

        /**
         * Field-by-field copy; all fields are Integer or String, so the copy shares no mutable
         * state with this condition.
         */
        public Condition copy() {
            Condition copy = new Condition();
            copy.type = type;
            copy.conidEx = conidEx;
            copy.contractDescription = contractDescription;
            copy.operator = operator;
            copy.triggerMethod = triggerMethod;
            copy.value = value;
            copy.logicBind = logicBind;
            copy.timeZone = timeZone;
            return copy;
        }

        public String getLogicBind() {
            return logicBind;
        }

        public void setLogicBind(String logicBind) {
            this.logicBind = logicBind;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        /**
         * Writes every field except logicBind; equals relies on this.
         */
        public void appendAll(StringBuffer sb) {
            appendFields(sb, true);
        }

        /**
         * Writes every field including logicBind; used by appendTo when sending an alert.
         */
        public final void appendSimple(StringBuffer sb) {
            appendFields(sb, false);
        }

        // The logic bind is only written by appendSimple
        public final void appendFields(StringBuffer sb, boolean all) {
            // type is written as a number; triggerMethod is skipped when null, while the string
            // fields are passed to append as they are, null included.
            FieldTags.CONDITION_TYPE.appendNumber(sb, type);
            FieldTags.CONID_EX.append(sb, conidEx);
            FieldTags.OPERATOR.append(sb, operator);
            if (triggerMethod != null) FieldTags.TRIGGER_METHOD.appendNumber(sb, triggerMethod);
            FieldTags.VALUE.append(sb, BaseUIUtil.formatValue(value));
            if (!all) FieldTags.LOGIC_BIND.append(sb, logicBind);
            FieldTags.TIME_ZONE.append(sb, timeZone);
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Each optional part is added only when the matching CoreUtils.isNotBlank check returns true.
         * Type must be non-null and a known id.
         */
        @Override
        public String toString() {
            // Unlike the other optional parts, triggerMethod and timeZone are added whenever they
            // are non-null, so an empty timeZone still prints ", m_timeZone=".
            return (new StringBuilder()).append("Condition[").append("type=").append(ConditionType
                    .fromId(type.intValue()).getDisplayName()).append(CoreUtils.isNotBlank(conidEx) ? (new StringBuilder())
                    .append(", conidEx=").append(conidEx).toString() : "").append(CoreUtils
                    .isNotBlank(contractDescription) ? (new StringBuilder())
                    .append(", contractDescription=").append(contractDescription).toString() : "").append(
                            CoreUtils.isNotBlank(operator) ? (new StringBuilder()).append(", operator=")
                                    .append(operator).toString() : "").append(triggerMethod != null ? (new StringBuilder())
                    .append(", triggerMethod=").append(triggerMethod).toString() : "").append(CoreUtils
                    .isNotBlank(value) ? (new StringBuilder()).append(", value=").append(value).toString()
                    : "").append(CoreUtils.isNotBlank(logicBind) ? (new StringBuilder())
                    .append(", logicBind=").append(logicBind).toString() : "").append(timeZone != null
                    ? (new StringBuilder()).append(", m_timeZone=").append(timeZone).toString() : "")
                    .append("]").toString();
        }

        /**
         * Same effect as setValue.
         */
        public void setValue2(String value) {
            this.value = value;
        }

    }

    static {
        // Runs once at class load; create copies this condition on each call, so changing it here
        // changes every automatic alert built afterwards.
        defaultCondition = new Condition();
        defaultCondition.setType(new Integer(ConditionType.TRADE.getId()));
        defaultCondition.setConidEx("*@*");
        defaultCondition.setValue("*");
    }
}
