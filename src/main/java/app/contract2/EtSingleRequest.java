/*
 * Builds an "et" request carrying request type "S". Only create adds the header and that field;
 * the bare constructor adds neither.
 */
package app.contract2;

import fix.message.ApiMessage;

import fix.tag.FieldTags;

public class EtSingleRequest extends ApiMessage {
   public EtSingleRequest() {
      super("et");
   }

   public static EtSingleRequest create() {
      EtSingleRequest request = new EtSingleRequest();
      request.initHeader();
      request.addField(FieldTags.REQUEST_TYPE.withValue("S"));
      return request;
   }
}
