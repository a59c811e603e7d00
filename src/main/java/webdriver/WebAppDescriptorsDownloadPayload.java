/*
 * Requests descriptor files at version "1" with the flags W, NOCDS and COMBINE_NEWLINE. It handles
 * the "DL" reply by saving each named file whose contents are non-empty, valid JSON, then calls
 * onFilesUpdated once. A reply of any other type is only logged.
 */
package webdriver;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;

import utils.MessageUtils;

public class WebAppDescriptorsDownloadPayload extends WebAppDescriptorsDownloadRequest {
	private static final String VERSION = "1";

	public WebAppDescriptorsDownloadPayload() {
		super(VERSION, WebAppDescriptorsMetaData.Companion.fileDescriptors(), Arrays.asList("W", "NOCDS", "COMBINE_NEWLINE"));
	}

	/**
	 * getString, getJSONObject and getJSONArray throw when T, P, FL, FN or FV is missing. That
	 * abandons the remaining files and skips onFilesUpdated.
	 */
	public static void handleFileDescriptorResponse(JSONObject jsonObject) throws JSONException {
		String iqMsgType = jsonObject.getString("T");
		if (iqMsgType.equals("DL")) {
			JSONArray jsonArray = jsonObject.getJSONObject("P").getJSONArray("FL");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject fileObject = jsonArray.getJSONObject(i);
				String fileName = fileObject.getString("FN");
				WebAppDescriptorsMetaData fileType = WebAppDescriptorsMetaData.Companion.byFileName(fileName);
				String fileVersion = fileObject.getString("FV");
				// An entry with an unknown file name or without JD counts as unchanged and is only
				// logged, and only when extended logging is on.
				if (fileType != null && fileObject.has("JD")) {
					String contents = fileObject.getString("JD");
					if (CoreUtils.isEmpty(contents)) {
						MessageUtils.logError(String.format("Received file contents are null! file=%s( data= %s)", fileName, jsonObject));
					} else {
						try {
							// validates the JSON format before saving
							new JSONObject(contents);
							fileType.saveFile(fileVersion, contents);
						} catch (JSONException e) {
							// A file with invalid JSON is logged and skipped, and the loop goes on
							// with the next file.
							MessageUtils.logError(String.format("WebAppDescriptorsDownloadPayload: failed to save \"%s\" with wrong json format:%s", fileObject, contents));
							MessageUtils.logException(e);
						}
					}
				} else if (MessageUtils.hasExtLog()) {
					MessageUtils.logInfo(String.format("WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse: file=%s was not changed. Version:%s ", fileName, fileVersion));
				}
			}
			// Called after the loop even when no file was saved.
			WebAppDescriptorsMetaData.Companion.onFilesUpdated();
		} else {
			MessageUtils.logError(String.format("WebAppDescriptorsDownloadPayload.handleFileDescriptorResponse: unexpected type=%s( data= %s)", iqMsgType, jsonObject));
		}
	}
}
