/*
 * Base for framed protocol messages carrying a type and sequence number; toWire writes the shared
 * prefix that subclasses extend with their own fields.
 */
package protocol;

import utils.DebugSettings;

public abstract class BaseMessage {
    public static int debugCode = 49;
    public static final String separator = String.valueOf(';');

    public final int msgType;
    public final int seqNum;
    
    public static int getDebugCode() {
        // Returns the adjustable debugCode only while debug settings are on, else 49.
        return DebugSettings.getInstance().isDebug() ? debugCode : 49;
    }

    public static int getCode(boolean debug) {
        return debug ? getDebugCode() : 45;
    }

    public static boolean isValidCode(int i) {
        return i >= 43;
    }

    public BaseMessage(int msgType, int seqNum) {
        this.msgType = msgType;
        this.seqNum = seqNum;
    }

    /**
     * Returns 0 when a equals b, otherwise a; e.g. diff(49, 38) is 49.
     */
    public int diff(int a, int b) {
        return a == b ? 0 : a;
    }

    public static boolean isDebugLevel() {
        return getDebugCode() >= 49;
    }

    public final String getHeader() {
        return null;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public String toWire() {
        // Example: seqNum 38 and msgType 534 give "#%#%000038;534;".
        StringBuffer str = new StringBuffer("#%#%");
        str.append("0000");
        if (getHeader() != null)
            str.append(getHeader());
        str.append(Integer.toString(seqNum)).append(separator);
        str.append(Integer.toString(msgType)).append(separator);
        return str.toString();
    }
}
