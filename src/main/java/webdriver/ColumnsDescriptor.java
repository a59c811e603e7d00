package webdriver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login's request for the web app descriptor files (columns and the others, see WebAppDescriptorsMetaData):
 * toString() is the DL request, parse() stores the files of the reply and builds the REST web app
 * descriptors from the web apps file (this reply's or the one stored before).
 */
public class ColumnsDescriptor extends WebAppDescriptorsDownloadPayload {

    public static void parse(JSONObject reply) throws JSONException {
        handleFileDescriptorResponse(reply);
        String webapps = WebAppDescriptorsMetaData.WEBAPPS.readFile();
        if (!webapps.isEmpty()) {
            RestWebAppDescriptor.createDescriptors(webapps);
        }
    }
}
