package app.melneno.actions;

import app.shared.web.WebPageFlag;

public class ShowContactUsAction extends WebPageFlag {
    /**
     * A shared instance tagged "show_contact_us"; the constructor passes its tag straight to the
     * superclass.
     */
    public static final ShowContactUsAction SHOW_CONTACT_US = new ShowContactUsAction("show_contact_us");

    public ShowContactUsAction(String tag) {
        super(tag);
    }
}
