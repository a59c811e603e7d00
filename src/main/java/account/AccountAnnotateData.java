/*
 * Carries an account annotation made of an integer condition, an "sp" text key and a subtitle, and
 * builds one either from the JSON in a message's annotation field or from three simulation
 * switches. fromSource checks the disabled switch first, then the forced help and warning
 * switches, and only then parses the message's JSON. parseFromJson repeats the forced-switch
 * check, so its direct callers also get the simulated value. Instances are immutable and compare
 * by value.
 */
package account;

import fix.message.ApiMessage;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import utils.SimulationState;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Annotation data of an account: a condition, a special text and a subtitle.
 */
public class AccountAnnotateData {

    /**
     * Three simulation switches read through isEnabled(true): one suppresses annotations in
     * fromSource, and the other two force a help or a warning annotation in place of the server
     * data.
     */
    public static final SimulationState EXCESS_LIQUIDITY_HELP = new SimulationState.AlwaysOffSimulation("Force Excess Liquidity Help"); //$NON-NLS-1$
    public static final SimulationState EXCESS_LIQUIDITY_WARNING = new SimulationState.AlwaysOffSimulation("Force Excess Liquidity Warning"); //$NON-NLS-1$
    public static final SimulationState EXCESS_LIQUIDITY_DISABLED = new SimulationState.AlwaysOffSimulation("Force Excess Liquidity Disabled"); //$NON-NLS-1$

    public final int condition;
    public final String spText;
    public final String subtitle;

    public AccountAnnotateData(int condition, String spTag, String subtitle) {
        super();
        this.condition = condition;
        this.spText = spTag;
        this.subtitle = subtitle;
    }

    /**
     * Wraps plain text as a condition-1 annotation with an empty subtitle.
     */
    public static AccountAnnotateData fromText(String text) {
        return new AccountAnnotateData(1, text, "");
    }

    public static AccountAnnotateData fromSource(ApiMessage message) {
        if (isExcessLiquidityDisabled()) {
            return null;
        }
        // A forced annotation wins over whatever the message carries.
        AccountAnnotateData dataFromES = fromExcessLiquidityFlags();
        if (dataFromES != null) {
            return dataFromES;
        }
        if (message != null) {
            String jsonData = FieldTags.ANNOTATION_DATA.getValue(message);
            if (jsonData != null) {
                return parseFromJson(jsonData, null);
            }
        }
        return null;
    }

    /**
     * With a jsonTag, the value under that key must itself be a JSON string, and it is parsed a
     * second time. A missing tag gives null.
     */
    public static AccountAnnotateData parseFromJson(String jasonObject, String jsonTag) {
        AccountAnnotateData dataFromES = fromExcessLiquidityFlags();
        if (dataFromES != null) {
            return dataFromES;
        }
        if (CoreUtils.hasContent(jasonObject)) {
            try {
                JSONObject jobject = new JSONObject(jasonObject);
                if (jsonTag != null) {
                    if (jobject.has(jsonTag)) {
                        jobject = new JSONObject(jobject.getString(jsonTag));
                    } else {
                        return null;
                    }
                }
                // Missing keys give condition 0 and a null sp or subtitle. For example,
                // {"condition":2,"sp":"af.el"} gives condition 2, spText "af.el" and subtitle
                // null.
                final int condition = jobject.optInt("condition", 0);
                final String spText = jobject.optString("sp", null);
                final String subtitle = jobject.optString("subtitle", null);
                return new AccountAnnotateData(condition, spText, subtitle);
            } catch (JSONException e) {
                if (MessageUtils.hasExtLog()) {
                    MessageUtils.logException(e);
                }
            }
        }
        return null;
    }

    /** The annotation shared by all rows: the forced (simulated) excess liquidity one, none while disabled. */
    public static AccountAnnotateData getSingle() {
        // Because the message is null, the result is either a forced annotation or null.
        return fromSource(null);
    }

    public static boolean isExcessLiquidityDisabled() {
        return EXCESS_LIQUIDITY_DISABLED.isEnabled(true);
    }

    public static boolean isExcessLiquidityHelp() {
        return EXCESS_LIQUIDITY_HELP.isEnabled(true);
    }

    public static boolean isExcessLiquidityWarning() {
        return EXCESS_LIQUIDITY_WARNING.isEnabled(true);
    }

    /**
     * Help is checked first, so when both switches are on the result is condition 1 with key
     * "af.el".
     */
    public static AccountAnnotateData fromExcessLiquidityFlags() {
        if (isExcessLiquidityHelp()) {
            return new AccountAnnotateData(1, "af.el", null);
        } else if (isExcessLiquidityWarning()) {
            return new AccountAnnotateData(2, "af.el", null);
        }
        return null;
    }

    /**
     * @return the condition
     */
    public int getCondition() {
        return condition;
    }

    /**
     * @return the spText
     */
    public String getSpText() {
        return spText;
    }

    /**
     * @return the subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /** The annotation level (the condition: 1 help, 2 warning) the icon shows; 0 is none. */
    public int getCount() {
        return condition;
    }

    /** The structured property the annotation opens (its "sp" key, e.g. "af.el"). */
    public String getPropertyId() {
        return spText;
    }

    /** The annotation kind: the same "sp" key ("af.el", "af.foh"). */
    public String getType() {
        return spText;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountAnnotateData that = (AccountAnnotateData) o;

        // Uses null-safe comparison of all three fields, matching the fields that hashCode
        // combines.
        return condition == that.condition && Objects.equals(spText, that.spText) && Objects.equals(subtitle, that.subtitle);

    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {

        return Objects.hash(condition, spText, subtitle);
    }
}
