/*
 * Builds the outgoing "S" message that asks for disclaimers by key, and parses the reply text into
 * KeyValue entries. fromList and fromEntry both add the id field first, then one KEY field per
 * entry. parseDisclaimers turns each reply record into an entry that holds either a value or an
 * error text.
 */
package app.disclaimer;

import java.util.List;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import message.MessageRecord;
import fix.message.MessageUtil;
import fix.message.SettingsStore;
import fix.tag.FieldTags;
import utils.ObjectVector;

public class DisclaimerCommand extends ApiMessage {

    public DisclaimerCommand() {
        super("S");
    }

    /**
     * Only the key goes into the message; the entry's value and error are not sent.
     */
    public static void addDisclaimer(DisclaimerCommand ret, KeyValue disclaimer) {
        ret.addField(FieldTags.KEY.createField(disclaimer.getKey()));
    }

    /**
     * The list is raw, so each element must be a KeyValue or the loop throws ClassCastException.
     * An empty list yields a message carrying only the id field.
     */
    public static ApiMessage fromList(List disclaimers) {
        DisclaimerCommand ret = new DisclaimerCommand();
        ret.addIdField();
        for (KeyValue disclaimer : (List<KeyValue>) disclaimers) {
            addDisclaimer(ret, disclaimer);
        }
        return ret;
    }
    
    public static ApiMessage fromEntry(KeyValue disclaimer) {
        DisclaimerCommand ret = new DisclaimerCommand();
        ret.addIdField();
        addDisclaimer(ret, disclaimer);
        return ret;
    }

    /**
     * Splits the text into records at each STATUS tag. Status 1 gives a key/value entry; any other
     * status gives a key-only entry carrying ERROR_TEXT. Each record therefore yields exactly one
     * entry: two records with status 1 and 0 give one value entry and one error entry.
     */
    public static ObjectVector parseDisclaimers(ActionContext ctx) {
        ObjectVector ret = new ObjectVector();
        ObjectVector disclaimers = MessageUtil.parseSplit(FieldTags.STATUS.getTag(), ctx.getText());
        for (int i = 0, size = disclaimers.size(); i < size; i++) {
            SettingsStore disclaimerElement = (MessageRecord) disclaimers.elementAt(i);
            String key = disclaimerElement.getString(FieldTags.KEY.getTag());
            int state = disclaimerElement.getInt(FieldTags.STATUS.getTag());
            if (state == 1) {
                String value = disclaimerElement.getString(FieldTags.VALUE.getTag());
                ret.add(new KeyValue(key, value));
            }else{
                String error = disclaimerElement.getString(FieldTags.ERROR_TEXT.getTag());
                KeyValue entry = new KeyValue(key);
                entry.setError(error);
                ret.add(entry);
            }
        }
        return ret;
    }
}
