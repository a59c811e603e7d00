/*
 * Describes one connection failure: the parameters of the connection it came from, an error code,
 * a raw error text, a text for the user, and flags for showing, notifying and forcing. The three
 * factories preset those flags. allowReconnect turns the error code into a retry decision. params,
 * showError and visible stay mutable after construction, while the codes and texts are final.
 */
package com.connection.connect;

public class CommunicationFailure {
    public ConnectionParams params;
    public final int errorCode;
    public final String errorText;
    public final String displayText;
    public boolean showError;
    public boolean forcedError;
    public boolean notify;
    public boolean visible = true;

    public CommunicationFailure(ConnectionParams params, String displayText, String errorText, boolean forcedError, int errorCode, boolean showError, boolean notify) {
        this.params = params;
        this.displayText = displayText;
        this.errorText = errorText;
        this.errorCode = errorCode;
        this.showError = showError;
        this.notify = notify;
        this.forcedError = forcedError;
    }

    public CommunicationFailure(ConnectionParams params, String displayText, String errorText, int errorCode, boolean showError, boolean notify) {
        // forcedError is derived from the raw text: any errorText containing
        // "SocketBaseIOException" marks the failure as forced, and a null text never does.
        this( params, displayText, errorText, errorText != null && errorText.indexOf( "SocketBaseIOException" ) != -1, errorCode, showError, notify );
    }

    public static CommunicationFailure createShown(ConnectionParams params, String errorText, int errorCode, String displayText) {
        return new CommunicationFailure(params, displayText, errorText, errorCode, true, true);
    }

    public static CommunicationFailure createHidden(ConnectionParams params, String errorText) {
        // Hidden failures carry code 0, which allowReconnect accepts, and they neither show nor
        // notify.
        return new CommunicationFailure(params, "*This message should not be displayed*", errorText, 0, false, false);
    }

    public static CommunicationFailure createForced(ConnectionParams params, String errorText, int errorCode, String displayText) {
        // Forced regardless of what errorText contains, unlike the six-argument constructor.
        return new CommunicationFailure(params, displayText, errorText, true, errorCode, true, true);
    }

    public boolean allowReconnect() {
        // Codes 2 through 6 refuse reconnection and every other value allows it, including 0, 1
        // and negatives; for example code 4 gives false and code 7 gives true.
        return errorCode != 3 && errorCode != 2
                && errorCode != 4
                && errorCode != 5
                && errorCode != 6
                ;
    }

    public ConnectionParams getParams() {
        return params;
    }

    public void setParams(ConnectionParams params) {
        this.params = params;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isForcedError() {
        return forcedError;
    }

    public String getErrorText() {
        return errorText;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    public boolean isShowError() {
        return showError;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String toString() {
        // The allowReconnect part and the closing bracket appear only for unforced failures; a
        // forced failure ends with "forced connection error," and has no bracket.
        return "CommunicationFailure[Error " + errorCode + ": " + errorText +
                (showError ? ", show" : "") + (notify ? ", notify" : "") +
                (forcedError ? "forced connection error," : (" allowReconnect=" + allowReconnect() + "]"));
    }

}
