/*
 * Builds ApiMessage requests of type "v" through three static factories, each of which calls init
 * before adding tags. fromUserName and fromAccountDetails end with addDefaultFields, which appends
 * version 14 and a base64 bit mask of the field ids in DEFAULT_FIELD_IDS. createEmpty adds
 * neither.
 */
package control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.flags.BitMask;
import app.flags.MarketDataField;
import fix.message.ApiMessage;
import app.rules.ScannerContent;
import app.rules.ScannerUtils;
import fix.tag.FieldTags;
import text.CoreUtils;

public class LoginRequestBuilder extends ApiMessage {
  /**
   * A shared mutable list, so any change to it alters the mask sent by every later request.
   */
  public static final List DEFAULT_FIELD_IDS =
      new ArrayList(
          Arrays.asList(
              new Integer[] {
                MarketDataField.SCAN_SYMBOL, MarketDataField.SCAN_NAME, MarketDataField.SCAN_EXCHANGE
              }));

  public LoginRequestBuilder() {
    super("v");
  }

  public static void addDefaultFields(LoginRequestBuilder request) {
    request.add(FieldTags.VERSION.withValue(14));
    request.add(
        FieldTags.FIELD_MASK.withValue(
            BitMask.toBase64(
                BitMask.fromIds(DEFAULT_FIELD_IDS))));
  }

  public static LoginRequestBuilder createEmpty() {
    LoginRequestBuilder request = new LoginRequestBuilder();
    request.init();
    return request;
  }

  public static LoginRequestBuilder fromUserName(String userName) {
    LoginRequestBuilder request = new LoginRequestBuilder();
    request.init();
    // Request mode "B" carries only the user name before the default fields are added.
    request.add(FieldTags.REQUEST_MODE.withValue("B"));
    request.add(FieldTags.USER_NAME.withValue(userName));
    addDefaultFields(request);
    return request;
  }

  public static LoginRequestBuilder fromAccountDetails(ScannerContent content) {
    LoginRequestBuilder request = new LoginRequestBuilder();
    request.init();
    request.add(FieldTags.INSTANCE_ID.withValue(content.getInstanceId()));
    request.add(FieldTags.TYPE.withValue(content.getType()));
    String query =
        ScannerUtils.buildQuery(content.getFilters(), new StringBuffer()).toString();
    // The query tag is left out when the filters build an empty string.
    if (CoreUtils.isNotEmpty(query)) {
      request.add(FieldTags.QUERY.withValue(query));
    }
    request.add(FieldTags.EXCLUDE.withValue(content.getExclude()));
    addDefaultFields(request);
    return request;
  }
}
