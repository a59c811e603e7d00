/*
 * Collects mibi data into one JSON object. Chained setters write top-level fields straight into
 * payload, while the parameters, changed parameters, workflow parameters, optional data sections
 * and an EventTimeline are kept apart and only placed into payload by attachSections. The
 * constructor fills the device defaults. build attaches the sections, checks requiredFields and
 * returns the JSON text. reset empties the sections and the timeline but leaves top-level fields
 * in place. A shared instance is available through getInstance, and the public constructor still
 * allows separate builders.
 */
package app.renbedex.payload;

import android.os.Build;

import com.miteksystems.renbedex.mibidata.MibiDataException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// builds the JSON body of the mibi data - works as a builder

public class MibiPayload {

    // required metric property set
    public Set requiredFields;
    // mibi event timeline, attached as "UXP"
    public EventTimeline timeline;
    /**
     * Holds the shared builder; it stays null until the first getInstance call.
     */
    public static MibiPayload instance = null;
    // entire payload
    public JSONObject payload;
    // parameters subsection
    public JSONObject parameters;
    // changed parameters subsection
    public JSONObject changedParameters;
    // workflow parameters subsection
    public JSONObject workflowParameters;
    // optional data subsection
    public JSONObject optionalData;

    /**
     * Creates the shared builder on the first call and returns that same object on later calls.
     */
    public static MibiPayload getInstance() {
        if (instance == null) {
            instance = new MibiPayload();
        }

        return instance;
    }

    public MibiPayload setManufacturer(String val) throws JSONException {
        payload.put("Manufacturer", val);
        return this;
    }

    public MibiPayload setRenbeDexResultCode(String val) throws JSONException {
        payload.put("RenbeDexResultCode", val);
        return this;
    }

    public MibiPayload setRenbeDexVersion(String val) throws JSONException {
        payload.put("RenbeDexVersion", val);
        return this;
    }

    public MibiPayload setModel(String val) throws JSONException {
        payload.put("Model", val);
        return this;
    }

    public MibiPayload setOS(String val) throws JSONException {
        payload.put("OS", val);
        return this;
    }

    public MibiPayload setOrientation(String val) throws JSONException {
        payload.put("Orientation", val);
        return this;
    }

    public MibiPayload setPlatform(String val) throws JSONException {
        payload.put("Platform", val);
        return this;
    }

    public MibiPayload setSDKVersion(String val) throws JSONException {
        payload.put("SDKVersion", val);
        return this;
    }

    public MibiPayload setServerVersion(String val) throws JSONException {
        payload.put("ServerVersion", val);
        return this;
    }

    public MibiPayload setTorch(String val) throws JSONException {
        payload.put("Torch", val);
        return this;
    }

    /**
     * The array is stored as its JSON text, so "Warnings" holds a string rather than a nested
     * array.
     */
    public MibiPayload setWarnings(JSONArray val) throws JSONException {
        payload.put("Warnings", val.toString());
        return this;
    }

    // add timeline mark
    public MibiPayload addTimelineMark(String val) {
        // Marks carry no value. addEvent records -1, and toJsonArray writes that as an entry with
        // only a timestamp.
        timeline.addEvent(val);
        return this;
    }

    // add timeline event with a numeric value
    public MibiPayload addTimelineIntEvent(String eventName, int zoomLevel) {
        timeline.addIntEvent(eventName, zoomLevel);
        return this;
    }

    // add timeline event with a text value
    public MibiPayload addTimelineStringEvent(String eventName, String eventDesc) {
        timeline.addStringEvent(eventName, eventDesc);
        return this;
    }

    /**
     * Goes into the workflow section, which reaches payload as "Workflow Parameters" only on the
     * next attachSections. A repeated key replaces the earlier value.
     */
    public MibiPayload addWorkflowParameter(String key, String val) throws JSONException {
        workflowParameters.put(key, val);
        return this;
    }

    public MibiPayload set1080p(boolean val) throws JSONException {
        // Booleans are stored as the strings "true" or "false", not as JSON booleans. The other
        // boolean setters work the same way.
        payload.put("1080p", String.valueOf(val));
        return this;
    }

    public MibiPayload set720p(boolean val) throws JSONException {
        payload.put("720p", String.valueOf(val));
        return this;
    }

    public MibiPayload setAppVersion(String val) throws JSONException {
        payload.put("AppVersion", val);
        return this;
    }

    public MibiPayload setAutocapture(String val) throws JSONException {
        payload.put("Autocapture", val);
        return this;
    }

    public MibiPayload setAutoFocus(boolean val) throws JSONException {
        payload.put("AutoFocus", String.valueOf(val));
        return this;
    }

    public MibiPayload setContPictureFocus(boolean val) throws JSONException {
        payload.put("ContPictureFocus", String.valueOf(val));
        return this;
    }

    public MibiPayload setContVideoFocus(boolean val) throws JSONException {
        payload.put("ContVideoFocus", String.valueOf(val));
        return this;
    }

    public MibiPayload setDevice(String val) throws JSONException {
        payload.put("Device", val);
        return this;
    }

