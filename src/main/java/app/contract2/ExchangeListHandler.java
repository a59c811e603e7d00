/*
 * Response handler that reads two ";"-separated lists from a reply and splits them into vectors
 * for a ResultCallback. When the success flag is false, it passes the reply's error text on
 * instead. A reply with no success flag at all is treated as a success, and both lists are read
 * before that check.
 */
package app.contract2;

import utils.StringHelper;
import utils.StringVector;

import text.CoreUtils;

import fix.tag.FieldTags;

import fix.message.ActionContext;

import app.command.ResponseHandler;

public class ExchangeListHandler implements ResponseHandler {
   public final ResultCallback handler;

   public ExchangeListHandler(ResultCallback handler) {
      this.handler = handler;
   }

   @Override
   public void process(ActionContext context) {
      String firstList = FieldTags.FIRST_LIST.extract(context.getData());
      String secondList = FieldTags.SECOND_LIST.extract(context.getData());
      // A success flag that is present but false means the request failed.
      if (FieldTags.SUCCESS_FLAG.isPresentIn(context.getData()) && !FieldTags.SUCCESS_FLAG.readBoolean(context.getData())) {
         this.handler.onError(FieldTags.ERROR_TEXT.extract(context.getData()));
      } else {
         // Missing or empty lists reach the callback as null, not as empty vectors. For example,
         // "A;B" gives a two-entry vector.
         StringVector firstValues = CoreUtils.isNotEmpty(firstList) ? StringHelper.splitToVector(firstList, ";") : null;
         StringVector secondValues = CoreUtils.isNotEmpty(secondList) ? StringHelper.splitToVector(secondList, ";") : null;
         this.handler.onResult(firstValues, secondValues);
      }

   }
}
