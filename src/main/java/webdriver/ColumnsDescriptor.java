package webdriver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login's request for the web app descriptor files (columns and the others, see WebAppDescriptorsMetaData):
 * toString() is the DL request, parse() stores the files of the reply.
 */
public class ColumnsDescriptor extends WebAppDescriptorsDownloadPayload {

    public static void parse(JSONObject reply) throws JSONException {
        handleFileDescriptorResponse(reply);
    }
}
