/*
 * Puts one MtaAlertTool, code 13 named mta_alert_tool, into a static registry at class load;
 * getDefaultId returns a fixed Long.
 */
package app.flags;

import utils.ObjectVector;

public class MtaAlertTool extends LongValue {
    public static final ObjectVector registry = new ObjectVector();

    static {
        registry.add(new MtaAlertTool(13L, "mta_alert_tool"));
    }

    public MtaAlertTool(long code, String banner) {
        super(code, banner);
    }
    public static Long getDefaultId() {
        return new Long(55834574848L);
    }

}
