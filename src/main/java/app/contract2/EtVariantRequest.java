/*
 * Builds an "et" request carrying request type "V". Use create, since the bare constructor adds
 * neither the header nor the request-type field.
 */
package app.contract2;

import fix.message.ApiMessage;

import fix.tag.FieldTags;

public class EtVariantRequest extends ApiMessage {
   public EtVariantRequest() {
      super("et");
   }

   public static EtVariantRequest create() {
      EtVariantRequest request = new EtVariantRequest();
      request.initHeader();
      request.addField(FieldTags.REQUEST_TYPE.withValue("V"));
      return request;
   }
}
