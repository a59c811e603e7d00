/*
 * Adds one more WebPageFlag constant, tagged "opened_from_cd", beside the base flags.
 */
package app.shared.web;

public class OpenedFromCdFlag extends WebPageFlag {

    public static final OpenedFromCdFlag OPENED_FROM_CD  = new OpenedFromCdFlag("opened_from_cd");

    public OpenedFromCdFlag( String tag ) {
        super(tag);
    }
}