    public MibiPayload setDocument(String val) throws JSONException {
        payload.put("Document", val);
        return this;
    }

    public MibiPayload setImageHeight(String val) throws JSONException {
        payload.put("ImageHeight", val);
        return this;
    }

    public MibiPayload setImageWidth(String val) throws JSONException {
        payload.put("ImageWidth", val);
        return this;
    }

    /**
     * Changes only the parameters section. Removing a key that is not there changes nothing.
     */
    public MibiPayload removeParameter(String key) {
        parameters.remove(key);
        return this;
    }

    public MibiPayload() {

        // These keys are checked by build. populateDefaults covers Device and Platform, and
        // attachSections adds UXP. RenbeDexVersion, Document and Autocapture must be set by the
        // caller, or build throws.
        requiredFields = new HashSet<String>(Arrays.asList("RenbeDexVersion", "Platform", "Device", "Document", "Autocapture", "UXP"));
        // payload must exist before populateDefaults writes to it, and the sections must exist
        // before any add call. The timeline is created here so that attachSections can add UXP.
        payload = new JSONObject();
        resetSections();
        timeline = new EventTimeline();
        populateDefaults();
    }

    /**
     * Writes MibiVersion, then the device, manufacturer, model, OS release and platform taken from
     * android.os.Build. If a JSONException occurs, it is printed and the defaults after it are
     * skipped.
     */
    public final void populateDefaults() {

        try {
            payload.put("MibiVersion", "1.7");
            setDevice(Build.DEVICE);
            setManufacturer(Build.MANUFACTURER);
            setModel(Build.MODEL);
            setOS(Build.VERSION.RELEASE);
            setPlatform("Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws when any name in requiredFields is not a top-level key of jsonObject. Only the
     * presence of each key is checked, not its value.
     */
    public final void validateRequiredFields(JSONObject jsonObject) throws MibiDataException {
        Set<String> foundFields = new HashSet<String>();
        Set<String> remainingFields = new HashSet<String>(requiredFields);

        Iterator<String> keyIter = jsonObject.keys();
        while (keyIter.hasNext()) {
            foundFields.add(keyIter.next());
        }

        // Example: if Document and UXP are absent, remainingFields holds those two. The message
        // then lists both, each followed by ", ", in HashSet order.
        remainingFields.removeAll(foundFields);
        if (remainingFields.size() > 0) {
            StringBuilder errMsg = new StringBuilder("Error, Mibi missing required fields: ");
            // append every missing field followed by a separator
            for(String key : remainingFields) {
                errMsg.append(key + ", ");
            }
            // remove the trailing separator
            String tmpStr = errMsg.toString();
            // This branch runs only when at least one field is missing, so the text always ends
            // with the two separator characters cut off here.
            tmpStr = tmpStr.substring(0, tmpStr.length() - 2);
            throw new MibiDataException(tmpStr);
        }

    }

    // copy mibi fields into target section
    public final void copyFields(JSONObject targetSection, JSONObject mibiFields) throws JSONException {
        // Each value is read with getString and written under the same key, overwriting any value
        // already in the target.
        for (Iterator<String> iterator = mibiFields.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = mibiFields.getString(key);
            targetSection.put(key, value);
        }
    }

    // copy the given fields into the changed parameters section
    public MibiPayload addChangedParameters(JSONObject mibiFields) throws JSONException {
        // Merges into the existing changed parameters section; keys not present in mibiFields are
        // kept.
        copyFields(changedParameters, mibiFields);

        return this;
    }

    // copy the given fields into the parameters section
    public MibiPayload addParameters(JSONObject mibiFields) throws JSONException {
        copyFields(parameters, mibiFields);

        return this;
    }

    // attach all sections to the payload
    public final void attachSections() {
        // The current section objects are put in by reference, so later changes to them show up in
        // payload. reset replaces these objects, so attachSections must run again afterwards, as
        // build does.
        try {
            payload.put("Parameters", parameters);
            payload.put("Changed Parameters", changedParameters);
            payload.put("Workflow Parameters", workflowParameters);
            payload.put("OptionalData", optionalData);
            // UXP is rebuilt from the timeline on every call, so each build includes events added
            // since the previous one.
            if (timeline != null) {
                payload.put("UXP", timeline.toJsonArray());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // create empty sections
    public final void resetSections() {

        parameters = new JSONObject();
        changedParameters = new JSONObject();
        workflowParameters = new JSONObject();
        optionalData = new JSONObject();
    }

    // attaches the sections, validates and returns the payload as a JSON string
    public String build() throws MibiDataException {
        // Must run before validation, because UXP exists only after the sections are attached.
        attachSections();

        // validate mibi here before returning
        validateRequiredFields(payload);

        // The returned text still includes top-level fields set in earlier cycles, because reset
        // does not clear them.
        return payload.toString();
    }

    // clear the sections and the timeline
    public void reset() {
        // New section objects are created here; payload keeps pointing at the old ones until the
        // next attachSections.
        resetSections();
        timeline.reset();
    }
}
