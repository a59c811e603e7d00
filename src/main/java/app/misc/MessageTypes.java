/*
 * Stateless predicates that classify a message by its type and sub type codes.
 */
package app.misc;

import text.CoreUtils;
import zalbevio.ZalbeVioType;

public abstract class MessageTypes {

    public static boolean isYType(String messageType) {
        return "y".equals(messageType);
    }

    public static boolean isI2Type(String messageType) {
        return "w".equals(messageType);
    }

    /**
     * Matches the "u"/"H" pair that HeartbeatMessage.createDefault produces; isOutgoingUser
     * matches "u"/"O", the on-time reply that HeartbeatMonitor sends.
     */
    public static boolean isUserHeartbeat(String type, String subType) {
		return CoreUtils.stringsEqual("u", type) && CoreUtils.stringsEqual(subType, "H");
    }

    public static boolean isIType(String messageType) {
        return "i".equals(messageType);
    }

    public static boolean isOutgoingUser(String messageType, String subType) {
        return "u".equals(messageType) && CoreUtils.stringsEqual(subType, "O");
    }

    public static boolean isPortfolioRequest(String messageType, String subType, String prevBatch) {
        // True only for a first batch: prevBatch must be null and the sub type must be "S" or "P".
        return ZalbeVioType.isZalbeVioType(messageType) && prevBatch == null &&
                (CoreUtils.stringsEqual(subType, "S") || CoreUtils.stringsEqual(subType, "P"));
    }

    public static boolean isFeaturesType(String messageType) {
        return CoreUtils.stringsEqual("JP", messageType);
    }

}
