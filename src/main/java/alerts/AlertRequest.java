/*
 * Base for alert requests: submit stores the callback and sends a request through Control, then
 * the reply arrives through dispatch or failWithMessage. On success, handleResponse projects the
 * first extracted record into result using the subclass's requestFields, errorMessage is cleared
 * and onSuccess fires; on failure the message is logged and kept and onFailure fires.
 */
package alerts;

import fix.message.ActionContext;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import app.command.ApiRequest;
import control.Control;
import fix.tag.FieldTags;
import utils.MessageUtils;
import utils.NamedDefinitionHandler;
import utils.ObjectVector;
import utils.StringHelper;

public abstract class AlertRequest extends ApiRequest {

    public String name;
    /**
     * Filled by subclass constructors; when empty, handleResponse leaves result untouched.
     */
    public ObjectVector requestFields;
    public ApiMessage result;
    public String errorMessage;
    public AlertCallback callback;

    public AlertRequest(String requestName) {
        requestFields = new ObjectVector();
        name = requestName;
    }

    @Override
    public void failWithMessage(String failMessage) {
        MessageUtils.logError((new StringBuilder()).append(name).append(" request failed: ")
                .append(failMessage).toString());
        errorMessage = failMessage;
        if (callback != null) callback.onFailure();
    }

    @Override
    public void dispatch(ActionContext context) {
        if (MessageUtils.hasExtLog()) MessageUtils.logInfo(StringHelper.concat2(name, " request OK"));
        handleResponse(context);
        // Cleared after handling so getErrorMessage reads empty after a success, even following an
        // earlier failure.
        errorMessage = "";
        if (callback != null)
            callback.onSuccess();
    }

    /**
     * Builds a message of the same name holding only the requestFields tags, each copied from the
     * source by its key.
     */
    public final ApiMessage project(ApiMessage message) {
        ApiMessage res = new ApiMessage(message.getName());
        for (int i = 0; i < requestFields.size(); i++) {
            RequestField rf = (RequestField) requestFields.get(i);
            rf.applyItem(res, message.get(FieldTags.keyOf(rf.getCode())));
        }
        return res;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void handleResponse(ActionContext context) {
        if (requestFields.size() > 0) {
            ObjectVector records = MessageUtil.extract(context.getData(), requestFields);
            if (records.size() > 0)
                result = project((ApiMessage) records.get(0));
        }
    }

    public void submit(AlertRequest2 request, AlertCallback cb) {
        // Stored before sending so a reply, whichever path it takes, reaches this callback.
        callback = cb;
        Control.getInstance().sendMessage(request, this);
    }

    public class RequestField extends NamedDefinitionHandler {

        public RequestField(String name, FieldTags.ActionKey code) {
            super(name, code);
        }
    }
}
