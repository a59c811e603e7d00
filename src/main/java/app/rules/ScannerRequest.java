/*
 * A message of type "v"; ListenerAdapter fills one with reply tags before passing it to onDetails.
 */
package app.rules;

import fix.message.ApiMessage;

public class ScannerRequest extends ApiMessage {

    public ScannerRequest() {
        super("v");
    }
}
