/*
 * JSON command that forwards each parsed reply, with its context, to a ForwardTarget and reports
 * failures to it as text. When a failure has no message, the generic UI error text is sent in its
 * place.
 */
package app.contract2;

import org.json.JSONObject;

import fix.message.ActionContext;

import app.command.JsonCommand;

import app.strings.UiStrings;

public class ForwardMessage extends JsonCommand {
   public final ForwardTarget target;

   public ForwardMessage(ForwardTarget target) {
      this.target = target;
   }

   /** ApiRequest's failure hook; a failure without a message goes to onFailure. */
   @Override
   public void failWithMessage(String message) {
      if (message == null) {
         onFailure();
      } else {
         this.target.onText(message);
      }
   }

   public void onFailure() {
      // This is also the fallback for failWithMessage(null), so onText is still called when the
      // message is null.
      this.target.onText(UiStrings.get(UiStrings.GENERIC_ERROR));
   }

   @Override
   public void handleJson(JSONObject json, ActionContext context) {
      this.target.onJson(json, context);
   }

   public interface ForwardTarget {
      void onJson(JSONObject json, ActionContext context);

      void onText(String text);
   }
}
