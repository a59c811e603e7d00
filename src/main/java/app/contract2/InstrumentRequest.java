/*
 * Builds an "f" request for one instrument from a symbol, an exchange and a sec type. The type is
 * sent as its code through toString, so OPTIONS gives "OPT"; a null secType throws
 * NullPointerException.
 */
package app.contract2;

import fix.message.ApiMessage;

import fix.tag.FieldTags;

public class InstrumentRequest extends ApiMessage {
   public InstrumentRequest() {
      super("f");
   }

   public static InstrumentRequest create(String symbol, SecType secType, String exchange) {
      InstrumentRequest request = new InstrumentRequest();
      request.initHeader();
      request.addField(FieldTags.SYMBOL.withValue(symbol));
      request.addField(FieldTags.EXCHANGE.withValue(exchange));
      request.addField(FieldTags.SEC_TYPE.withValue(secType.toString()));
      return request;
   }
}
